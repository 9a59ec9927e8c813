package com.evvador.spfab.core.starter;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;

/*
 *	Log update detection utility class
 *   	Detects log backend update
 */
class LogUpdateDetector {
	private static final SFLog LOG = SFLogFactory.getLog(LogUpdateDetector.class);

	/**
	 * Returns true once error logging is no longer enabled for this logger.
	 */
	public static boolean updateDetected() {
		return !LOG.isErrorEnabled();
	}
}
