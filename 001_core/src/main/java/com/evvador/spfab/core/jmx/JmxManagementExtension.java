/*
 * Exposes a JmxManager to the management layer under the jmx id: start and stop are forwarded, and
 * the dump and status are built from the manager's started flag and service URL.
 */
package com.evvador.spfab.core.jmx;

import com.evvador.spfab.core.services.management.extensions.SFManagementExtensionAdapter;
import com.evvador.spfab.core.services.management.extensions.SFStatusDescription;
import com.evvador.spfab.system.SFStringUtils;

public class JmxManagementExtension extends SFManagementExtensionAdapter {

	private final JmxManager jmxManager;

	public JmxManagementExtension(JmxManager jmxManager) {
		this.jmxManager = jmxManager;
	}

	@Override
	public String getDump() {
		StringBuilder out = new StringBuilder();
		out.append("Started: ").append(jmxManager.isStarted());
		String jmxServiceUrl = jmxManager.getJmxServiceUrl();
		// The URL stays null until a port has been set, so the second line appears only after
		// that.
		if(jmxServiceUrl!=null)
			out.append(SFStringUtils.NL).append("ServiceURL: ").append(jmxServiceUrl);
		return out.toString();
	}

	@Override
	public String getManagementId() {
		return JmxManager.PID;
	}

	@Override
	public SFStatusDescription getStatusDescription() {
		boolean started = jmxManager.isStarted();
		String url = null;
		// When not started, the status carries no description.
		if(started)
			url = "Service URL is " + jmxManager.getJmxServiceUrl();
		return new SFStatusDescription(started, url);
	}
	
	@Override
	public void start() {
		jmxManager.start();
	}
	
	@Override
	public void stop() {
		jmxManager.stop();
	}

}
