/*
 * Implements sflog:setBundleLevel: it resolves the bundle argument, parses the level with
 * SFLogLevel.parseString, records the change in the management dump and then hands level, bundle
 * and console to SFLogManager.setBundleLevel, which makes the actual change.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.logging.SFLogLevel;
import com.evvador.spfab.core.services.management.SFManagement;
import com.evvador.spfab.core.utils.SFLogManager;
import com.evvador.spfab.core.utils.SFOsgiUtil;

import java.io.PrintStream;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.osgi.framework.Bundle;

/**
 * Sets log level for a single bundle
 * 
 */
@Command(scope = "sflog", name = "setBundleLevel", description = "Sets the log level for a Bundle, redirecting log to a separate file.")
public class LogSetBundleLevel extends OsgiCommandSupport {

    private final SFManagement mgmt;
	
	public LogSetBundleLevel(final SFManagement mgmt) {
		this.mgmt=mgmt;
	}

    @Argument(index=0, name = "bundle", required = true, description = "Bundle ID or Symbolic Name")
    String bundleParam;

    @Argument(index=1, name = "logLevel", required = true, description = "Log Level")
    String logLevel;
    
	protected Object doExecute() throws Exception {
		PrintStream console = session.getConsole();
		Bundle bundle=SFOsgiUtil.findBundle(this.bundleContext, this.bundleParam);

		// Each invalid argument ends the command with a console message, and nothing is recorded
		// or changed; the bundle is checked before the level.
		if (bundle==null){
	        console.println("Bundle "+this.bundleParam+" is invalid");
	        return null;
		}

        SFLogLevel sfLevel=SFLogLevel.parseString(this.logLevel);
        if (sfLevel==null){
            console.println("Invalid Log Level "+this.logLevel);
            return null;
        }
        
		// Written only after both checks pass; for arguments 42 and debug the entry reads
		// "Changing bundle level for 42 (setting to debug)", using the raw level text.
		this.mgmt.getDump().toSysFile("Changing bundle level for "+this.bundleParam+" (setting to "+this.logLevel+")");
        
		SFLogManager.setBundleLevel(sfLevel, bundle, console);
		return null;
	}
    
    
   
    	
    

}
