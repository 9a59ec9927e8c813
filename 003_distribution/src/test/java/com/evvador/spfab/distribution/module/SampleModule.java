/*
 * Test module bundle that registers itself as a configuration, registry and log extension, plus an
 * anonymous management extension, all under the id or context "sample". Configuration callbacks
 * store what they receive in seen, and log calls bump a counter. The registry and management views
 * read both back, so their output shows what the core delivered.
 */
package com.evvador.spfab.distribution.module;

import com.evvador.spfab.core.logging.SFLogExtension;
import com.evvador.spfab.core.logging.SFLogLevel;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigValidator;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationExtension2;
import com.evvador.spfab.core.services.management.extensions.SFManagementExtension;
import com.evvador.spfab.core.services.management.extensions.SFManagementExtensionAdapter;
import com.evvador.spfab.core.services.management.extensions.SFStatusDescription;
import com.evvador.spfab.core.services.registry.extensions.SFPropertyContent;
import com.evvador.spfab.core.services.registry.extensions.SFRegistryExtension;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Test data: a module bundle that plugs into the core through its extension services, and shows
 * what it received in its registry context "sample".
 */
public class SampleModule implements BundleActivator, SFConfigurationExtension2, SFRegistryExtension, SFLogExtension {

	/**
	 * Keys are validated, name, and <profile>.port / <profile>.name; validate and updated write
	 * them, and the views read them.
	 */
	private final Map<String, String> seen = new ConcurrentHashMap<String, String>();
	private final AtomicInteger logged = new AtomicInteger();

	/**
	 * The framework unregisters a stopping bundle's services, so stop has nothing to undo.
	 */
	public void start(BundleContext context) {
		context.registerService(SFConfigurationExtension2.class.getName(), this, null);
		context.registerService(SFRegistryExtension.class.getName(), this, null);
		context.registerService(SFLogExtension.class.getName(), this, null);
		context.registerService(SFManagementExtension.class.getName(), new SFManagementExtensionAdapter() {
			public String getManagementId() {
				return "sample";
			}

			public SFStatusDescription getStatusDescription() {
				// Healthy once updated has stored a name.
				return new SFStatusDescription(seen.containsKey("name"), "configured: " + seen.containsKey("name"));
			}

			public String getDump() {
				// The TreeMap copy sorts the keys, so the dump text is stable.
				return "sample dump " + new TreeMap<String, String>(seen);
			}
		}, null);
	}

	public void stop(BundleContext context) {
	}

	public String getPid() {
		return "sample";
	}

	public SFConfigValidation validate(SFConfig config) {
		// Stored before validating, so the received properties stay visible even when validation
		// fails.
		seen.put("validated", "" + config.getGenericProperties());
		return new SFConfigValidator(config).addMandatoryGeneric("name").addMandatoryProfile("port").validate();
	}

	public void updated(SFConfig config) {
		seen.put("name", config.getGenericProperties().get("name"));
		for (Map.Entry<String, Map<String, String>> profile : config.getMergedPropertiesByProfile().entrySet()) {
			// Profile p1 with port 8080 gives p1.port=8080.
			seen.put(profile.getKey() + ".port", profile.getValue().get("port"));
			seen.put(profile.getKey() + ".name", profile.getValue().get("name"));
		}
	}

	public String getContext() {
		return "sample";
	}

	public SFPropertyContent getPropertyContent(String key) {
		// Computed from the counter rather than kept in seen: it reads true after the first log
		// call.
		if ("logged".equals(key)) {
			return new SFPropertyContent("" + (logged.get() > 0));
		}
		String value = seen.get(key);
		return value == null ? null : new SFPropertyContent(value);
	}

	/** Also lists "unset", a key without content, as adminssh does before its shell starts. */
	public Set<String> listPropertyKeys() {
		// The copy keeps unset out of seen, so its content stays null.
		Set<String> keys = new HashSet<String>(seen.keySet());
		keys.add("unset");
		return keys;
	}

	public boolean setPropertyContent(String key, String value) {
		return false;
	}

	public String getName() {
		return "sample";
	}

	public void log(String loggedClassName, SFLogLevel level, String message, Throwable t, String threadName) {
		logged.incrementAndGet();
	}
}
