/*
 * Base for the sfmgmt shell commands, giving each subclass the SFManagement service it was
 * constructed with in the package-visible mgmt field.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.services.management.SFManagement;

import org.apache.karaf.shell.console.OsgiCommandSupport;

/**
 * abstract class for Management command extensions
 * 
 */
abstract class AbstractMgmt extends OsgiCommandSupport {
	
	final SFManagement mgmt;
	
	public AbstractMgmt(final SFManagement mgmt) {
		this.mgmt=mgmt;
	}

}
