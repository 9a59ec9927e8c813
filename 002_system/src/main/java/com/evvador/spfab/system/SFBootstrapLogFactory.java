package com.evvador.spfab.system;

import java.util.Properties;
import java.util.logging.Logger;

import org.apache.karaf.main.BootstrapLogManager;

/**
 * This is the initial java logging initialization
 * We initialize logging_properties via org.apache.karaf.main.BootstrapLogManager
 *
 */
class SFBootstrapLogFactory {
	/**
	 * Called once per class from a static field. Logger.getLogger returns the same instance for a
	 * name, so another call would attach one more handler.
	 */
	static Logger getLogger(Class<?> clazz) {
		final Logger log = Logger.getLogger(clazz.getName());
		// create default bootstrap logging properties
		BootstrapLogManager.setProperties(new Properties());
		
		try {
			log.addHandler(BootstrapLogManager.getDefaultHandler());
		} catch (Exception e) {
			throw new RuntimeException("Unable to create the bootstrap log handler", e);
		}

		return log;
	}
}
