package com.evvador.spfab.system;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/* Sets JVM system properties from the bootstrap properties file */
public class SFJvmProperties {

	/*
	 * properties with this prefix will be set as system properties at boot time
	 * i.e. sysprop.http.proxyHost=proxy.example
	 */
	private static final String JVMPROP_PREFIX = "sysprop";

	private final static Logger LOG = SFBootstrapLogFactory.getLogger(SFJvmProperties.class);

	public static void setBootstrapSystemProperties() throws IOException {

		// If the file is missing or unreadable, no system property is set.
		if (SFSystem.JVM_PROPERTIES_FILE.canRead()) {
			// set all vars defined in bootstrap file
			final Map<String, String> props = SFCfgFilesReader.extractProperties(SFSystem.JVM_PROPERTIES_FILE, true);

			List<String> keys = new ArrayList<String>(props.keySet());
			// Sorted so properties are applied and logged in the same order on every boot.
			Collections.sort(keys);
			for (String key : keys) {
				// The limit of 2 keeps dots in the property name. For example,
				// "sysprop.http.proxyHost" sets "http.proxyHost". A bare "sysprop" key has one
				// part and is skipped.
				String[] split = key.split("\\.", 2);
				if (split.length == 2 && split[0].equals(JVMPROP_PREFIX)) {
					String value = props.get(key);
					System.setProperty(split[1], value);
					LOG.info(split[1] + "=" + value);
				}
			}
		}
	}

	private SFJvmProperties() {
	}
}
