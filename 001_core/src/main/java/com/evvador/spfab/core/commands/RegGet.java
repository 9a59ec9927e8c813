/*
 * Implements sfreg:get, reading a property from SFRegistry by context and key and printing it as
 * context:key=value.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.services.registry.SFProperty;
import com.evvador.spfab.core.services.registry.SFRegistry;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;

/**
 * get functionality of registry extension
 * 
 */
@Command(scope = "sfreg", name = "get", description = "Reads a value from the registry")
public class RegGet extends AbstractReg {

	public RegGet(SFRegistry reg) {
		super(reg);
	}

	@Argument(index = 0, name = "context", required = true)
	String context;

	@Argument(index = 1, name = "key", required = true)
	String key;

	@Override
	protected Object doExecute() throws Exception {
		// If either argument is null the text is returned as the command result instead of
		// printed.
		if (this.context == null || this.key == null) {
			return "Must provide context name and name to get";
		} else {
			SFProperty value = reg.getProperty(this.context, this.key);
			// The value goes through string concatenation, so a null result appears as
			// context:key=null.
			session.getConsole().println(
					this.context + ":" + this.key + "=" + value);
		}
		return null;
	}

}
