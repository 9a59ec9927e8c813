/*
 * Config for the older extension type, which allows only generic properties. check confirms that
 * every mandatory key the extension names is present before ConfManagedService calls it.
 */
package com.evvador.spfab.core.configuration;

import com.evvador.spfab.core.exceptions.SFRuntimeException;
import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

class ConfigurationExtensionConfig extends AbstractConfigurationExtensionConfig {

	private static final SFLog LOG = SFLogFactory.getLog(ConfigurationExtensionConfig.class);

	public ConfigurationExtensionConfig(Map<String, String> props, boolean forced, boolean unchanged) {
		super(props, forced, unchanged);

		// A single profile_ key makes this throw. It happens before the unchanged test in
		// ConfManagedService, so even an unchanged update fails.
		if (!this.propertiesByProfile.isEmpty()) {
			throw new SFRuntimeException("Found not supported profile properties " + this.propertiesByProfile);
		}
	}

	public void check(SFConfigurationExtension confExt) {
		String[] myMandatory = confExt.getMandatory();
		if (myMandatory == null)
			myMandatory = ArrayUtils.EMPTY_STRING_ARRAY;

		LOG.trace("Checking properties {} for mandatory params {}", this.genericProperties, myMandatory);

		List<String> missingList = new ArrayList<String>();
		// Presence is tested by key only, so a key mapped to an empty string passes. All missing
		// keys are collected so that one error names them together.
		for (String key : myMandatory) {
			if (!this.genericProperties.containsKey(key)) {
				missingList.add(key);
			}
		}
		if (!missingList.isEmpty())
			throw new SFRuntimeException(
					"Missing mandatory properties " + missingList + " for pid " + confExt.getPid());
	}
}
