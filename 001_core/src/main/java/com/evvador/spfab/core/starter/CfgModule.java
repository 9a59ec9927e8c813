/*
 * Configuration entry for a module, made of a name and an external flag, whose validation accepts
 * any content.
 */
package com.evvador.spfab.core.starter;

import com.evvador.spfab.core.configuration.support.ConfigurationException;
import com.evvador.spfab.core.configuration.support.Validator;

public class CfgModule implements Validator {
	private static final long serialVersionUID = 1L;
	public String Name;
	public boolean External; /* Indica che il modulo e' interno o esterno */

	@Override
	public void validate() throws ConfigurationException {
	}

	/**
	 * For example, Name "m" with External true gives "m;External:true", and a null Name prints as
	 * "null".
	 */
	@Override
	public String toString() {
		StringBuffer out = new StringBuffer();
		out.append(Name);
		out.append(";External:"+External);
		return out.toString();
	}

}
