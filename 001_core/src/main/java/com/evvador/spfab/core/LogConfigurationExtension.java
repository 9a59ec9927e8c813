/*
 * Applies the "log" configuration to the logging system. Each update sets the log level through
 * SFLogManager, using the bundle context from the env given at construction, then sets the log
 * cache retention. It then collects appender size limits and override entries into one map and,
 * only when that map is non-empty, merges it into the current org.ops4j.pax.logging properties and
 * writes them back. Keys absent from an update leave the matching settings as they are.
 */
package com.evvador.spfab.core;

import com.evvador.spfab.core.exceptions.SFRuntimeException;
import com.evvador.spfab.core.logging.LogExtensions;
import com.evvador.spfab.core.osgi.SFOsgiEnv;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationExtension;
import com.evvador.spfab.core.utils.SFConfUtils;
import com.evvador.spfab.core.utils.SFLogManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LogConfigurationExtension implements SFConfigurationExtension {

	private static final String PROP_LEVEL = "level";

	private static final String PROP_CACHE_RETENTION_SECS = "cacheRetentionSecs";

	private static final String PROP_MAX_FILE_SIZE = "maxFileSize";
	
	private static final String PROP_MAX_BACKUP_INDEX = "maxBackupIndex";
	
	private static final String PROP_OVERRIDE = "override.";

	private final SFOsgiEnv env;

	public LogConfigurationExtension( SFOsgiEnv env ) {
	
		super();
		this.env = env;
	}

	@Override
	public String[] getMandatory() {

		// cacheRetentionSecs is the only required key.
		return new String[] { PROP_CACHE_RETENTION_SECS };
	}

	@Override
	public String getPid() {

		return "log";
	}

	@Override
	public void updated( Map<String, String> properties ) {

		final String level = properties.get( PROP_LEVEL );

		if ( level != null ) {
			SFLogManager.setLevel( level, env.getBundleContext() );
		}


		final String logCacheSeconds = properties.get( PROP_CACHE_RETENTION_SECS );

		if ( logCacheSeconds != null ) {
			try {
				// Seconds become milliseconds, for example "30" gives 30000.
				LogExtensions.setCacheMillis( Integer.parseInt( logCacheSeconds ) * 1000 );
			} catch ( final NumberFormatException e ) {
	
				// A non-numeric value stops the update here, before the file-size, backup and
				// override settings are applied.
				throw new SFRuntimeException( "Invalid log cache time \"" + logCacheSeconds + "\"" );
			}
		}
		
		//Global log
		Map<String, String> logProps = new HashMap<String, String>();

		final String logMaxFileSize = properties.get( PROP_MAX_FILE_SIZE );
		
		if ( logMaxFileSize != null ) {
			// The same limit goes to both the out and the sprmi appender.
			logProps.put( "log4j.appender.out.maxFileSize", logMaxFileSize );
			logProps.put( "log4j.appender.sprmi.maxFileSize", logMaxFileSize );
		}
		
		
		final String logMaxBackupIndex = properties.get( PROP_MAX_BACKUP_INDEX );
		
		if ( logMaxBackupIndex != null ) {
			logProps.put( "log4j.appender.out.maxBackupIndex", logMaxBackupIndex );
			logProps.put( "log4j.appender.sprmi.maxBackupIndex", logMaxBackupIndex );
		}
		
		
	
		final Map<String, String> traceOverrideProps  = SFConfUtils.getPrefixedProperties( properties, PROP_OVERRIDE );
		
		
		// Overrides are added last, so one with the same key as a size or backup entry wins.
		for ( final Map.Entry<String, String> entry : traceOverrideProps.entrySet() ) {
			logProps.put( entry.getKey(), entry.getValue() );
		}
		
		
		if (!logProps.isEmpty()) {
		
			final Properties props = SFConfUtils.getCurrentProperties( "org.ops4j.pax.logging" );
			// Merged into the current set, so keys not named here keep their values.
			props.putAll( logProps );
			
			SFConfUtils.setProperties( "org.ops4j.pax.logging", props );
		}
		
	}

}
