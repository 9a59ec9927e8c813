/*
 * Unchecked exception for this code base, built from a message, a cause, or both, so callers need
 * not declare it.
 */
package com.evvador.spfab.core.exceptions;

/**
 * Unchecked Exception
 * @see java.lang.RuntimeException
 */
public class SFRuntimeException extends RuntimeException{
	private static final long serialVersionUID = 1L;

	public SFRuntimeException(String message) {
		super(message);
	}
	public SFRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
	public SFRuntimeException(Throwable cause) {
		super(cause);
	}

}
