/*
 * Implements sfmgmt:status and also supplies the one-line status format used by MgmtList. The line
 * is printed first; then, if the status description offers a detail Callable, it is called and a
 * non-null result is printed below it after an empty line.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.services.management.SFComponentInfo;
import com.evvador.spfab.core.services.management.SFManagement;
import com.evvador.spfab.core.services.management.extensions.SFStatusDescription;
import com.evvador.spfab.system.SFStringUtils;

import java.util.concurrent.Callable;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;

@Command(scope = "sfmgmt", name = "status", description = "Describes the status of the component having the specified management id.")
public class MgmtStatus extends AbstractMgmt {

	@Argument(index = 0, name = "id", required = true, description = "Component management id")
	String id;

	/*
	 * returns the component status as String
	 */
	static String statusAsString(final String id, final SFComponentInfo info) throws Exception {
		StringBuilder out = new StringBuilder();
		out.append(id);
		final String SINGLE_SEPARATOR = " - ";
		out.append(SINGLE_SEPARATOR);
		out.append(info.getStatus());
		SFStatusDescription sd = info.getStatusDescription();

		// A missing status description shows as ERROR; a message that is null or blank after
		// trimming adds nothing. For id db, status S and message " ok ", the line is "db - S -
		// ok".
		if (sd == null) {
			out.append(SINGLE_SEPARATOR);
			out.append("ERROR");
		} else {
			String message = sd.getMessage();
			if (message != null) {
				message = message.trim();
				if (!message.isEmpty()) {
					out.append(SINGLE_SEPARATOR);
					out.append(message);
				}
			}
		}
		return out.toString();
	}

	public MgmtStatus(SFManagement mgmt) {
		super(mgmt);
	}

	@Override
	protected Object doExecute() throws Exception {
		SFComponentInfo info = mgmt.getInfo(this.id);
		session.getConsole().println(statusAsString(this.id, info));
		SFStatusDescription sd = info.getStatusDescription();
		if (sd != null) {
			Callable<String> callable = info.getStatusDescription().getDetail();
			if (callable != null) {
				// The detail is computed here, in the command's thread, and any exception it
				// throws ends the command.
				final String result = callable.call();
				if (result != null) {
					session.getConsole().println(SFStringUtils.NL + result);
				}
			}
		}
		return null;

	}
}
