/*
 * Checked exception that carries a message and the exception that caused it; it has no other
 * behaviour.
 */
package com.evvador.spfab.core.exceptions;

/**
 * Checked Exception
 * @see java.lang.Exception
 */
public class SFException extends Exception {
	private static final long serialVersionUID = 1L;

	public SFException(String message, Throwable cause) {
		super(message, cause);
	}

}
