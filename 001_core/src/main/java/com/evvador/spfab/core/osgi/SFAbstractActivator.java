/*
 * Template for bundle activators: the framework calls the final start and stop, which log, build
 * an SFOsgiEnv around the bundle context and hand it to the subclass's abstract start and stop. An
 * exception from the subclass is wrapped in SFBundleActivationException or
 * SFBundleDeactivationException, which names the concrete class.
 */
package com.evvador.spfab.core.osgi;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class SFAbstractActivator implements BundleActivator {

    private static final SFLog LOG = SFLogFactory.getLog(SFAbstractActivator.class);

    private SFOsgiEnv env;

    @Override
    public final void start(BundleContext bundleContext) throws Exception {
        LOG.info("Activating {}", getClass());

        LOG.trace("Activating {}. Calling start method...", getClass());
        this.env = new SFOsgiEnv(bundleContext);
        try {
            start(env);
        } catch (Exception e) {
            throw new SFBundleActivationException(getClass(), e);
        }
        LOG.trace("Activated {}. Called start method.", getClass());
    }

    @Override
    public final void stop(BundleContext bundleContext) throws Exception {
        LOG.info("Deactivating {}", getClass());

        LOG.trace("Deactivating {}. Calling stop method...", getClass());
        try {
            // Passes the env built in start, so stop expects start to have run on this instance;
            // otherwise env is null.
            stop(env);
        } catch (Exception e) {
            throw new SFBundleDeactivationException(getClass(), e);
        }
        LOG.trace("Deactivated {}. Called stop method", getClass());
    }

    protected abstract void start(SFOsgiEnv env);

    protected abstract void stop(SFOsgiEnv env);
}
