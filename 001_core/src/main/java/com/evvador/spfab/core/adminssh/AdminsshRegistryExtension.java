/*
 * Exposes the adminssh host, port and key currently held by AdminsshConfigurationExtension as
 * read-only registry properties under the adminssh context.
 */
package com.evvador.spfab.core.adminssh;

import com.evvador.spfab.core.services.registry.SFPropertyAttribute;
import com.evvador.spfab.core.services.registry.extensions.SFPropertyContent;
import com.evvador.spfab.core.services.registry.extensions.SFRegistryExtension;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * registry extension for the adminssh configuration 
 * 
 */
public class AdminsshRegistryExtension implements SFRegistryExtension {

	private final AdminsshConfigurationExtension configuration;

	public AdminsshRegistryExtension(final AdminsshConfigurationExtension configuration) {
		this.configuration=configuration;
	}
	@Override
	public String getContext() {
		return AdminsshManager.PID;
	}

	@Override
	public SFPropertyContent getPropertyContent(String key) {
		// Returns null both for unknown keys and for the three known keys before the shell has
		// started, since their values are still null then.
		final String prop=getProps().get(key);
		if (prop!=null){
			return new SFPropertyContent(prop, SFPropertyAttribute.FINAL);
		} else {
			return null;
		}
	}

	@Override
	public Set<String> listPropertyKeys() {
		// Always the three keys port, host and key, even before the shell has started; the set
		// comes from a map built fresh for this call.
		return getProps().keySet();
	}

	@Override
	public boolean setPropertyContent(String key, String value) {
		// Writes are always refused; reads mark every value FINAL as well.
		return false;
	}

	private Map<String, String> getProps() {
		Map<String, String> props=new HashMap<String, String>();
		props.put("port", this.configuration.getCurrentPort());
		props.put("host", this.configuration.getCurrentHost());
		props.put("key", this.configuration.getCurrentKey());
		return props;
	}

}
