/*
 * Logging contract with one pair of methods per level, one with and one without a Throwable, where
 * the message is a template whose {} markers take the params in order. NOTIFY has its own methods
 * and its own enabled check.
 */
package com.evvador.spfab.core.logging;

/**
 * SPFAB logger interface
 * 
 * NOTIFY is logged as INFO.
 *
 */
public interface SFLog {
	void debug(String message, Object... params);
	void debug(Throwable t, String message, Object... params);
	void error(String message, Object... params);
	void error(Throwable t, String message, Object... params);
	void info(String message, Object... params);
	void info(Throwable t, String message, Object... params);
	boolean isDebugEnabled();
	boolean isErrorEnabled();
	boolean isInfoEnabled();
	boolean isNotifyEnabled();
	boolean isTraceEnabled();
	boolean isWarnEnabled();
	void notify(String message, Object... params);
	void notify(Throwable t, String message, Object... params);
	void trace(String message, Object... params);
	void trace(Throwable t, String message, Object... params);
	void warn(String message, Object... params);
	void warn(Throwable t, String message, Object... params);
}
