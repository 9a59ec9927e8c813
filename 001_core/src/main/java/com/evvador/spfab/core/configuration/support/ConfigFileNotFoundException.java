package com.evvador.spfab.core.configuration.support;

/**
 * <p>
 *   Thrown when a configuration file can't be found.
 *</p>
 *
 */
public class ConfigFileNotFoundException extends ConfigurationException {

	private static final long serialVersionUID = 1L;

	public ConfigFileNotFoundException(String message) {
		super(message);
	}
	public ConfigFileNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
