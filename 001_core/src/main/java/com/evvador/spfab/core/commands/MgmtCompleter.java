/*
 * Completes management ids by building a new StringsCompleter on every call over the ids
 * SFManagement lists at that moment, in natural string order, so ids that appear later are offered
 * too.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.services.management.SFManagement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.karaf.shell.console.Completer;
import org.apache.karaf.shell.console.completer.StringsCompleter;

public class MgmtCompleter implements Completer {

	final SFManagement mgmt;

	public MgmtCompleter(final SFManagement mgmt) {
		this.mgmt = mgmt;
	}

	@Override
	public int complete(String buffer, int cursor, List<String> candidates) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.addAll(this.mgmt.listManagementIds());
		Collections.sort(ids);
		return (new StringsCompleter(ids)).complete(buffer, cursor, candidates);
	}

}
