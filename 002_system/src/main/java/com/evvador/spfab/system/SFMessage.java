/*
 * Pairs a message code with its text for callers to report.
 */
package com.evvador.spfab.system;

public interface SFMessage {
	String getCode();

	String getMessage();
}
