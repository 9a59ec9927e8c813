/*
 * Singleton that holds the auxiliary log extensions and, for a limited time after class load,
 * caches every log entry so that extensions bound late can replay them. updateCache is fed from
 * the logging executor; bindLogExtension replays the cache on a new thread under the same lock, so
 * caching waits while a replay runs. Once the window passes, the cache is emptied and caching
 * stops for good.
 */
package com.evvador.spfab.core.logging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class LogExtensions {
	
	private static class LogEntry {
		SFLogLevel level;
		String message;
		String name;
		Throwable t;
	}

	private static final long CACHE_INIT_TIME = System.currentTimeMillis();
	/**
	 * Default window is 300000 ms, that is five minutes, measured from CACHE_INIT_TIME.
	 */
	private static final AtomicReference<Integer> cacheMillis = new AtomicReference<>(300000);
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss,SSS");
	private static LogExtensions instance = new LogExtensions();
	private static final SFLog LOG = SFLogFactory.getLog(LogExtensions.class);

	public static LogExtensions getInstance() {
		return instance;
	}

	public static void setCacheMillis(Integer millis) {
		if(millis<0)
			throw new IllegalArgumentException("millis must be >= 0");
		cacheMillis.set(millis);
	}

	private final ArrayList<LogEntry> cache = new ArrayList<LogEntry>();
	private volatile boolean cachingPhase = true;
	private volatile List<SFLogExtension> loggers;

	private LogExtensions() {
	}

	public void bindLogExtension(final SFLogExtension logger) {
		// Binding only replays the cache; it does not add the extension to the loggers list, which
		// is set separately through setLoggers.
		if(cachingPhase) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (cache) {
						for (Iterator<LogEntry> iterator = cache.iterator(); iterator.hasNext();) {
							LogEntry item = iterator.next();
							try {
								logger.log(item.name, item.level, item.message, item.t, "log-cache");
							} catch (Exception e) {
								LOG.error(e, "Unable to flush log cache to SFLogExtension");
								// Stop flushing at the first failure
								return;
							}
						}
					}
				}
			}).start();
		}
	}

	public List<SFLogExtension> getLoggers() {
		return loggers;
	}
	
	public void setLoggers(List<SFLogExtension> loggers) {
		this.loggers = loggers;
	}
	
	void updateCache(String name, SFLogLevel level, String message, Throwable t) {
		if(cachingPhase) {
			synchronized(cache) {
				// The first entry that arrives after the window clears the cache instead of being
				// stored.
				if((System.currentTimeMillis()-CACHE_INIT_TIME) < cacheMillis.get()) {
					message = "[" + dateFormatter.format(new Date()) + "] " + message;
					LogEntry item = new LogEntry();
					item.name = name;
					item.level = level;
					item.message = message;
					item.t = t;
					cache.add(item);
				} else {
					cache.clear();
					cachingPhase = false;
				}
			}
		}
	}
	
}
