/*
 * Configuration entry for a feature, made of a name and an optional management id, whose
 * validation accepts any content.
 */
package com.evvador.spfab.core.starter;

import com.evvador.spfab.core.configuration.support.ConfigurationException;
import com.evvador.spfab.core.configuration.support.Validator;

public class CfgFeature implements Validator {
	private static final long serialVersionUID = 1L;

	public String Name;
	public /* optional */ String MgmtId;

	@Override
	public void validate() throws ConfigurationException {
	}

	/**
	 * For example, Name "a" with MgmtId "m" gives "a;MgmtId=m", and a null MgmtId leaves only the
	 * name.
	 */
	@Override
	public String toString() {
		StringBuffer out = new StringBuffer();
		out.append(Name);
		if (MgmtId != null) {
			out.append(";MgmtId=").append(MgmtId);
		}
		return out.toString();
	}

}
