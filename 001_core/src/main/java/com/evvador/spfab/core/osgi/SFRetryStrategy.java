/*
 * Drives a retry loop: callers call shouldRetry before each attempt, then exactly one of
 * signalSuccess or signalFailure, and signalFailure sleeps between attempts. Retries stop after a
 * success, after maxAttempts failures, or once the maxTime window has passed; the first
 * shouldRetry call opens that window. The defaults are 10 attempts, 500 ms apart, within 5000 ms.
 */
package com.evvador.spfab.core.osgi;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.logging.SFLogMessageComposer;

import java.util.concurrent.TimeUnit;

public final class SFRetryStrategy {

	private static class OperationNameComposer {

		private final String operationName;
		private final Object[] params;
		String message;

		OperationNameComposer(String operationName, Object[] params) {
			this.operationName = operationName;
			this.params = params;
		}

		Object getMessage() {
			// Composed lazily, only when first needed for logging
			if(message == null){
				message = new SFLogMessageComposer().compose(operationName, params);
			}
			return message;
		}
	}

	private static final SFLog LOG = SFLogFactory.getLog(SFRetryStrategy.class);

	/**
	 * Rejects only negative values; zero passes.
	 */
	private static void checkPositive(long l, String name) {
		if (l < 0) {
			throw new IllegalArgumentException(name + " must be positive");
		}
	}

	private int currAttempt = 1;
	private long interval = 500;
	private int lastAttempt = 0;
	private int maxAttempts = 10;
	private long maxTime = 5000;
	private final OperationNameComposer operationNameComposer;
	private long timeout = -1;
	private boolean wasSuccessful = false;

	public SFRetryStrategy() {
		this("Untitled operation");
	}

	public SFRetryStrategy(String operationName, Object... params) {
		operationNameComposer = new OperationNameComposer(operationName, params);
	}

	public SFRetryStrategy setInterval(long interval) {
		checkPositive(interval, "Interval");
		this.interval = interval;
		return this;
	}

	public SFRetryStrategy setMaxAttempts(int maxAttempts) {
		checkPositive(maxAttempts, "Max attempts");
		this.maxAttempts = maxAttempts;
		return this;
	}

	public SFRetryStrategy setMaxTime(long maxTime) {
		checkPositive(maxTime, "Max time");
		this.maxTime = maxTime;
		return this;
	}

	public boolean shouldRetry() {
		// lastAttempt counts shouldRetry calls and currAttempt counts signals plus one, so two
		// shouldRetry calls with no signal between them throw.
		if(lastAttempt != (currAttempt - 1)) {
			throw new IllegalStateException("Errors in counting attempts.");
		}
		lastAttempt++;
		boolean shouldRetry = true;
		if (timeout == -1) {
			// First call: start the time window
			timeout = System.currentTimeMillis() + maxTime;
		} else {
			// The first call returns true whatever the limits, so setMaxAttempts(0) still allows
			// one attempt. With the defaults, after ten failures currAttempt is 11, and 11 <= 10
			// fails.
			shouldRetry = !wasSuccessful && (System.currentTimeMillis() <= timeout) && currAttempt <= maxAttempts;

		}
		if (shouldRetry && LOG.isTraceEnabled()) {
			LOG.trace("{}. Trying for the {} time.", operationNameComposer.getMessage(), currAttempt);
		}
		return shouldRetry;
	}

	public void signalFailure() {
		// The last allowed failure does not sleep: with maxAttempts 10, the tenth failure has
		// currAttempt 10, so it skips the wait and logs an error.
		if (currAttempt < maxAttempts) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("{}. Retrying in {} seconds.", operationNameComposer.getMessage(), getTimeToWait());
			}
			try {
				TimeUnit.MILLISECONDS.sleep(getTimeToWait());
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		} else if (LOG.isErrorEnabled()) {
			LOG.error("{}. Giving up after {} errors.", operationNameComposer.getMessage(), maxAttempts);
		}
		currAttempt++;
	}

	public void signalFailure(Exception e) {
		if (currAttempt < maxAttempts) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(e, "{}. Retrying in {} seconds.", operationNameComposer.getMessage(), getTimeToWait());
			}

			try {
				TimeUnit.MILLISECONDS.sleep(getTimeToWait());
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		} else if (LOG.isErrorEnabled()) {
			LOG.error(e, "{}. Giving up after {} errors.", operationNameComposer.getMessage(), maxAttempts);
		}
		currAttempt++;
	}

	public void signalSuccess() {
		LOG.info("{}. Successfully executed after {} attempts.", operationNameComposer.getMessage(), currAttempt);
		// Incremented so the next shouldRetry passes the counting check and then returns false
		// because wasSuccessful is set.
		currAttempt++;
		wasSuccessful = true;
	}

	public boolean wasSuccessful() {
		return wasSuccessful;
	}

	/**
	 * Throws if no shouldRetry has opened the window yet. Otherwise returns the interval capped by
	 * the time left; for example, a 500 ms interval with 300 ms left gives 300.
	 */
	private long getTimeToWait() {
		if (timeout == -1) {
			throw new IllegalStateException();
		}
		long remainingTime = Math.max(0, timeout - System.currentTimeMillis());
		return Math.min(remainingTime, interval);
	}
}
