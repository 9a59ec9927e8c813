/*
 * Splits a flat property map into generic properties and per-profile maps, and keeps the forced
 * and unchanged flags alongside them. Subclasses expose these parsed maps to configuration
 * extensions.
 */
package com.evvador.spfab.core.configuration;

import java.util.HashMap;
import java.util.Map;

class AbstractConfigurationExtensionConfig {
	protected final boolean forced;
	protected final boolean unchanged;
	protected final Map<String, String> genericProperties = new HashMap<String, String>();
	protected final Map<String, Map<String, String>> propertiesByProfile = new HashMap<String, Map<String, String>>();

	public AbstractConfigurationExtensionConfig(final Map<String, String> props, final boolean forced,
			final boolean unchanged) {
		this.forced = forced;
		this.unchanged = unchanged;

		// Every key must start with generic_ or profile_. Any other key aborts construction with a
		// RuntimeException.
		for (Map.Entry<String, String> entry : props.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key.startsWith("generic_")) {
				String resolvedKey = key.substring("generic_".length());
				genericProperties.put(resolvedKey, value);
			} else if (key.startsWith("profile_")) {
				// Profile keys have the form profile_<name>.<key>. For "profile_dev.port" the
				// profile is "dev" and the stored key is "port". The first dot ends the profile
				// name, so a name cannot contain a dot. A key with no dot gives indexOfDot -1, and
				// substring then throws.
				int indexOfDot = key.indexOf(".");
				String profile = key.substring("profile_".length(), indexOfDot);
				String resolvedKey = key.substring(indexOfDot + 1);
				Map<String, String> map = this.propertiesByProfile.get(profile);
				if (map == null) {
					map = new HashMap<String, String>();
					this.propertiesByProfile.put(profile, map);
				}
				map.put(resolvedKey, value);
			} else {
				throw new RuntimeException("Unexpected entry " + key);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append("{");
		sb.append("Forced: ").append(forced).append("; ");
		sb.append("Unchanged: ").append(unchanged).append("; ");
		sb.append("Generic properties: ").append(genericProperties).append("; ");
		sb.append("Properties by profile: ").append(propertiesByProfile);
		sb.append("}");
		return sb.toString();
	}
}
