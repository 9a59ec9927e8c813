/*
 * Single-method contract for announcing a configuration update of the given PIDs.
 */
package com.evvador.spfab.core.configuration;

public interface SFConfigAdmin {
	
	void notifyConfigUpdate(boolean local, String... pids) throws SFConfigException ;

}
