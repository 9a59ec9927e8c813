/*
 * Implements the sflog:listPackages command: it looks up a bundle by id or symbolic name via
 * SFOsgiUtil.findBundle and prints each package name SFOsgiUtil.listPackages returns, one per
 * line.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.utils.SFOsgiUtil;

import java.io.PrintStream;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;
import org.osgi.framework.Bundle;

/**
 * Lists packages included in bundle
 * 
 */
@Command(scope = "sflog", name = "listPackages", description = "Lists the packages included in a Bundle.")
public class LogListPackages extends OsgiCommandSupport{

    @Argument(name = "bundle", required = true, description = "Bundle ID or Symbolic Name")
    String bundleParam;
    
	protected Object doExecute() throws Exception {
		PrintStream console=session.getConsole();
		Bundle bundle=SFOsgiUtil.findBundle(this.bundleContext, this.bundleParam);
		// An unmatched bundle argument is reported on the console rather than thrown, and the
		// command ends with nothing listed.
		if (bundle==null){
	        console.println("Bundle "+this.bundleParam+" is invalid");
	        return null;
		}
		for (String packg: SFOsgiUtil.listPackages(bundle)){
			console.println(packg);
		}
        
		return null;
	}

	
	
	

}
