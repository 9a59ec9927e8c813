/*
 * A zero-parameter macro named "spfab_root" returning the SPFAB_ROOT environment variable, or null
 * when it is unset.
 */
package com.evvador.spfab.core.configuration.macros;

import com.evvador.spfab.core.services.configuration.extensions.ZeroParamMacro;

public class SpfabRootMacro extends ZeroParamMacro {

	public SpfabRootMacro() {
		super("spfab_root");
	}

	@Override
	protected String execute() {
		return System.getenv("SPFAB_ROOT");
	}
}
