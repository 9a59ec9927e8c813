/*
 * Implements sflog:setLevel, passing the raw level text to SFLogManager.setLevel and reporting
 * whether it changed anything.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.services.management.SFManagement;
import com.evvador.spfab.core.utils.SFLogManager;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;

/**
 * updates the Log Level
 * 
 */
@Command(scope = "sflog", name = "setLevel", description = "Sets the log level.")
public class LogSetLevel extends OsgiCommandSupport {

    private final SFManagement mgmt;
	
	public LogSetLevel(final SFManagement mgmt) {
		this.mgmt=mgmt;
	}

    @Argument(name = "level", required = true, description = "The log level to set")
    String level;

	protected Object doExecute() throws Exception {
		
		
		// The change is recorded in the management dump before the attempt, so the entry exists
		// even when setLevel then reports nothing modified.
		this.mgmt.getDump().toSysFile("Changing log level (setting to "+this.level+")");
		
		boolean updated=SFLogManager.setLevel(this.level, this.bundleContext);
        
        session.getConsole().println("Log Level "+(updated?"updated":"not modified"));
		return null;
	}

}
