/*
 * Runs the JMX agent by installing and starting a management bundle plus its extension bundles as
 * transient bundles, after writing the RMI registry port and service URL into the
 * org.apache.karaf.management configuration. setPort must run before the first start, since start
 * throws while no port is known; a later port change stops and restarts a running agent. All state
 * sits behind one static lock, so every instance in the JVM serializes against the others, and
 * start, stop and setPort can call each other while holding it because the lock is reentrant.
 */
package com.evvador.spfab.core.jmx;

import com.evvador.spfab.core.CoreActivator;
import com.evvador.spfab.core.CoreMessages;
import com.evvador.spfab.core.exceptions.SFRuntimeException;
import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.osgi.SFOsgiEnv;
import com.evvador.spfab.core.utils.SFConfUtils;
import com.evvador.spfab.system.SFSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * The JmxManager installs the Management bundle on the framework and offers a 
 * mechanism to configure it from outside. The management bundle takes care to configure
 * the JMX server on a particular URL.
 * Every external access is synchronized.
 *
 */
public class JmxManager {

	public static final String PID = "jmx"; 
	private static final String[] BUNDLE_REF_EXTENSIONS = {"karaf.admin.management", "karaf.features.management", "aries.jmx", "aries.jmx.blueprint"};
	private static final String BUNDLE_REF_MGMT = "karaf.management";
	private static final Object lock = new Object();
	
	private static final SFLog LOG = SFLogFactory.getLog(JmxManager.class);
	

	/**
	 * Maps each bundle reference to a Maven location by prefixing mvn: to the value CoreActivator
	 * holds for that reference.
	 */
	private static List<String> getLocations(String... refs) {
		List<String> res = new ArrayList<>();
		for (String ref : refs) {
			res.add("mvn:" + CoreActivator.getBundlesProperty(ref));
		}
		return res;
	}
	
	private Bundle bundle;
	private final List<Bundle> bundleExtensions = new ArrayList<>();
	private final SFOsgiEnv env;
	private String jmxRmiPort;
	private String jmxServiceUrl;

	public JmxManager(SFOsgiEnv env) {
		this.env = env;
	}

	public String getJmxServiceUrl() {
		synchronized (lock) {
			return jmxServiceUrl;
		}
	}

	/**
	 * Returns true if agent is started, false otherwise.
	 */
	public boolean isStarted() {
		synchronized (lock) {
			return bundle!=null && bundle.getState()==Bundle.ACTIVE;
		}
	}

	/**
	 * Sets port number; if the agent is already started it is restarted.
	 */
	public void setPort(String jmxRmiPort) {
		synchronized (lock) {
			// A null or unchanged port is ignored, so repeated configuration updates with the same
			// port do not restart the agent.
			if(jmxRmiPort!=null && !jmxRmiPort.equals(this.jmxRmiPort)) {
				this.jmxRmiPort = SFConfUtils.checkPort(jmxRmiPort);
				jmxServiceUrl = "service:jmx:rmi:///jndi/rmi://localhost:"+jmxRmiPort+"/spfab";
				if(isStarted()) {
					stop();
					start();
				}
			}
		}
	}

	/**
	 * Start the JMX "agent". Can be called only after the port has been set.
	 */
	public void start() {
		synchronized (lock) {
			if(isStarted())
				return;
			// The configuration is written only when no management bundle is held; after stop
			// clears the field, the next start rewrites it with the current port and URL.
			if(bundle==null) {
				if(jmxRmiPort==null)
					throw new SFRuntimeException("rmiPort not set, please set port and notify configuration update");
				Map<String, String> rmiProps = new HashMap<>();
				rmiProps.put("rmiRegistryPort", jmxRmiPort);
				rmiProps.put("serviceUrl",      jmxServiceUrl);
				Properties props = SFConfUtils.getCurrentProperties("org.apache.karaf.management");
				props.putAll(rmiProps);
				SFConfUtils.setProperties("org.apache.karaf.management", props);
			}
			// The management bundle is started before its extensions, and stop reverses this
			// order.
			bundle = env.installAndStartTransientBundleOrFail(getLocations(BUNDLE_REF_MGMT).get(0));
			for (String location : getLocations(BUNDLE_REF_EXTENSIONS)) {
				bundleExtensions.add(env.installAndStartTransientBundleOrFail(location));
			}
			SFSystem.printOut(CoreMessages.m007(jmxRmiPort));
			SFSystem.printOut(CoreMessages.m008(jmxServiceUrl));
		}
	}

	public void stop() {
		synchronized (lock) {
			if(bundle!=null) {
				try {
					LOG.trace("Stopping {}", bundle);
					for (Bundle be : bundleExtensions) {
						be.stop();
						LOG.info("Stopped {}", be);
					}
					bundleExtensions.clear();
					bundle.stop();
					LOG.info("Stopped {}", bundle);
					bundle = null;
					System.out.println("JMX service stopped");
				} catch (BundleException e) {
					throw new SFRuntimeException("Unable to stop JMX bundles");
				}
			}
		}
	}

}
