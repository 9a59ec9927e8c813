/*
 * Error type for failures while building or sending pid updates, such as a macro that does not
 * resolve. Its constructors only forward the message and cause to SFConfigException.
 */
package com.evvador.spfab.core.configuration;

class ConfAdminNotifierException extends SFConfigException {

	private static final long serialVersionUID = 1L;

	public ConfAdminNotifierException(final Exception e) {
		super(e);
	}

	public ConfAdminNotifierException(final String string) {
		super(string);
	}

	public ConfAdminNotifierException(final String string, final Exception e) {
		super(string, e);
	}

}
