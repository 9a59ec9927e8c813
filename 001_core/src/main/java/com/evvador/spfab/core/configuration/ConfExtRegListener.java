/*
 * Registers each configuration extension as an OSGi ManagedService under its pid, wrapped in
 * ConfManagedService, and unregisters it when the extension is removed. Registrations are kept per
 * pid in a concurrent map. The first extension for a pid therefore wins, and later ones are logged
 * and ignored until it is removed.
 */
package com.evvador.spfab.core.configuration;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.osgi.SFOsgiEnv;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationExtension;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationExtension2;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

public class ConfExtRegListener {

	private static final SFLog LOG = SFLogFactory.getLog(ConfExtRegListener.class);

	private final SFOsgiEnv env;

	/**
	 * Maps each pid added here to its registration, which removeExtension uses to unregister it.
	 */
	private final Map<String, ServiceRegistration> servRegByPid = new ConcurrentHashMap<String, ServiceRegistration>();

	public ConfExtRegListener(SFOsgiEnv env) {
		this.env = env;
	}

	public void addExtension(SFConfigurationExtension confExt, Map<?, ?> serviceProperties) {
		addExtension(confExt.getPid(), new ConfManagedService(confExt));
	}

	public void addExtension(SFConfigurationExtension2 confExt, Map<?, ?> serviceProperties) {
		addExtension(confExt.getPid(), new ConfManagedService(confExt));
	}

	public void addExtension(String pid, Object service) {
		// A duplicate pid is rejected, not replaced, so the service registered first keeps
		// receiving updates.
		if (this.servRegByPid.containsKey(pid)) {
			LOG.error(
					"Ignoring registration request for managed service with pid '{}'. A service with the same pid has already been registered.",
					pid);
		} else {
			Properties properties = new Properties();
			// ConfigurationAdmin matches service.pid against a Configuration's pid when it
			// delivers updated() calls.
			properties.put("service.pid", pid);

			ServiceRegistration reg = this.env.registerService(ManagedService.class, service, properties);
			this.servRegByPid.put(pid, reg);
		}
	}

	public void removeExtension(SFConfigurationExtension confExt, Map<?, ?> serviceProperties) {
		// A null extension only logs at trace level, and nothing is unregistered.
		if (confExt != null) {
			removeExtension(confExt.getPid());
		} else {
			LOG.trace("No registered extension of type {}", SFConfigurationExtension.class.getName());
		}
	}

	public void removeExtension(SFConfigurationExtension2 confExt, Map<?, ?> serviceProperties) {
		if (confExt != null) {
			removeExtension(confExt.getPid());
		} else {
			LOG.trace("No registered extension of type {}", SFConfigurationExtension2.class.getName());
		}
	}

	public void removeExtension(String pid) {
		// Removing a pid that was never added, or was already removed, does nothing.
		ServiceRegistration reg = this.servRegByPid.remove(pid);
		if (reg != null) {
			reg.unregister();
		}
	}
}
