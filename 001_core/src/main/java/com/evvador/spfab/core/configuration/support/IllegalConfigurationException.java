package com.evvador.spfab.core.configuration.support;

/**
 * <p>
 *   Thrown when a configuration property holds an invalid value.
 *</p>
 *
 */
public class IllegalConfigurationException extends ConfigurationException {

	private static final long serialVersionUID = 1L;

	public IllegalConfigurationException(String message) {
		super(message);
	}
	public IllegalConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

}
