package com.evvador.spfab.core.adminssh;

import com.evvador.spfab.core.CoreActivator;
import com.evvador.spfab.core.CoreMessages;
import com.evvador.spfab.core.osgi.SFOsgiEnv;
import com.evvador.spfab.core.utils.SFConfUtils;
import com.evvador.spfab.system.SFSystem;

import java.util.Properties;

/**
 * manager the ssh terminal activation. activates the karaf ssh shell and sets
 * the ssh listening port, host and private key. Only used internally.
 * 
 */
class AdminsshManager {
	
	public static final String PID="adminssh";
	
	/**
	 * Resolved once at class load from the karaf.shell.ssh bundles property and prefixed with mvn:
	 * to form the install URL.
	 */
	private static final String URL_SSH_SHELL_BUNDLE = "mvn:"	+ CoreActivator.getBundlesProperty("karaf.shell.ssh");
	
	/**
	 * configure and activate the ssh shell
	 * @param env
	 * @param sshHost the host where the ssh server should run
	 * @param sshPort the port where the ssh server should listen
	 * @param sshKey the path of the host key
	 */
	static void start(final SFOsgiEnv env, final String sshHost, final String sshPort, final String sshKey) {
		Properties sshProps=new Properties();
		sshProps.put("sshHost", sshHost);
		sshProps.put("sshPort", sshPort);
		sshProps.put("hostKey", sshKey);
		
		// Existing shell properties are kept and only sshHost, sshPort and hostKey are
		// overwritten, all before the bundle is installed and started.
		Properties props=SFConfUtils.getCurrentProperties("org.apache.karaf.shell");
		props.putAll(sshProps);
		SFConfUtils.setProperties("org.apache.karaf.shell", props);
		
		// The port message below is printed only if this call returns normally.
		env.installAndStartTransientBundleOrFail(URL_SSH_SHELL_BUNDLE);
		SFSystem.printOut(CoreMessages.m006(sshPort));
	}

}
