/*
 * A one-parameter macro named "env" whose value is whatever SFPropertiesRetriever.resolveProperty
 * returns for its single argument.
 */
package com.evvador.spfab.core.configuration.macros;

import com.evvador.spfab.core.services.configuration.extensions.OneParamMacro;
import com.evvador.spfab.system.SFPropertiesRetriever;

public class EnvMacro extends OneParamMacro {
	
	public EnvMacro() {
		super("env");
	}
	@Override
	protected String execute(String param) {
		return SFPropertiesRetriever.resolveProperty(param);
	}

}
