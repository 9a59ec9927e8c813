/*
 * Writes one string value into the registry under a context and key given as three required
 * arguments, then echoes it to the console as context:key=value.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.services.registry.SFRegistry;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;

@Command(scope = "sfreg", name = "st", description = "Sets a value into the registry")
public class RegSet extends AbstractReg {

	@Argument(index = 0, name = "context", required = true)
	String context;

	@Argument(index = 1, name = "key", required = true)
	String key;

	@Argument(index = 2, name = "value", required = true)
	String value;

	public RegSet(SFRegistry reg) {
		super(reg);
	}

	protected Object doExecute() throws Exception {
		// Only context and key are checked. When either is null, the message string is returned
		// and nothing is written.
		if ((this.context == null) || (this.key == null)) {
			return "Must provide context name and name to get";
		}

		reg.setPropertyContent(this.context, this.key, this.value);

		this.session.getConsole().println(this.context + ":" + this.key + "=" + this.value);
		return null;
	}
}
