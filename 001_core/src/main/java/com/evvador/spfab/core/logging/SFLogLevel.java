/*
 * Log levels ranked by number, with NOTIFY sharing the rank of INFO; parseString maps text to a
 * level and isEnabled compares ranks.
 */
package com.evvador.spfab.core.logging;

/**
 * Log levels
 * 
 */
public enum SFLogLevel {

	 DEBUG  ( 4),
	 ERROR  ( 1),
	 INFO   ( 3),
	 NOTIFY ( 3),
	 OFF    ( 0),
	 TRACE  ( 5),
	 WARN   ( 2);

	
	private static final SFLog LOG = SFLogFactory.getLog(SFLogLevel.class);
	
	/**
	 * Matching ignores case; ALL, YES and NO are remapped, and any other unknown text returns
	 * null. A null level throws NullPointerException from toUpperCase.
	 */
	public static SFLogLevel parseString(String level) {
		// Try on the usual logging level values
		try {
			return Enum.valueOf(SFLogLevel.class, level.toUpperCase());
		} catch (IllegalArgumentException e) {
			// Fall through
		}
		
		// Remap some alternative values, logging the remapping
		String message = "Remapping log level '{}' to '{}'";
		if(level.equalsIgnoreCase("ALL")) {
			LOG.info(message, level, TRACE);
			return TRACE;
		} else if(level.equalsIgnoreCase("YES")) {
			LOG.info(message, level, INFO);
			return INFO;
		} else if(level.equalsIgnoreCase("NO")) {
			LOG.info(message, level, WARN);
			return WARN;
		} 
		
		// Fallback
		return null;
	}

	private final int level;
	
	SFLogLevel(int level) {
		this.level = level;
	}
	
	/**
	 * Example: WARN (2) is enabled under INFO (3), while DEBUG (4) is not.
	 */
	public boolean isEnabled(SFLogLevel currentLevel) {
		return level<=currentLevel.level;
	}

}
