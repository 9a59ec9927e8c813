/*
 * Boots the core bundle at class initialization: a static initializer runs once, records a timing
 * entry, logs instance, process, version and jar details, starts the startup watchdog thread and
 * loads bundles.properties from the classpath. Callers later read those values through
 * getBundlesProperty. The OSGi start and stop hooks have empty bodies, so all of this work happens
 * when the class is first initialized.
 */
package com.evvador.spfab.core;

import com.evvador.spfab.core.exceptions.SFRuntimeException;
import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.osgi.SFAbstractActivator;
import com.evvador.spfab.core.osgi.SFOsgiEnv;
import com.evvador.spfab.system.SFSystem;
import com.evvador.spfab.system.SFTimingUtils;
import com.evvador.spfab.system.SFVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public final class CoreActivator extends SFAbstractActivator {

	public static final String PID = "core";

	private static final SFLog LOG = SFLogFactory.getLog( CoreActivator.class );

	private static final Properties bundlesProperties;
	
	static {
		
		//Initial timer event
		SFTimingUtils.addEntry( "CoreActivator" );
		LOG.info( "Starting SPFAB OSGi framework. Instance id='{}' process id='{}'.", SFSystem.INSTANCE_ID,
				SFSystem.RUNTIME_PROCESS_ID );

		LOG.info( SFVersion.getBasicinfo() );
		LOG.info( SFVersion.getJarsInfo() );
		
		if ( SFSystem.isCleanRun() ) {
			LOG.notify( "SPFAB Starting with rebuilt cache" );
		}

		// The watchdog starts before the properties load, so its timeout counts from this point,
		// and it keeps running even if the load below throws.
		new StartupControllerThread().start();
		
		bundlesProperties = loadBundlesProperties();
	}
	
	/**
	 * Returns null for a key absent from bundles.properties.
	 */
	public static String getBundlesProperty(String propertyName){
		return bundlesProperties.getProperty(propertyName);
	}
	
	private static Properties loadBundlesProperties(){
		InputStream is = CoreConfigurationExtension.class.getResourceAsStream("/com/evvador/spfab/core/bundles.properties");
		Properties properties = new Properties();
		try {
			properties.load(is);
		} catch (IOException e) {
			// This runs inside the static initializer, so a read failure makes initialization of
			// the class fail.
			throw new SFRuntimeException(e);
		} finally {
			IOUtils.closeQuietly(is);
		}
		return properties;
	}
	
	@Override
	protected void start(SFOsgiEnv env) {
	}
	
	
	@Override
	protected void stop(SFOsgiEnv env) {
		
	}

	
}
