/*
 * Starts the adminssh shell from the first complete configuration it receives and keeps the host,
 * port and key it used so they can be read back. The configuration service calls updated for the
 * pid from getPid; once port, host and key are all present, AdminsshManager.start runs and the
 * values go into volatile fields read through the package-private getters used by
 * AdminsshRegistryExtension.
 */
package com.evvador.spfab.core.adminssh;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.osgi.SFOsgiEnv;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationExtension;
import com.evvador.spfab.core.utils.SFConfUtils;
import com.evvador.spfab.system.SFFilesUtils;
import com.evvador.spfab.system.SFSystem;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * configuration extension for the adminssh shell
 * 
 */
public class AdminsshConfigurationExtension implements SFConfigurationExtension {
	
	private static final SFLog LOG = SFLogFactory.getLog(AdminsshConfigurationExtension.class);
	
	private static final String PROP_HOST="host";
	
	private static final String PROP_KEY="key";
	
	private static final String PROP_PORT="port";
	
	private volatile String currentHost=null;
	
	private volatile String currentKey=null;
	
	private volatile String currentPort=null;
	
	private final SFOsgiEnv env;
	
	/**
	 * Claimed with compareAndSet before startup, so two concurrent updated calls can never both
	 * start the shell.
	 */
	private final AtomicBoolean sshShellInstalled=new AtomicBoolean(false);
	
	public AdminsshConfigurationExtension(final SFOsgiEnv env) {
		this.env=env;
	}

	@Override
	public String[] getMandatory() {
		// No property is declared mandatory; completeness is checked inside updated instead.
		return new String[0];
	}

	@Override
	public String getPid() {
		return AdminsshManager.PID;
	}

	@Override
	public void updated(final Map<String, String> properties) {
		//incomplete configurations are ignored
		if (!properties.containsKey(PROP_PORT) || 
				!properties.containsKey(PROP_HOST) ||
				!properties.containsKey(PROP_KEY)){
			return;
		}
			
		//the ssh shell bundle is started only once
		if (sshShellInstalled.compareAndSet(false, true)){			
			final String sshPort=SFConfUtils.checkPort(properties.get(PROP_PORT));
			final String sshHost=properties.get(PROP_HOST);
			// The configured key is passed to SFFilesUtils.absPath with SFSystem.PERSISTENT_DIR as
			// the base directory.
			final String sshKey=SFFilesUtils.absPath(SFSystem.PERSISTENT_DIR, properties.get(PROP_KEY));
			AdminsshManager.start(env, sshHost, sshPort, sshKey);
			// Stored only after start returns, so the getters give null until the shell has been
			// started.
			this.currentPort=sshPort;
			this.currentHost=sshHost;
			this.currentKey=sshKey;
		} else {
			LOG.debug("Ignoring changes, ssh shell bundle already started");
		}
	}
	
	String getCurrentHost(){
		return this.currentHost;
	}
	
	String getCurrentKey(){
		return this.currentKey;
	}
	
	String getCurrentPort(){
		return this.currentPort;
	}

}
