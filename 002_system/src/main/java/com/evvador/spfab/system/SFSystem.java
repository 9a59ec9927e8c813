/*
 * Resolves the instance's directories, configuration files, identifiers and HTTP port from SPFAB_
 * properties when the class loads. It builds on the base directories of SFSystemInternal, whose
 * static initialiser runs first. Required paths go through checkRead, so an unreadable one aborts
 * class initialisation, while data directories are created with mkdirs. It also holds the running
 * OSGi Framework and the clean-run flag: callers store them with setFramework and setCleanRun, and
 * getFramework, scheduleShutdown and isCleanRun read them back. Console messages are printed with
 * their codes remapped through an optional external messages file.
 */
package com.evvador.spfab.system;

import static com.evvador.spfab.system.SFSystemConst.Env.SPFAB_CFG;
import static com.evvador.spfab.system.SFSystemConst.Env.SPFAB_DATA;
import static com.evvador.spfab.system.SFSystemConst.Env.SPFAB_HTTP_PORT;
import static com.evvador.spfab.system.SFSystemConst.Env.SPFAB_INSTANCE_ID;
import static com.evvador.spfab.system.SFSystemConst.Env.SPFAB_PERSISTENT;
import static com.evvador.spfab.system.SFSystemConst.Env.SPFAB_SHARED;
import static com.evvador.spfab.system.SFSystemConst.Env.SPFAB_TRACE_SUFFIX;
import static com.evvador.spfab.system.SFSystemConst.Keys.CFG_REST_HTTP_PORT;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;

public final class SFSystem extends SFSystemInternal {
	
	public static final File BASE_DATA_DIR = SFSystemInternal.BASE_DATA_DIR;
	public static final File COMPONENTS_DIR = SFSystemInternal.COMPONENTS_DIR;
	public static final File CFG_DIR;
	public static final File CURRENT_ETC_DIR;
	public static final File DATA_DIR;

	public static final File DEFAULT_PROPERTIES_FILE;

	public static final File ETC_DIR;
	public static final File EXTERNAL_LIBRARIES_DIR;
	public static final File EXTERNAL_MESSAGES_FILE;
	public static final String EXTERNAL_MESSAGES_SEPARATOR_KEY;
	public static final File EXTERNAL_MODULES_DIR = SFSystemInternal.EXTERNAL_MODULES_DIR;
	public static final File FEATURES_DIR;
	public static final File HOME_DIR = SFSystemInternal.HOME_DIR;
	public static final int HTTP_PORT;
	/** Unique (within the host) instance identifier */
	public static final String INSTANCE_ID;
	public static final File JVM_PROPERTIES_FILE;
	public static final File LAST_RUN_SNAPSHOT_FILE;
	public static final File LOG_DIR = SFSystemInternal.LOG_DIR;
	public static final File MAIN_CFG_FILE;
	public static final File MAIN_JAR = SFSystemInternal.MAIN_JAR;
	public static final File PERSISTENT_DIR;
	
	/** Name of the running JVM as reported by the runtime MXBean */
	public static final String RUNTIME_PROCESS_ID;
	
	public static final File RUNTIME_PROCESS_ID_FILE; 
	
	public static final File RUNTIME_PROPERTIES_FILE;
	public static final File SHARED_DIR;
	public static final File TEMP_DIR = SFSystemInternal.TEMP_DIR;
	public static final File TRACE_DIR = SFSystemInternal.TRACE_DIR;
	
	/** Discriminates traced files appending this pattern to the filename */
	public static final String TRACE_SUFFIX;
	public static final File VERSION_JAR;

	/**
	 * Together with CFG_FILES_SUFFIX this selects per-instance files in CFG_DIR; for INSTANCE_ID
	 * "a" the prefix is "spfab.a.".
	 */
	private static final String CFG_FILES_PREFIX;
	private static final String CFG_FILES_SUFFIX;
	private static SFInitializable<Boolean> cleanRun = new SFInitializable<Boolean>();
	private static final Map<String, String> externalMessages;
	// The framework instance running SPFAB
	private static SFInitializable<Framework> framework = new SFInitializable<Framework>();
	private static final Logger LOG = SFBootstrapLogFactory.getLogger(SFSystem.class);
	private static final String messagesSeparator;
	
	static {
		// Order matters in this block: CFG_DIR and INSTANCE_ID must be set before MAIN_CFG_FILE is
		// built, MAIN_CFG_FILE before resolveHTTP_PORT reads it, and externalMessages before
		// resolveMessagesSeparator looks up its separator.
		CFG_DIR = checkRead(SFPropertiesRetriever.resolveProperty(SPFAB_CFG));
		INSTANCE_ID = SFPropertiesRetriever.resolveProperty(SPFAB_INSTANCE_ID);
		DATA_DIR = mkdirs(SFPropertiesRetriever.resolveProperty(SPFAB_DATA));
		PERSISTENT_DIR = mkdirs(SFPropertiesRetriever.resolveProperty(SPFAB_PERSISTENT));
		SHARED_DIR = mkdirs(SFPropertiesRetriever.resolveProperty(SPFAB_SHARED));
		TRACE_SUFFIX = SFPropertiesRetriever.resolveProperty(SPFAB_TRACE_SUFFIX);
		CFG_FILES_PREFIX = "spfab." + INSTANCE_ID + ".";
		CFG_FILES_SUFFIX = ".properties";
		VERSION_JAR = checkRead(HOME_DIR, "lib/ext/spfab-version.jar");
		FEATURES_DIR = checkRead(HOME_DIR, "features"); 
		ETC_DIR = checkRead(HOME_DIR, "etc");
		EXTERNAL_LIBRARIES_DIR = checkRead(HOME_DIR, "externalLibraries");
		// Built without checkRead, so these files and directories need not exist when the class
		// loads.
		LAST_RUN_SNAPSHOT_FILE = new File(DATA_DIR, "lastRunSnapshot.dat");
		MAIN_CFG_FILE = checkRead(CFG_DIR, "spfab." + INSTANCE_ID + ".properties");
		DEFAULT_PROPERTIES_FILE = checkRead(SFSystem.ETC_DIR, "spfab.default.properties");
		JVM_PROPERTIES_FILE = new File(CFG_DIR, "spfab." + INSTANCE_ID + "." + "jvm.properties");

		CURRENT_ETC_DIR = new File(DATA_DIR, "currentEtc");
		EXTERNAL_MESSAGES_FILE = new File(SFSystem.ETC_DIR, "spfab.externalMessages.properties");
		EXTERNAL_MESSAGES_SEPARATOR_KEY = "SEPARATOR";
		
		RUNTIME_PROCESS_ID_FILE = new File(SFSystem.DATA_DIR, "spfab.runtime.process");
		RUNTIME_PROPERTIES_FILE = new File(SFSystem.DATA_DIR, "spfab.runtime.properties");
		
		RUNTIME_PROCESS_ID = ManagementFactory.getRuntimeMXBean().getName();

		// An exception here, such as a non-numeric port, fails initialisation of the whole class,
		// while a port already in use ends the process.
		HTTP_PORT = resolveHTTP_PORT();
		externalMessages = readExternalMessages();
		messagesSeparator = resolveMessagesSeparator();
	}
	
	/**
	 * Lists files in CFG_DIR named spfab.<INSTANCE_ID>.*.properties, leaving out the main and JVM
	 * files. With INSTANCE_ID "a", spfab.a.logging.properties is returned but spfab.a.properties
	 * and spfab.a.jvm.properties are not. The order is whatever File.listFiles yields, which is
	 * unspecified.
	 */
	public static List<File> getExtraConfigurationFiles() {
		return Arrays.asList(SFSystem.CFG_DIR.listFiles(new FilenameFilter() {
			@Override 
			public boolean accept(File dir, String name) {				
				File file = new File(dir, name);
				return 
					name.startsWith(CFG_FILES_PREFIX) && 
					name.endsWith(CFG_FILES_SUFFIX) && 
					! JVM_PROPERTIES_FILE.equals(file) &&
					! MAIN_CFG_FILE.equals(file); 
			}
		}));
	}
	
	public static Framework getFramework() {
		return framework.get();
	}
	
	public static boolean isCleanRun() {
		return cleanRun.get();
	}
	
	public static void printErr(SFMessage m) {
		print(System.err, m);
	}
	
	public static void printOut(SFMessage m) {
		print(System.out, m);
	}
	
	/**
	 * Stops the framework on a separate thread and returns at once, so the caller is not blocked.
	 * It relies on a Framework registered earlier through setFramework. A BundleException is
	 * logged and rethrown, which ends only the shutdown thread.
	 */
	public static void scheduleShutdown() {
		LOG.info("SPFAB Shutdown");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getFramework().stop();
				} catch (BundleException e) {
					LOG.log(Level.SEVERE, e.getMessage(), e);
					throw new RuntimeException("Unable to stop SPFAB framework");
				}
			}
		}, "SPFAB shutdown");
		// As a daemon, this thread does not by itself keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
	
	public static void setCleanRun(boolean cleanRun) {
		SFSystem.cleanRun.set(cleanRun);
	}
	
	public static void setFramework(Framework framework) {
		SFSystem.framework.set(framework);
	}
	
	/**
	 * Replaces the message code with its external mapping when one exists, then prints code,
	 * separator and text. With mapping X=Y and the default separator, code X and text "hi" print
	 * "Y hi".
	 */
	private static void print(PrintStream ps, SFMessage m) {
		String code = m.getCode();
		String resolvedCode = externalMessages.get(code);
		if(resolvedCode != null) {
			code = resolvedCode;
		}
		ps.println(code + messagesSeparator + m.getMessage());
	}
	
	/**
	 * A missing or unreadable file yields an empty map, so print falls back to the raw codes.
	 */
	private static Map<String, String> readExternalMessages() {
		if(EXTERNAL_MESSAGES_FILE.canRead()) {
			return SFCfgFilesReader.extractProperties(EXTERNAL_MESSAGES_FILE, false);
		} else {
			return Collections.emptyMap();
		}
	}

	/** Checks available port as early as possible */
	private static int resolveHTTP_PORT() {
		// The rest.httpPort value from the main configuration file is passed as the second
		// argument when SPFAB_HTTP_PORT is resolved.
		Map<String, String> mainCfg = SFCfgFilesReader.extractProperties(MAIN_CFG_FILE, true);
		String configHttpPort = mainCfg.get(CFG_REST_HTTP_PORT);
		String httpPortAsString = SFPropertiesRetriever.resolveProperty(SPFAB_HTTP_PORT, configHttpPort);
		Integer httpPort = Integer.valueOf(httpPortAsString);
		ServerSocket ss = null;
		try {
			// Binding a throwaway socket probes the port. If the bind fails, the process exits
			// with status 1 before anything else starts; otherwise the socket is closed again
			// right away.
			ss = new ServerSocket();
			// SO_REUSEADDR lets the real server bind the same port right after this probe closes,
			// even while the closed socket lingers in TIME_WAIT.
			ss.setReuseAddress(true);
			SocketAddress sa = new InetSocketAddress(httpPort);
			ss.bind(sa);
		} catch (IOException e) {
			System.err.println("Port not available: " + httpPort);
			System.exit(1);
		} finally {
			if (ss != null)
				try {
					ss.close();
				} catch (IOException e) {
					throw new RuntimeException("Unable to close socket");
				}
		}
		// Makes the effective port visible to any code that reads system properties.
		System.setProperty(SPFAB_HTTP_PORT, httpPortAsString);
		return httpPort;
	}
	
	/**
	 * The SEPARATOR entry of the external messages file overrides the default single space placed
	 * between code and text.
	 */
	private static String resolveMessagesSeparator() {
		String separator = externalMessages.get(EXTERNAL_MESSAGES_SEPARATOR_KEY);
		if(separator != null) {
			return separator;
		} else {
			return " ";
		}
	}
	
	/**
	 * No instances; all members are static.
	 */
	private SFSystem() {}
	
}
