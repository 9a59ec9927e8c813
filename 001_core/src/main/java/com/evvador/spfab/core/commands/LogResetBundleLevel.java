/*
 * Implements sflog:resetBundleLevel by overwriting the current org.ops4j.pax.logging configuration
 * with its default properties and then notifying the log pid.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.configuration.SFConfigAdmin;
import com.evvador.spfab.core.utils.SFConfUtils;

import java.util.Properties;

import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;

/**
 * Restores bundle level settings, reinstating the initial Configuration
 * 
 */
@Command(scope = "sflog", name = "resetBundleLevel", description = "Restores the logging settings, nullifying the changes produced by \"setBundleLevel\" command.")
public class LogResetBundleLevel extends OsgiCommandSupport{

	private final SFConfigAdmin conf;
	
	public LogResetBundleLevel(final SFConfigAdmin conf) {
		this.conf=conf;
	}
	
	protected Object doExecute() throws Exception {
		Properties defaultProperties=SFConfUtils.getDefaultProperties("org.ops4j.pax.logging");
		SFConfUtils.setProperties("org.ops4j.pax.logging", defaultProperties);
		// Runs after the defaults are written, so whatever reacts to the log notification sees the
		// restored settings; true is passed as the first argument, unlike in sfconf:refresh.
		conf.notifyConfigUpdate(true, "log");
        session.getConsole().println("Settings restored");		
		return null;
	}
	
	
	
	

}
