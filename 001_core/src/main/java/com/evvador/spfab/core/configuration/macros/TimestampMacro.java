/*
 * A zero-parameter macro named "timestamp" giving the current epoch milliseconds as a decimal
 * string, read anew on each call.
 */
package com.evvador.spfab.core.configuration.macros;

import com.evvador.spfab.core.services.configuration.extensions.ZeroParamMacro;

public class TimestampMacro extends ZeroParamMacro {
	
	public TimestampMacro() {
		super("timestamp");
	}

	@Override
	protected String execute() {
		return "" + System.currentTimeMillis();
	}
}
