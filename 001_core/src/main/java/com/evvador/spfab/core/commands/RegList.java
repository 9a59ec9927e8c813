/*
 * Prints the registry entries whose key starts with an optional prefix. It walks every context the
 * registry lists, reads each matching property and writes their string forms between dashed rules
 * to the session console, then returns null.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.services.registry.SFProperty;
import com.evvador.spfab.core.services.registry.SFRegistry;

import java.util.Set;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;

@Command(scope = "sfreg", name = "list", description = "Lists values from the registry")
public class RegList extends AbstractReg {

	@Argument(index = 0, name = "prefix", required = false, description = "Filters entry by prefix")
	String prefix;

	public RegList(SFRegistry reg) {
		super(reg);
	}

	protected Object doExecute() throws Exception {
		// A missing prefix becomes the empty string, which every key starts with, so all entries
		// are listed.
		if (prefix == null)
			prefix = "";
		StringBuilder sb = new StringBuilder();
		sb.append("\nListing configuration for " + prefix);
		sb.append("\n------------------------------------");

		Set<String> contexts = reg.listContexts();
		for (String context : contexts) {
			Set<String> propertyList = this.reg.listPropertyKeys(context);
			for (String property : propertyList) {
				// Only the property key is matched against the prefix; the context name is never
				// compared.
				if (property.startsWith(prefix)) {
					SFProperty value = this.reg.getProperty(context, property);
					// A listed key may have no content yet (adminssh before its shell starts).
					if (value != null)
						sb.append("\n" + value.toString());
				}
			}
		}

		sb.append("\n------------------------------------");
		this.session.getConsole().println(sb.toString());
		return null;
	}
}
