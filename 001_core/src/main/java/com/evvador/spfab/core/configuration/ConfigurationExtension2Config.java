/*
 * Exposes the parsed generic and per-profile properties through the SFConfig interface. It merges
 * profile maps over the generic ones on request and reads the enabled profiles from
 * SFConfigDirectivesManager.
 */
package com.evvador.spfab.core.configuration;

import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationExtension2;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class ConfigurationExtension2Config extends AbstractConfigurationExtensionConfig
		implements SFConfigurationExtension2.SFConfig {

	public ConfigurationExtension2Config(Map<String, String> props, boolean forced, boolean unchanged) {
		super(props, forced, unchanged);
	}

	public Map<String, String> getGenericProperties() {
		return this.genericProperties;
	}

	public Map<String, Map<String, String>> getMergedPropertiesByProfile() {
		// For each profile, starts from a copy of the generic properties and overlays the
		// profile's own values. For example, generic port=80 with profile_dev.port=81 gives dev
		// with port=81. Only profiles that have at least one key appear.
		Map<String, Map<String, String>> res = new HashMap<String, Map<String, String>>();
		for (Map.Entry<String, Map<String, String>> entry : this.propertiesByProfile.entrySet()) {
			HashMap<String, String> map = new HashMap<String, String>(this.genericProperties);
			map.putAll(entry.getValue());
			res.put(entry.getKey(), map);
		}
		return res;
	}

	public Set<String> getProfiles() {
		return SFConfigDirectivesManager.getEnabledProfiles();
	}

	public Map<String, Map<String, String>> getPropertiesByProfile() {
		return this.propertiesByProfile;
	}

	public boolean isForced() {
		return this.forced;
	}

	public boolean isUnchanged() {
		return this.unchanged;
	}
}
