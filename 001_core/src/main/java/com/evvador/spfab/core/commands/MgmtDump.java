/*
 * Implements sfmgmt:dump: it asks SFManagement.getDump for the given ids, writes the resulting
 * dump with toUsrFile and prints the file path, optionally echoing the dump text on the console
 * first.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.services.management.SFDumpDescriptor;
import com.evvador.spfab.core.services.management.SFManagement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.felix.gogo.commands.Option;

/**
 * dump implementation: for single or multiple components (uses dump capabilities of query implementation)
 *
 */
@Command(scope = "sfmgmt", name = "dump", description = "Produces a dump of the components having the specified management ids (or all components if no id is specified).")
public class MgmtDump extends AbstractMgmt {
	
	public MgmtDump(SFManagement mgmt) {
		super(mgmt);
	}

	@Argument(index = 0, name = "ids", multiValued = true, required = false, description = "Bundles management ids")
	List<String> args;

	@Option(name = "-v", multiValued = false, required = false, description = "Prints output on console")
	boolean verbose;

	protected Object doExecute() throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		// With no ids an empty array is passed to getDump; the ids are copied so the argument list
		// itself is never handed on.
		if (this.args != null && !this.args.isEmpty()) {
			ids.addAll(this.args);
		}
		session.getConsole().println("Generating Dump...");
		SFDumpDescriptor dumpDescriptor=this.mgmt.getDump(ids.toArray(new String[ids.size()]));
		File file=dumpDescriptor.toUsrFile();
		// With -v the dump text from asString(null) is printed between separator lines; with no
		// ids the heading reads "Listing dumps for []".
		if (this.verbose) {
			StringBuilder sb=new StringBuilder();
			sb.append("\nListing dumps for ").append(ids);
			sb.append("\n------------------------------------\n");
			sb.append(dumpDescriptor.asString(null));
			sb.append("\n------------------------------------\n");
			session.getConsole().println(sb);
		}
		session.getConsole().println("Saved to "+file.getAbsolutePath());
		return null;
	}

}
