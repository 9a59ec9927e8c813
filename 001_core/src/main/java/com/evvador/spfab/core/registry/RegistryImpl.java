/*
 * Resolves properties by context and key through a list of registry extensions, each of which
 * reports one context and holds keys under it. getProperty walks the extensions in list order and
 * returns the first non-null content from an extension whose context matches. With a positive
 * timeout it repeats the walk under a retry strategy until time runs out. listContexts and
 * listPropertyKeys merge answers from all extensions into sets, and they also supply the info
 * messages written when a lookup fails. setPropertyContent writes through the first extension with
 * a matching context.
 */
package com.evvador.spfab.core.registry;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.osgi.SFRetryStrategy;
import com.evvador.spfab.core.services.registry.SFProperty;
import com.evvador.spfab.core.services.registry.SFRegistry;
import com.evvador.spfab.core.services.registry.extensions.SFPropertyContent;
import com.evvador.spfab.core.services.registry.extensions.SFRegistryExtension;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.service.blueprint.container.ServiceUnavailableException;

public class RegistryImpl implements SFRegistry {
    private static final SFLog LOG = SFLogFactory.getLog(RegistryImpl.class);

    /**
     * Pause between passes over the extensions while getProperty waits, in milliseconds.
     */
    private static final int RETRY_STRATEGY_POLLING_INTERVAL_MILLIS = 1000;

    /**
     * Every method reads this list in order, so when several extensions share a context the
     * earlier one answers first in getProperty and is the only one written in setPropertyContent.
     */
    private final List<SFRegistryExtension> extensions;

    public RegistryImpl(final List<SFRegistryExtension> extensions) {
        this.extensions = extensions;
        LOG.info("Registry initialized");
    }

    @Override
    public SFProperty getProperty(final String context, final String key) {
        // A timeout of 0 takes the single-pass path in the three-argument method, so this form
        // never waits.
        return getProperty(context, key, 0);
    }

    @Override
    public SFProperty getProperty(final String context, final String key, final long timeout) {
        // Set once any extension matches the context in any pass; on failure it decides between
        // the property-not-found message and the context-not-found message.
        boolean contextAvailable = false;
        // The extensions are asked again every polling interval until the timeout (millis) runs out
        final SFRetryStrategy retry = new SFRetryStrategy("Getting property {} of context {}", key, context)
            .setInterval(RETRY_STRATEGY_POLLING_INTERVAL_MILLIS).setMaxTime(Math.max(0, timeout))
            .setMaxAttempts(Integer.MAX_VALUE);

        // Attempts are capped at Integer.MAX_VALUE, so for a positive timeout the time limit is
        // what ends this loop.
        while (retry.shouldRetry()) {
            for (final SFRegistryExtension e : extensions) {
                try {
                    // getContext is called inside the try, so an extension whose service is gone
                    // is skipped rather than ending the lookup.
                    if (!context.equals(e.getContext())) {
                        continue;
                    }
                    contextAvailable = true;
                    final SFPropertyContent prop = e.getPropertyContent(key);
                    // Null means this extension lacks the key; later extensions with the same
                    // context are still asked.
                    if (prop == null) {
                        continue;
                    }
                    return new SFProperty(context, key, prop.getValue(), prop.getAttributes());
                } catch (final ServiceUnavailableException ex) {
                    LOG.debug(ex, "Unavailable service");
                } catch (final Exception ex) {
                    LOG.error(ex, "Error retrieving property");
                }
            }
            // 0 or a negative timeout makes one pass; the strategy's empty window would allow two
            if (timeout <= 0) {
                break;
            }
            // Reports the failed pass so that shouldRetry can decide whether the time budget
            // allows another one.
            retry.signalFailure();
        }

        // When info logging is off, the guard skips the extra walks over all extensions made by
        // listPropertyKeys or listContexts.
        if (LOG.isInfoEnabled()) {
            if (contextAvailable) {
                LOG.info("Property={} not found in context={}. Available properties in such context: {}"
                    , key
                    , context
                    , listPropertyKeys(context));
            } else {
                LOG.info("Context={} not found. Available contexts: {}"
                    , context
                    , listContexts());
            }
        }
        // After all passes, a missing property is reported as null rather than as an exception.
        return null;
    }

    @Override
    public Set<String> listContexts() {
        // Extensions that share a context add it to this set only once.
        final HashSet<String> res = new HashSet<>();
        for (final SFRegistryExtension e : extensions) {
            try {
                res.add(e.getContext());
            } catch (final ServiceUnavailableException ex) {
                LOG.debug(ex, "Skip unavailable service");
            } catch (final Exception ex) {
                LOG.error(ex, "Error retrieving context");
            }
        }
        return res;
    }

    @Override
    public Set<String> listPropertyKeys(final String context) {
        boolean contextAvailable = false;
        final HashSet<String> res = new HashSet<>();

        for (final SFRegistryExtension e : extensions) {
            try {
                if (context.equals(e.getContext())) {
                    contextAvailable = true;
                    res.addAll(e.listPropertyKeys());
                }
            } catch (final ServiceUnavailableException ex) {
                LOG.debug(ex, "Skip unavailable service");
            } catch (final Exception ex) {
                LOG.error(ex, "Error retrieving property keys");
            }
        }

        // An unknown context yields an empty set and this info message listing the known contexts.
        if (!contextAvailable && LOG.isInfoEnabled()) {
            LOG.info("Context={} not found. Available contexts: {}"
                , context
                , listContexts());
        }
        return res;
    }

    @Override
    public boolean setPropertyContent(final String context, final String key, final String value) {
        boolean ret = false;

        // Unlike the read methods, this loop does not catch exceptions from getContext or
        // setPropertyContent, so they reach the caller; false is returned when no extension
        // matches.
        for (final SFRegistryExtension e : extensions) {
            if (context.equals(e.getContext())) {
               ret = e.setPropertyContent(key, value);
               break;
            }
        }
        LOG.trace("Property Set of context={}, key={}, value={} returning {}", context, key, value, ret);
        return ret;
    }
}
