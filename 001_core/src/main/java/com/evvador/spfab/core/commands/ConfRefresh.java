/*
 * Implements the sfconf:refresh command, which echoes the given pids and passes them to
 * SFConfigAdmin.notifyConfigUpdate with false as its first argument.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.configuration.SFConfigAdmin;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;

@Command(scope = "sfconf", name = "refresh", description = "Notifies configuration updates to the given bundle pids (or to all bundles if no pid is specified)")
public class ConfRefresh extends OsgiCommandSupport {

	private final SFConfigAdmin conf;
	
	public ConfRefresh(final SFConfigAdmin conf) {
		this.conf=conf;
	}
	@Argument(index = 0, name = "pids", multiValued = true, required = false, description = "bundle pids")
	List<String> pids;
	
	protected Object doExecute() throws Exception {
		List<String> pidList=this.pids;
		// No pids given leaves an empty list, so the message has no target part and an empty array
		// is passed on.
		if (pidList==null||pidList.isEmpty()){
			pidList = new ArrayList<String>();
		}
		StringBuilder sb=new StringBuilder();
		for (String s:pidList){
		    sb.append(s).append(" ");
		}
		// For pids a and b the console shows "Config refresh sent to a b ", printed before the
		// notification is sent.
		session.getConsole().println("Config refresh sent"+(sb.length()>0?" to "+sb.toString():""));
		this.conf.notifyConfigUpdate(false, pidList.toArray(new String[pidList.size()]));
		
		return null;
	}

	
	
	
}
