/*
 * Exposes read-only registry properties in the "core" context: the SPFAB_-prefixed properties
 * found by SFPropertiesRetriever plus HTTP_PORT. The map is rebuilt on every lookup and every key
 * listing, so the results follow the current values.
 */
package com.evvador.spfab.core;

import com.evvador.spfab.core.services.registry.SFPropertyAttribute;
import com.evvador.spfab.core.services.registry.extensions.SFPropertyContent;
import com.evvador.spfab.core.services.registry.extensions.SFRegistryExtension;
import com.evvador.spfab.system.SFPropertiesRetriever;
import com.evvador.spfab.system.SFSystem;

import java.util.Map;
import java.util.Set;

public class CoreRegistryExtension implements SFRegistryExtension {

	private static Map<String, String> getProps() {

		final Map<String, String> ret = SFPropertiesRetriever.getPropertiesByPrefix( "SPFAB_" );
		
		// Added after the prefixed lookup, so it replaces any HTTP_PORT entry that lookup
		// returned.
		ret.put( "HTTP_PORT", "" + SFSystem.HTTP_PORT );

		return ret;
	}

	@Override
	public String getContext() {

		return CoreActivator.PID;
	}

	/**
	 * Get SFProperty Content for the given key
	 * 
	 * @param key
	 *            the property key
	 * @return the SFProperty Content, or null if the key is unknown
	 */
	@Override
	public SFPropertyContent getPropertyContent( String key ) {

		final String prop = getProps().get( key );

		if ( prop != null )
			return new SFPropertyContent( prop, SFPropertyAttribute.FINAL );
		else
			return null;
		
	}

	@Override
	public Set<String> listPropertyKeys() {

		return getProps().keySet();
	}

	@Override
	public boolean setPropertyContent( String key, String value ) {

		// Writes are always refused, in line with every property being reported FINAL.
		return false;
	}

}
