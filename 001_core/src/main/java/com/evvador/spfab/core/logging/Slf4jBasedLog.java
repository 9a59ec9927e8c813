/*
 * Implements SFLog on top of an slf4j Logger named after the owning class. Each level method
 * checks whether slf4j has the level enabled, composes the message once, writes it to slf4j on the
 * caller's thread and then queues the same text for the auxiliary loggers and the startup cache
 * held by LogExtensions. A disabled level skips composition, so neither slf4j nor the auxiliary
 * loggers see the entry. NOTIFY goes to slf4j at INFO but reaches auxiliary loggers tagged as
 * NOTIFY.
 */
package com.evvador.spfab.core.logging;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SFLog} implementation using Slf4j
 *
 */
final class Slf4jBasedLog implements SFLog {
	
	/**
	 * One composer serves every instance, since it keeps no state between calls.
	 */
	private static final SFLogMessageComposer composer = new SFLogMessageComposer();
	/**
	 * Shared by all instances: a single thread delivers to auxiliary loggers in submission order,
	 * so the slf4j call never waits on them. The thread is a daemon, so it never keeps the JVM alive.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "spfab.log");
			thread.setDaemon(true);
			return thread;
		}
	});
	
	/**
	 * Class whose name is reported to the auxiliary loggers and the cache.
	 */
	private final Class<?> clazz;
	private final Logger defaultLogger;
	
	Slf4jBasedLog(Class<?> clazz) {
		this.clazz = clazz;
		this.defaultLogger = LoggerFactory.getLogger(clazz);
	}

	@Override
	public void debug(String message, Object... params) {
		if(isDebugEnabled()) {
			// The composed text is shared by slf4j and the auxiliary loggers, so both show the
			// same substituted message.
			String logMessage = composer.compose(message, params);
			defaultLogger.debug(logMessage);
			notifyAuxLoggers(clazz, SFLogLevel.DEBUG, logMessage, null);
		}
	}


	@Override
	public void debug(Throwable t, String message, Object... params) {
		if(isDebugEnabled()) {
			String logMessage = composer.compose(message, params);
			defaultLogger.debug(logMessage, t);
			notifyAuxLoggers(clazz, SFLogLevel.DEBUG, logMessage, t);
		}
	}


	@Override
	public void error(String message, Object... params) {
		if(isErrorEnabled()) {
			String logMessage = composer.compose(message, params);
			defaultLogger.error(logMessage);
			notifyAuxLoggers(clazz, SFLogLevel.ERROR, logMessage, null);
		}
	}


	@Override
	public void error(Throwable t, String message, Object... params) {
		if(isErrorEnabled()) {
			String logMessage = composer.compose(message, params);
			defaultLogger.error(logMessage, t);
			notifyAuxLoggers(clazz, SFLogLevel.ERROR, logMessage, t);
		}
	}

	@Override
	public void info(String message, Object... params) {
		if(isInfoEnabled()) {
			String logMessage = composer.compose(message, params);
			defaultLogger.info(logMessage);
			notifyAuxLoggers(clazz, SFLogLevel.INFO, logMessage, null);
		}
	}


	@Override
	public void info(Throwable t, String message, Object... params) {
		if(isInfoEnabled()) {
			String logMessage = composer.compose(message, params);
			defaultLogger.info(logMessage, t);
			notifyAuxLoggers(clazz, SFLogLevel.INFO, logMessage, t);
		}
	}


	@Override
	public boolean isDebugEnabled() {
		return defaultLogger.isDebugEnabled();
	}


	@Override
	public boolean isErrorEnabled() {
		return defaultLogger.isErrorEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		return defaultLogger.isInfoEnabled();
	}

	/**
	 * NOTIFY has no slf4j level of its own, so it follows the INFO setting.
	 */
	@Override
	public boolean isNotifyEnabled() {
		return defaultLogger.isInfoEnabled();
	}

	@Override
	public boolean isTraceEnabled() {
		return defaultLogger.isTraceEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		return defaultLogger.isWarnEnabled();
	}


	@Override
	public void notify(String message, Object... params) {
		// Checked against INFO, the same as isNotifyEnabled, because the entry is written with
		// info.
		if(isInfoEnabled()) {
			String logMessage = composer.compose(message, params);
			defaultLogger.info(logMessage);
			notifyAuxLoggers(clazz, SFLogLevel.NOTIFY, logMessage, null);
		}
	}


	@Override
	public void notify(Throwable t, String message, Object... params) {
		if(isInfoEnabled()) {
			String logMessage = composer.compose(message, params);
			defaultLogger.info(logMessage, t);
			notifyAuxLoggers(clazz, SFLogLevel.NOTIFY, logMessage, t);
		}
	}


	@Override
	public void trace(String message, Object... params) {
		if(isTraceEnabled()) {
			String logMessage = composer.compose(message, params);
			defaultLogger.trace(logMessage);
			notifyAuxLoggers(clazz, SFLogLevel.TRACE, logMessage, null);
		}
	}


	@Override
	public void trace(Throwable t, String message, Object... params) {
		if(isTraceEnabled()) {
			String logMessage = composer.compose(message, params);
			defaultLogger.trace(logMessage, t);
			notifyAuxLoggers(clazz, SFLogLevel.TRACE, logMessage, t);
		}
	}


	@Override
	public void warn(String message, Object... params) {
		if(isWarnEnabled()) {
			String logMessage = composer.compose(message, params);
			defaultLogger.warn(logMessage);
			notifyAuxLoggers(clazz, SFLogLevel.WARN, logMessage, null);
		}
	}


	@Override
	public void warn(Throwable t, String message, Object... params) {
		if(isWarnEnabled()) {
			String logMessage = composer.compose(message, params);
			defaultLogger.warn(logMessage, t);
			notifyAuxLoggers(clazz, SFLogLevel.WARN, logMessage, t);
		}
	}
	
	private void notifyAuxLoggers(final Class<?> klazz, final SFLogLevel level, final String message, final Throwable t) {
		// Read here, on the caller's thread, because the task below runs on the spfab.log thread
		// and would otherwise report that thread's name.
		final String threadName = Thread.currentThread().getName();
		// Auxiliary loggers are notified asynchronously on a single-thread executor
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String className = klazz.getName();
				// Every entry reaches the cache first, whether or not any auxiliary loggers are
				// set, in the order the entries were queued.
				LogExtensions.getInstance().updateCache(className, level, message, t);
				// The volatile list is read once per entry, so a replacement through setLoggers
				// takes effect from the next queued entry.
				List<SFLogExtension> auxLoggers = LogExtensions.getInstance().getLoggers();
				if(auxLoggers!=null) {
					// The outer catch covers anything thrown while iterating the list itself,
					// including Errors, so no throwable escapes the task.
					try {
						for (SFLogExtension auxLogger : auxLoggers) {
							// Each logger gets its own try, so one failing extension does not keep
							// the rest from receiving the entry.
							try {
								auxLogger.log(className, level, message, t, threadName);
							} catch (Exception e) {
								// Failures go straight to slf4j rather than through
								// notifyAuxLoggers, so they are not fed back to the auxiliary
								// loggers.
								defaultLogger.error("Failed logging on auxiliary log: " + auxLogger.getName(), e);
							}
						}
					} catch (Throwable e) {
						defaultLogger.error("Failed logging on auxiliary logs", e);
					}
				}
			}
		});
	}

	
}
