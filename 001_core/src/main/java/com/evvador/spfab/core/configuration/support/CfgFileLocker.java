package com.evvador.spfab.core.configuration.support;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * <p>
 *  Supports locking configuration files for isolated updates of their content. The locking mechanism created supports isolation among threads
 *  of the same process and among different processes.<br>
 *  See {@link FileLock} for more details.
 *  </p>
 * 
 *
 */
class CfgFileLocker {

	// this map holds the intra-JVM locks of all the CfgFile being locked
	// it is shared within every instance of CfgFileLocker.
	private static Map<String, Semaphore> intraJvmLockMap = new HashMap<String, Semaphore> ();
	
	static SFLog log = SFLogFactory.getLog (CfgFileLocker.class);
		
	@SuppressWarnings("unused")
	static final String RCSID = "$Id: CfgFileLocker.java 2642 2009-06-23 10:12:59Z devuser1 $";

	// it manages the locks requested from other JVMs
	private FileLock externalJvmLock = null;
    
    private File fileToLock = null;
	
    // it manages the locks requested from threads within this JVM
    private Semaphore intraJvmLock = null;
    
    
    private RandomAccessFile randomAccessFile = null;

	 

	/**
	 * @param cfgFile The name of the configuration file which this instance of locker will be associated with.
	 * @param tmpDir A temporary directory to hold the lock files.
	 * @throws IOException
	 */
	public CfgFileLocker (String cfgFile, String tmpDir) throws IOException 
	{
		
		fileToLock = new File (new File(tmpDir), new File (cfgFile).getName() + ".lock");
		fileToLock.createNewFile();
		
		intraJvmLock = intraJvmLockMap.get(fileToLock.getName());
		if (intraJvmLock == null) 
		{
			synchronized (intraJvmLockMap) 
			{
				intraJvmLock = intraJvmLockMap.get(fileToLock.getName());
				if (intraJvmLock == null) 
				{
					intraJvmLock = new Semaphore (1);
					intraJvmLockMap.put(fileToLock.getName(), intraJvmLock);
				}
			}
		}
		
	}
	
	
	public boolean isHoldingLock ()
	{
		return (randomAccessFile != null);
	}
	
	/**
	 * <p>
	 * 
	 * invocations to this method should always be protected in a "try - finally" block like the following:
	 * 
	 * <pre>
     * 		cfgFileLocker.lock();
	 * 		try 
	 * 		{
	 * 			....
	 *      // code that needs the protection
	 *      ....
	 * 		}
	 *      finally 
	 *      {
	 *      	if (cfgFileLocker != null) 
	 *      	{
	 *      		cfgFileLocker.release();
	 *      	}
	 *      }
	 * </pre>
	 * 
	 * </p>
	 * @throws IOException when recoverable errors occur.		
	 */
	public void lock () throws IOException 
	{
		final String me = "CfgFileLocker.lock: ";
		if (log.isTraceEnabled())
		{
			log.trace("Entering " + me);
		}
		try 
		{
			if (isHoldingLock()) 
			{
				throw new IOException ("Invalid state. Lock has already been acquired");
			}

			if (log.isDebugEnabled()) 
			{
				log.debug(me + "Acquiring intra jvm lock for file '" + fileToLock.getAbsolutePath() + "' ...");
			}
			
			intraJvmLock.acquire();

			if (log.isDebugEnabled()) 
			{
				log.debug(me + "Done. Acquiring extra jvm lock for file '" + fileToLock.getAbsolutePath() + "' ...");
			}
			
			randomAccessFile = new RandomAccessFile(fileToLock, "rw");
			
			externalJvmLock = randomAccessFile.getChannel().lock();

			if (log.isDebugEnabled()) 
			{
				log.debug(me + "Done. Acquired lock for file '" + fileToLock.getAbsolutePath() + "'");
			}
		} 
		catch (InterruptedException e) 
		{
			log.error(me, e);
			// not acquired: release() must not give the permit back
			intraJvmLock = null;
			Thread.currentThread().interrupt();
			throw new IOException ("Error trying to acquire lock on file '" + fileToLock.getAbsolutePath() + "'");
		} 
		finally 
		{
			if (log.isTraceEnabled()) 
			{
				log.trace("Exiting " + me);	
			}
		}
		return; 
	}
	
	/**
	 * <p>
	 *  Releases all of the locks held by this instance.
	 *  It also performs some cleanup operations.
	 * @throws IOException when recoverable errors occur.
	 */
	public void release () throws IOException
	{
		final String me = "CfgFileLocker.releaseInterProcessLock: ";
		if (log.isTraceEnabled()) 
		{
			log.trace("Entering " + me);
		}
		IOException releasingEx = null;
		try 
		{
			if (intraJvmLock != null) 
			{
				intraJvmLock.release();
				intraJvmLock = null;
			}
			
			if (externalJvmLock != null)
			{
				try {
					externalJvmLock.release();
				} 
				catch (IOException e)
				{
					releasingEx = e;
					log.error("Error releasing lock on file '" + fileToLock.getAbsolutePath() + "'", e);		
				}
				finally 
				{
					externalJvmLock = null;
				}
			}
			

			if (randomAccessFile != null)
			{				
				try
				{
					randomAccessFile.close();
				}
				catch (IOException e)
				{
					releasingEx = e;
					log.error("Error closing lock file '" + fileToLock.getAbsolutePath() + "'", e);		
				}
				finally 
				{
					randomAccessFile = null;
				}

			}			
			
			if (releasingEx != null) 
			{
				throw releasingEx;
			}
		} 
		finally 
		{
			fileToLock = null;
			if (log.isTraceEnabled()) 
			{
				log.trace("Exiting " + me);
			}
		}
	}
}
