/*
 * Applies configuration updates for the jmx PID to a shared JmxManager: a new rmiPort is passed on
 * first, then the manager is started when enabled is true. Both keys are declared mandatory.
 */
package com.evvador.spfab.core.jmx;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationExtension;

import java.util.Map;

public class JmxConfigurationExtension implements SFConfigurationExtension {

	private static final SFLog LOG = SFLogFactory.getLog(JmxConfigurationExtension.class);

	static final String PROP_ENABLED = "enabled";
	static final String PROP_RMI_PORT = "rmiPort";
	
	private final JmxManager jmxManager;
	
	public JmxConfigurationExtension(JmxManager jmxManager) {
		this.jmxManager = jmxManager;
	}
	
	@Override
	public String[] getMandatory() {
		return new String[] {PROP_ENABLED, PROP_RMI_PORT};
	}

	@Override
	public String getPid() {
		return JmxManager.PID;
	}

	@Override
	public void updated(Map<String, String> properties) {
		String jmxRmiPort = properties.get(PROP_RMI_PORT);
		if(jmxRmiPort!=null) {
			LOG.trace("Port updated: {}", jmxRmiPort);
			jmxManager.setPort(jmxRmiPort);
		}

		// Boolean.valueOf treats null or any text other than true (in any case) as false, so a
		// missing key leaves the manager as it is, and a false value never stops it.
		if(Boolean.valueOf(properties.get(PROP_ENABLED))) {
			jmxManager.start();
		}
	}

}
