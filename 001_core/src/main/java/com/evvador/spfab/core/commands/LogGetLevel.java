/*
 * Implements the sflog:getLevel command, printing "Log Level: " followed by whatever
 * SFLogManager.getCurrentLevel returns.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.utils.SFLogManager;

import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;

/**
 * Retrieves current Log Level
 * 
 */
@Command(scope = "sflog", name = "getLevel", description = "Shows the currently set log level.")
public class LogGetLevel extends OsgiCommandSupport{


	protected Object doExecute() throws Exception {
        session.getConsole().println("Log Level: "+SFLogManager.getCurrentLevel());
		return null;
	}

}
