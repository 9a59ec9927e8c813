package com.evvador.spfab.core.utils;

import com.evvador.spfab.core.exceptions.SFRuntimeException;
import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.system.SFEtcUtils;
import com.evvador.spfab.system.SFSystem;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class SFConfUtils {

	public static final String PID_ORG_APACHE_KARAF_MANAGEMENT = "org.apache.karaf.management";
	public static final String PID_ORG_APACHE_KARAF_SHELL = "org.apache.karaf.shell";
	public static final String PID_ORG_OPS4J_PAX_LOGGING = "org.ops4j.pax.logging";
	public static final String PID_ORG_OPS4J_PAX_WEB = "org.ops4j.pax.web";

	private static ConfigurationAdmin configurationAdmin;
	/**
	 * Opened once by the constructor; setProperties waits on it for up to three minutes.
	 */
	private static CountDownLatch initLatch = new CountDownLatch(1);

	private static final SFLog LOG = SFLogFactory.getLog(SFConfUtils.class);

	private static final int MAX_WAIT_MILLIS = 15_000;
	private static final int POLL_TIME_MILLIS = 100;

	/*
	 * cheap way to correctly order parallel requests
	 */
	private static final Object propertyUpdateLock = new Object();

	/**
	 * Always returns the port unchanged: an unavailable port is only logged. A non-numeric port
	 * throws NumberFormatException.
	 */
	public static String checkPort(String port) {
		ServerSocket ss = null;
		DatagramSocket ds = null;
		try {
			// the following code could for sake of rigidity do some binding attempts
			// for now leave it as simple as possible
			int p = Integer.valueOf(port);
			// TCP port is more likely to be the bottleneck,
			// Probably testing UDP is somewhat overkill
			ss = new ServerSocket();
			// Reuse address must be set before bind to take effect, so a port in TIME_WAIT still
			// counts as free.
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(p));
			// The null address leaves the socket unbound so reuse address can be set before
			// binding.
			ds = new DatagramSocket(null);
			ds.setReuseAddress(true);
			ds.bind(new InetSocketAddress(p));
		} catch (IOException e) {
			LOG.error(e, "Port not available: {}", port);
		} finally {
			if (ds != null) {
				ds.close();
			}
			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
					throw new SFRuntimeException("Unable to close socket");
				}
			}
		}
		return port;
	}

	/**
	 * Some features set their own properties before the fileinstall.
	 */
	public static Properties getCurrentProperties(String pid) {
		return SFEtcUtils.getPropertiesForPid(SFSystem.CURRENT_ETC_DIR, pid);
	}

	public static Properties getDefaultProperties(String pid) {
		return SFEtcUtils.getPropertiesForPid(SFSystem.ETC_DIR, pid);
	}

	/**
	 * Mainly used for sub-config: returns the entries whose key starts with the
	 * prefix, with the prefix removed from the key.
	 */
	public static Map<String, String> getPrefixedProperties(Map<String, String> props, String prefix) {
		Map<String, String> res = new HashMap<>();
		for (Map.Entry<String, String> entry : props.entrySet()) {
			String key = entry.getKey();
			// A key equal to the prefix yields an empty key; an empty prefix copies every entry.
			if (key.startsWith(prefix)) {
				String taggedKey = key.substring(prefix.length());
				res.put(taggedKey, entry.getValue());
			}
		}
		return res;
	}

	/**
	 * Changes common properties through FileInstall (just like if a real user had
	 * done it).
	 */
	public static void setProperties(String pid, Properties properties) {
		// Holding the lock through the poll keeps one write and its detection from overlapping
		// another.
		synchronized (propertyUpdateLock) {
			LOG.debug("Writing properties for pid={}: {}", pid, properties);
			Properties currentProperties = getCurrentProperties(pid);
			// Compared against the current etc file, not ConfigurationAdmin; an unchanged set
			// writes nothing and returns at once.
			if (currentProperties.equals(properties)) {
				LOG.debug("No property change for pid={}", pid);
				return;
			}
			waitForConfAdminInjection();
			try {
				Configuration cfg = configurationAdmin.getConfiguration(pid, null);
				// Taken before the file is written, so the poll can tell the new configuration
				// from the old one.
				Dictionary<?, ?> beforeProperties = cfg.getProperties();
				// now finally write the config to be changed
				SFEtcUtils.writeCurrentCfg(pid, properties);
				LOG.info("Properties written for pid={}", pid);
				// and wait for change to be detected.
				triggerFileInstallRefresh(new Runnable() {
					@Override
					public void run() {
						pollForChanges(pid, beforeProperties);
					}
				});
			} catch (Exception e) {
				throw new SFRuntimeException(e);
			}
		}
	}

	/*
	 * Note that we do NOT do any intelligent stuff like comparing strings against
	 * their values, or more generic stuff like comparing arrays/lists/iterable
	 * against each other
	 */
	private static boolean equals(Dictionary<?, ?> beforeProperties, Dictionary<?, ?> afterProperties) {
		// Two nulls are equal. With equal sizes, looking up every key of afterProperties in
		// beforeProperties covers both key sets.
		if (beforeProperties == null) {
			if (afterProperties != null) {
				return false;
			}
		} else {
			if (afterProperties == null) {
				return false;
			}
			if (beforeProperties.size() != afterProperties.size()) {
				return false;
			}
			Enumeration<?> keys = afterProperties.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Object beforeValue = beforeProperties.get(key);
				Object afterValue = afterProperties.get(key);
				if (beforeValue == null) {
					if (afterValue != null) {
						return false;
					}
				} else {
					if (afterValue == null) {
						return false;
					}
					if (!beforeValue.equals(afterValue)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Quickly return the value of a private field. Mainly used for OSGi internal
	 * code.<br>
	 * Doesn't attempt to check if the field is present in a given class hierarchy
	 * (even direct parent class)
	 */
	@SuppressWarnings("unchecked")
	private static <T> T getFieldValue(Object instance, String... fieldNames) throws Exception {
		Object currentInstance = instance;
		for (String fieldName : fieldNames) {
			// Only a Class value selects a static field; every later step reads a field of the
			// previous value's runtime class.
			boolean staticField = currentInstance instanceof Class<?>;
			Field field = staticField ? ((Class<?>) currentInstance).getDeclaredField(fieldName)
					: currentInstance.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			currentInstance = field.get(staticField ? null : currentInstance);
		}
		return (T) currentInstance;
	}

	private static void pollForChanges(String pid, Dictionary<?, ?> beforeProperties) {
		// wait for the properties to be changed in ConfigurationAdmin
		int time = MAX_WAIT_MILLIS;
		Dictionary<?, ?> afterProperties;
		boolean updateDetected = false;
		do {
			try {
				TimeUnit.MILLISECONDS.sleep(POLL_TIME_MILLIS);
			} catch (InterruptedException e1) {
				// Keeps polling with the flag set; each later sleep throws at once, so the
				// remaining reads run without delay.
				Thread.currentThread().interrupt();
			}
			try {
				afterProperties = configurationAdmin.getConfiguration(pid, null).getProperties();
			} catch (IOException e1) {
				throw new SFRuntimeException(e1);
			}
			updateDetected = !equals(beforeProperties, afterProperties);
			time -= POLL_TIME_MILLIS;
		} while (time > 0 && !updateDetected);
		// A timeout is only logged; setProperties still returns normally with the file written.
		if (updateDetected) {
			LOG.info("Properties update detected in ConfigurationAdmin for pid={}", pid);
		} else {
			LOG.error("Property change not detected in ConfigurationAdmin for pid={}", pid);
		}
	}

	/*
	 * Makes Felix FileInstall rescan its "initial" directory quickly: through
	 * reflection on its private fields, the poll interval of the directory watcher
	 * is lowered while the change detector runs, then reset to 0.
	 * 
	 * This is strongly coupled to the FileInstall implementation.
	 */
	@SuppressWarnings("unchecked")
	private static void triggerFileInstallRefresh(Runnable changeDetector) throws Exception {
		BundleContext bundleContext = FrameworkUtil.getBundle(SFConfUtils.class).getBundleContext();
		Bundle fileInstallBundle = SFOsgiUtil.findBundle(bundleContext, "org.apache.felix.fileinstall");
		// NOTE - this depends on the FileInstall implementation
		Class<?> fileInstallClass = fileInstallBundle.loadClass("org.apache.felix.fileinstall.internal.FileInstall");
		Object barrier = getFieldValue(fileInstallClass, "barrier");
		// based on the assumption that "initial" directory is the etc dir
		Map<?, ?> watcherMap;
		synchronized (barrier) {
			watcherMap = getFieldValue(fileInstallClass, "cmSupport", "tracker", "fileInstall", "watchers");
		}
		Object directoryWatcherInstance;
		synchronized (watcherMap) {
			// Null when no watcher is named "initial", which makes the next line throw
			// NullPointerException.
			directoryWatcherInstance = watcherMap.get("initial");
		}
		Field pollField = directoryWatcherInstance.getClass().getDeclaredField("poll");
		pollField.setAccessible(true);
		try {
			synchronized (directoryWatcherInstance) {
				// Shortens the poll to 100 ms and wakes threads waiting on the watcher so a rescan
				// need not wait out the old interval.
				pollField.set(directoryWatcherInstance, POLL_TIME_MILLIS);
				directoryWatcherInstance.notifyAll();
			}
			changeDetector.run();
		} finally {
			synchronized (directoryWatcherInstance) {
				pollField.set(directoryWatcherInstance, 0);
			}
		}
	}

	private static void waitForConfAdminInjection() {
		long timeMillis = 0L;
		if (LOG.isTraceEnabled()) {
			timeMillis = System.currentTimeMillis();
		}
		LOG.trace("entering latch await");
		try {
			boolean success = initLatch.await(3, TimeUnit.MINUTES);
			if (LOG.isTraceEnabled()) {
				LOG.trace("Total wait time: {} millis", System.currentTimeMillis() - timeMillis);
			}
			if (!success) {
				throw new SFRuntimeException("ConfigurationAdmin not initialized");
			}
		} catch (InterruptedException e) {
			throw new SFRuntimeException(e);
		}
	}

	// stores the ConfigurationAdmin for the static methods and releases waiting callers
	public SFConfUtils(ConfigurationAdmin cm) {
		// A later instance replaces the static reference; the latch stays open after the first
		// countDown.
		configurationAdmin = cm;
		initLatch.countDown();
	}
}
