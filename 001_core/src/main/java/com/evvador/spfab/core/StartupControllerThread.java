/*
 * Watches framework startup. The thread waits on the shared readyLatch for a timeout derived from
 * a retry count. If the latch has not reached zero by then, it logs a warning with a full thread
 * dump and the OSGi status. This class only waits on the latch and never counts it down. When the
 * latch opens in time, the thread ends without output.
 */
package com.evvador.spfab.core;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.temp.spxp.utils.ThreadDump;
import com.evvador.spfab.core.utils.SFFrameworkUtils;
import com.evvador.spfab.system.SFStringUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StartupControllerThread extends Thread {

	/**
	 * Starts at one, so a single countDown releases the waiting thread.
	 */
	public static CountDownLatch readyLatch = new CountDownLatch( 1 );
	
	private static final SFLog LOG = SFLogFactory.getLog( StartupControllerThread.class );

	/**
	 * Environment variable holding the maximum number of retries
	 */
	private static final String SPFABMAXRETRY_PROPERTY = "SPFABMAXRETRY";

	private static final int DEFAULT_SPFABMAXRETRY = 30;

	
	private static final int DEFAULT_RETRY_INTERVAL_SECONDS = 5;

	
	
	public StartupControllerThread() {

		super( new Runnable() {

			@Override
			public void run() {

				int maxRetries = DEFAULT_SPFABMAXRETRY;
				try {
					// An unset variable gives null, which parseInt rejects with
					// NumberFormatException, so the default of 30 stays. Zero and negative values
					// are ignored too.
					final int envRetries = Integer.parseInt( System.getenv( SPFABMAXRETRY_PROPERTY ) );
					if ( envRetries > 0 ) {
						maxRetries = envRetries;
					}
				}
				catch ( NumberFormatException ignore ) {
				}

				// With the default 30 retries: 5 * 30 = 150, and subtracting 150 * 20 / 100 = 30
				// gives 120 seconds.
				int readyTimeoutSeconds = Math.max( DEFAULT_RETRY_INTERVAL_SECONDS * maxRetries, 0 );
				// Wait 20% less than the full retry time
				readyTimeoutSeconds = readyTimeoutSeconds - ( ( readyTimeoutSeconds * 20 ) / 100 );


				LOG.info( "Expected readyTimeout: {} seconds", readyTimeoutSeconds );


				boolean ok = false;

				try {
					ok = readyLatch.await( readyTimeoutSeconds, TimeUnit.SECONDS );
				}
				catch ( InterruptedException e ) {
					// No exception is expected (other than the timeout expired
					// returning false):
					Thread.currentThread().interrupt();
				}

				// An interrupt also leaves ok false, so it is reported the same way as a timeout.
				if ( !ok ) {
					// Timeout happened:
					LOG.warn( "SPFAB not ready in {} seconds", readyTimeoutSeconds );
					LOG.warn( "Thread Dump:" + SFStringUtils.NL + "{}", threadDump() );

					String osgiStatus = null;

					try {
						// getClass() here is the class of the anonymous Runnable.
						osgiStatus = SFFrameworkUtils
								.osgiStatus( getClass() );

					} catch (Exception e ) {
						LOG.warn( e, "Failed to retrieve OSGi status" );
					}

					LOG.warn( "OSGi Status:" + SFStringUtils.NL + "{}", osgiStatus );
				}
			}


			private String threadDump() {

				StringWriter writer = new StringWriter();

				try {

					new ThreadDump( writer ).dumpAllMXBean();
				} catch ( IOException e ) {
					LOG.info( e, "Thread Dump generation failed" );
				}

				return writer.toString();
			}


		}, "StartupControllerThread" );


	}

}
