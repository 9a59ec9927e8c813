/*
 * Implements the sfadmin:shutdown shell command, which asks SFSystem to schedule a shutdown and
 * returns null so the shell prints no result.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.services.registry.SFRegistry;
import com.evvador.spfab.system.SFSystem;

import org.apache.felix.gogo.commands.Command;

@Command(scope = "sfadmin", name = "shutdown", description = "Spfab shutdown")
public class AdminShutdown extends AbstractReg {

	public AdminShutdown(SFRegistry reg) {
		super(reg);
	}

	protected Object doExecute() throws Exception {
		SFSystem.scheduleShutdown();
		return null;
	}
}
