/*
 * Checked exception for configuration failures, carrying a message, a cause, or both.
 */
package com.evvador.spfab.core.configuration;

public class SFConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public SFConfigException(Exception e) {
		super(e);
	}
	
	public SFConfigException(String message) {
		super(message);
	}
	
	public SFConfigException(String message, Exception e) {
		super(message, e);
	}
	
}
