/*
 * Implements sfmgmt:list, printing a header, then one line per management id in sorted order
 * formatted by MgmtStatus.statusAsString, then a closing separator.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.services.management.SFComponentInfo;
import com.evvador.spfab.core.services.management.SFManagement;
import com.evvador.spfab.system.SFStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.felix.gogo.commands.Command;

/**
 * List components managed by SFManagement service.
 * 
 */
@Command(scope = "sfmgmt", name = "list", description = "Lists components status")
public class MgmtList extends AbstractMgmt {
	
	public MgmtList(final SFManagement mgmt) {
        super(mgmt);
    }

	@Override
	protected Object doExecute() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(SFStringUtils.NL).append("id - status - message");
		sb.append(SFStringUtils.NL).append("------------------------------------");
		// Copied into a new list so sorting never touches the collection returned by the service.
		List<String> ids = new ArrayList<String>(mgmt.listManagementIds());
		Collections.sort(ids);
		for (String id : ids) {
			// An exception from getInfo or statusAsString ends the command before anything is
			// printed, since the whole listing is only built up in sb until the end.
			final SFComponentInfo info = mgmt.getInfo(id);
			sb.append(SFStringUtils.NL);
			sb.append(MgmtStatus.statusAsString(id, info));
		}
		sb.append(SFStringUtils.NL).append("------------------------------------");
		session.getConsole().println(sb.toString());
		return null;
	}


}
