/*
 * Applies the "core" configuration to the embedded Pax Web server: when an update carries
 * httpListeningAddresses, it reads the current org.ops4j.pax.web properties, replaces the
 * listening-addresses entry and writes the whole set back.
 */
package com.evvador.spfab.core;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationExtension;
import com.evvador.spfab.core.utils.SFConfUtils;

import java.util.Map;
import java.util.Properties;

public class CoreConfigurationExtension implements SFConfigurationExtension {

	private static final SFLog LOG = SFLogFactory.getLog( CoreConfigurationExtension.class );
	
	private static final String PROP_HTTP_LISTENING_ADDRESSES = "httpListeningAddresses";

	@Override
	public String[] getMandatory() {

		// No key is required, so an update may omit every property.
		return new String[] { };
	}

	@Override
	public String getPid() {

		return CoreActivator.PID;
	}

	@Override
	public void updated( Map<String, String> properties ) {
		
		String httpListeningAddresses = properties.get( PROP_HTTP_LISTENING_ADDRESSES );
		
		// Without the key, the Pax Web configuration is left untouched.
		if( httpListeningAddresses != null ) {
			Properties paxWebProps  = SFConfUtils.getCurrentProperties( "org.ops4j.pax.web" );
			paxWebProps.put( "org.ops4j.pax.web.listening.addresses", httpListeningAddresses );
			SFConfUtils.setProperties( "org.ops4j.pax.web", paxWebProps );
			
			
		}
		
	}

}
