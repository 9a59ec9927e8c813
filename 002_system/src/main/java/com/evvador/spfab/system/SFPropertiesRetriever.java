/*
 * Looks up settings that may come either from JVM system properties or from environment variables
 * of the same name. Each lookup prefers the system property, falls back to the environment, and
 * treats differing values from the two sources as a conflict. getMandatoryProperties and
 * getPropertiesByPrefix collect every missing name or conflict before throwing a single
 * RuntimeException. resolveProperty trims values, throws at once and can fall back to a default.
 */
package com.evvador.spfab.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SFPropertiesRetriever {

	public static Map<String, String> getMandatoryProperties(String... properties) {

		List<String> conflicts = new ArrayList<String>();
		List<String> missingProps = new ArrayList<String>();

		Map<String, String> res = new HashMap<String, String>();

		// Equal values in both sources are accepted, so setting X to "a" both ways returns "a",
		// while "a" and "b" record a conflict and X is left out of the map.
		for (String prop : properties) {
			String javaProp = System.getProperty(prop);
			String envProp = System.getenv(prop);

			if (javaProp != null && envProp != null && !javaProp.equals(envProp)) {
				addConflict(conflicts, prop, javaProp, envProp);
			} else if (javaProp != null) {
				res.put(prop, javaProp);
			} else if (envProp != null) {
				res.put(prop, envProp);
			} else {
				missingProps.add(prop);
			}
		}
		if (missingProps.isEmpty() && conflicts.isEmpty()) {
			return res;
		}
		// Both kinds of problem go into one message, missing names first, so a caller sees
		// everything to set in one run.
		String message = "";
		if (!missingProps.isEmpty()) {
			message += "Can't find properties: " + missingProps + "\n";
		}
		if (!conflicts.isEmpty()) {
			message += "Conflicting properties found: " + conflicts;
		}
		throw new RuntimeException(message);
	}

	public static Map<String, String> getPropertiesByPrefix(String prefix) {

		List<String> conflicts = new ArrayList<String>();

		Map<String, String> res = new HashMap<String, String>();

		// System properties are collected first so the environment pass below can compare against
		// them by the same name.
		for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
			String javaProp = (String) entry.getKey();
			if (javaProp.startsWith(prefix)) {
				res.put(javaProp, (String) entry.getValue());
			}
		}

		for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
			String propName = entry.getKey();
			if (propName.startsWith(prefix)) {
				String envProp = entry.getValue();
				String javaProp = res.get(propName);

				if (javaProp != null && envProp != null && !javaProp.equals(envProp)) {
					addConflict(conflicts, propName, javaProp, envProp);
				} else {
					res.put(propName, envProp);
				}
			}
		}

		if (conflicts.isEmpty()) {
			return res;
		}
		throw new RuntimeException("Conflicting properties found: " + conflicts);
	}

	public static String resolveProperty(String name) {
		return resolveProperty(name, null);
	}

	public static String resolveProperty(String name, String defaultValue) {

		String javaProp = System.getProperty(name);
		String envProp = System.getenv(name);

		// Values are trimmed before the comparison, so " a" and "a " count as the same value "a".
		if (javaProp != null) {
			javaProp = javaProp.trim();
		}
		if (envProp != null) {
			envProp = envProp.trim();
		}

		if (javaProp != null && envProp != null && !javaProp.equals(envProp)) {
			throw new RuntimeException("Conflicting properties found. '" + name + "', getProperty returned: '" + javaProp + "': getEnv returned:'" + envProp + "'");
		} else if (javaProp != null) {
			return javaProp;
		} else if (envProp != null) {
			return envProp;
		} else if (defaultValue != null) {
			return defaultValue;
		} else {
			throw new RuntimeException("No property found: " + name);
		}
	}

	private static void addConflict(List<String> conflicts, String propName, String javaProp, String envProp) {
		conflicts.add(propName + ": getProperty returned:\"" + javaProp + "\", getEnv returned: \"" + envProp + "\"");
	}
}
