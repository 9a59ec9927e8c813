/*
 * Adapts one configuration extension, either the older SFConfigurationExtension or
 * SFConfigurationExtension2, to the ManagedService callback. Each updated() call runs under a
 * lock. It strips service.pid and the forced marker, compares the rest with the previous
 * properties to set the unchanged flag, and builds the matching config object. The extension's
 * callback then runs on a shared cached pool. A one-permit fair semaphore per pid keeps updates
 * for the same pid from running at the same time.
 */
package com.evvador.spfab.core.configuration;

import com.evvador.spfab.core.exceptions.SFRuntimeException;
import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationExtension;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationExtension2;
import com.evvador.spfab.core.utils.SFThreadFactory;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

class ConfManagedService implements ManagedService {

	private static final SFLog LOG = SFLogFactory.getLog(ConfManagedService.class);

	/**
	 * This static pool is shared by all instances. Being cached, it adds threads as concurrent
	 * updates pile up.
	 */
	private static final ExecutorService pool = Executors.newCachedThreadPool(new SFThreadFactory("configUpdate"));

	private static final String SERVICE_PID_PROPERTY_NAME = "service.pid";

	/**
	 * Added by ConfAdminNotifier on forced updates. It is removed in updated(), so it never
	 * reaches an extension or affects the unchanged comparison.
	 */
	static final String FORCED_UPDATE = "spfab.config.update.forced";

	private static Map<String, String> extractPropsFromDictionary(Dictionary<String, String> dictionary) {
		HashMap<String, String> res = new HashMap<String, String>();
		Enumeration<String> keys = dictionary.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (!ConfManagedService.SERVICE_PID_PROPERTY_NAME.equals(key)) {
				res.put(key, dictionary.get(key));
			}
		}
		return res;
	}

	private final SFConfigurationExtension confExtension;

	private final SFConfigurationExtension2 confExtension2;

	private final Object lock = new Object();

	/**
	 * Properties of the last non-null update, without service.pid or the forced marker. It is null
	 * until the first update arrives.
	 */
	private Map<String, String> oldProps = null;

	private final ConcurrentHashMap<String, Semaphore> semaphoresByPid = new ConcurrentHashMap<String, Semaphore>();

	public ConfManagedService(final SFConfigurationExtension conf) {
		this(conf, null);
	}

	public ConfManagedService(final SFConfigurationExtension2 conf) {
		this(null, conf);
	}

	private ConfManagedService(final SFConfigurationExtension confExtension, final SFConfigurationExtension2 confExtension2) {
		this.confExtension = confExtension;
		this.confExtension2 = confExtension2;
	}

	public final void updated(Dictionary dictionary) throws ConfigurationException {
		synchronized (this.lock) {
			String pid = extractPid();

			LOG.trace("Received config update for pid '{}'. Properties (!misleading lowercase keys here!): {}", pid,
					dictionary);

			if (dictionary != null) {
				Map<String, String> props = extractPropsFromDictionary(dictionary);

				// Any value under the marker key, even "false", counts as forced, since only
				// presence is tested.
				boolean forced = props.remove(FORCED_UPDATE) != null;

				boolean unchanged = false;
				// Two consecutive equal maps make the second update unchanged. oldProps is
				// replaced even when nothing changed.
				if ((this.oldProps != null) && (this.oldProps.equals(props)))
					unchanged = true;
				this.oldProps = props;

				if ((this.confExtension != null) && (this.confExtension2 == null))
					manageConfExtensionUpdate(pid, props, forced, unchanged);
				else if ((this.confExtension == null) && (this.confExtension2 != null))
					manageConfExtension2Update(pid, props, forced, unchanged);
				else {
					// Reached when neither extension is set, or both are.
					throw new RuntimeException();
				}
			} else {
				LOG.trace("Skipping null-argument update");
			}
		}
	}

	private String extractPid() {
		if ((this.confExtension != null) && (this.confExtension2 == null))
			return this.confExtension.getPid();
		if ((this.confExtension == null) && (this.confExtension2 != null))
			return this.confExtension2.getPid();

		throw new RuntimeException();
	}

	private void manageConfExtension2Update(final String pid, final Map<String, String> props, final boolean forced,
			final boolean unchanged) {
		// Unlike the older path, this one submits work even when the update is unchanged and not
		// forced, and passes both flags in the config.
		final ConfigurationExtension2Config config = new ConfigurationExtension2Config(props, forced, unchanged);

		submitExecution(pid, props, new Runnable() {
			public void run() {
				ConfManagedService.LOG.info("Validating pid '{}' with config {}", pid, config);
				SFConfigurationExtension2.SFConfigValidation configValidation = ConfManagedService.this.confExtension2
						.validate(config);
				// A null validation result counts as valid. An invalid result throws on the pool
				// thread, so updated() on the extension is skipped.
				if ((configValidation != null) && (!configValidation.isValid)) {
					throw new SFRuntimeException(
							"Validation error for pid '" + pid + "': " + configValidation.errors);
				}

				ConfManagedService.LOG.info("Updating pid '{}' with config {}", pid, config);
				ConfManagedService.this.confExtension2.updated(config);
			}
		});
	}

	private void manageConfExtensionUpdate(final String pid, final Map<String, String> props, final boolean forced,
			final boolean unchanged) {
		final ConfigurationExtensionConfig config = new ConfigurationExtensionConfig(props, forced, unchanged);

		// An unchanged, unforced update makes no call at all. check runs on the caller's thread,
		// so missing mandatory keys throw out of updated() before anything is submitted.
		if ((config.unchanged) && (!config.forced)) {
			LOG.info("Skipping configuration update for pid '{}'. Nothing changed", pid);
		} else {
			config.check(this.confExtension);

			final Map<String, String> properties = config.genericProperties;
			submitExecution(pid, properties, new Runnable() {
				public void run() {
					ConfManagedService.LOG.info("Updating extension {}. pid:{} properties:{}",
							ConfManagedService.this.confExtension.getClass().getSimpleName(), pid, properties);
					ConfManagedService.this.confExtension.updated(properties);
				}
			});
		}
	}

	private void submitExecution(final String pid, final Map<String, String> properties, final Runnable runnable) {
		LOG.trace("Submitting configuration update execution. pid:'{}' properties: {}", pid, properties);

		pool.execute(new Runnable() {
			public void run() {
				ConfManagedService.LOG.trace("--begin--");
				ConfManagedService.LOG.trace("Waiting for update permit on pid: {}", pid);

				// With get followed by putIfAbsent, concurrent first updates for a pid share one
				// semaphore, because the loser of putIfAbsent takes the winner's. Fairness makes
				// waiting updates run in the order they reached acquire.
				Semaphore semaphore = ConfManagedService.this.semaphoresByPid.get(pid);
				if (semaphore == null) {
					Semaphore value = new Semaphore(1, true);
					semaphore = ConfManagedService.this.semaphoresByPid.putIfAbsent(pid, value);
					if (semaphore == null) {
						semaphore = value;
					}
				}
				semaphore.acquireUninterruptibly();

				ConfManagedService.LOG.trace("Acquired update permit on pid: {}", pid);

				try {
					runnable.run();
				} finally {
					// The permit is released even if the extension throws, so later updates for
					// the pid are not blocked.
					semaphore.release();
				}

				ConfManagedService.LOG.trace("Released update permit on pid: {}", pid);
				ConfManagedService.LOG.trace("--end--");
			}
		});
		// This logs on the caller's thread once the task is queued, possibly before it has run.
		LOG.info("Submitted configuration update execution. pid:'{}' properties: {}", pid, properties);
	}
}
