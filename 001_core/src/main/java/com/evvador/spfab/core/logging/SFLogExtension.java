/*
 * Receiver for copied log entries: class name, level, message, optional Throwable and a thread
 * label.
 */
package com.evvador.spfab.core.logging;

public interface SFLogExtension {
	String getName();
	
	void log(String loggedClassName, SFLogLevel level, String message, Throwable t, String threadName);
	
}
