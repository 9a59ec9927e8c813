/*
 * Base for registry shell commands, keeping the SFRegistry given at construction in the
 * package-visible reg field.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.services.registry.SFRegistry;

import org.apache.karaf.shell.console.OsgiCommandSupport;

/**
 * abstract class for Registry commands
 * 
 */
abstract class AbstractReg extends OsgiCommandSupport {
	
	final SFRegistry reg;
	
	public AbstractReg(final SFRegistry reg) {
		this.reg=reg;
	}
	
	

}
