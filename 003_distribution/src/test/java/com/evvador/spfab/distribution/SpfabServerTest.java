/*
 * Runs the assembled distribution as one external server process shared by all tests, and checks
 * it through console output, log file, data directory, SSH shell commands and a JMX client. The
 * server starts once before the tests and stops once after them. The tests rely on running in name
 * order: b to g inspect or change the state the start left, and h shuts down, restarts from the
 * cache, then starts against a taken port. Nothing after h may use the running server; i only
 * launches separate JVMs.
 */
package com.evvador.spfab.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Starts the assembled distribution once and runs the jobs a user runs on it, in order; the last
 * ones shut it down and start it again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpfabServerTest {

	/**
	 * Root for the server's files, created before start() and deleted after stop() by the rule.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test, each of which relies on the state earlier tests left in it.
	 */
	private static SpfabServer server;

	@BeforeClass
	public static void start() throws Exception {
		// The third argument is configuration text whose macros b checks. env(SPFAB_INSTANCE_ID)
		// resolves to the id given as second argument (c shows SPFAB_INSTANCE_ID=it), so
		// core.instanceName becomes it-<digits> once the timestamp is added, and spfab_root
		// becomes SpfabServer.HOME.
		server = new SpfabServer(tmp.getRoot(), "it", "core.instanceName=${env(SPFAB_INSTANCE_ID)}-${timestamp}\ncore.root=${spfab_root}\n"
				+ "spfab-macro.ids=env, timestamp, spfab_root\n");
		server.start();
		assertTrue(server.output(), server.await("spfab-core-005 SPFAB ready in", 240));
		// The SSH wait comes after readiness because every shell-based test needs the console
		// port.
		assertTrue(server.output(), server.await("spfab-core-006 SSH Console listening on port " + server.sshPort, 60));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void a_startShowsBannerJarsAndStatistics() throws Exception {
		// The console must report module and feature installation. The log must hold the banner,
		// the jar list and the rebuilt-cache start that h later counts, and the stats file must be
		// persisted.
		String out = server.output();
		assertTrue(out, out.contains("spfab-core-001 Modules installation completed"));
		assertTrue(out, out.contains("spfab-core-003 Features installation completed"));
		String log = server.log();
		assertTrue(log.contains("| spfab 1.0.0 |"));
		assertTrue(log.contains("spfab-main.jar - spfab-main - 1.0.0 - "));
		assertTrue(log.contains("SPFAB Starting with rebuilt cache"));
		assertTrue(new File(server.dataDir(), "persistent/spfab.stats.dat").isFile());
	}

	@Test
	public void b_configurationReachesExtensionsWithMacrosResolved() throws Exception {
		// Takes the property map from the first 'core' update notice; core keys appear there with
		// a generic_ prefix.
		Matcher core = Pattern.compile("Notified update to pid 'core'. Properties are \\{(.*)\\}").matcher(server.log());
		assertTrue(core.find());
		assertTrue(core.group(1), core.group(1).matches(".*generic_instanceName=it-\\d+.*"));
		assertTrue(core.group(1), core.group(1).contains("generic_root=" + SpfabServer.HOME));
		// the log pid rewrote the pax-logging configuration
		String paxLogging = SpfabServer.read(new File(server.dataDir(), "currentEtc/org.ops4j.pax.logging.cfg"));
		assertTrue(paxLogging.contains("LogUpdateDetector=OFF"));
		// Splitting yields one piece more than there are notices, e.g. 2 notices give 3 pieces, so
		// the refresh must add exactly one.
		int notified = server.log().split("Notified update to pid 'core'").length;
		assertTrue(server.shell("sfconf:refresh log core").contains("Config refresh sent to log core"));
		assertEquals(notified + 1, server.log().split("Notified update to pid 'core'").length);
	}

	@Test
	public void c_registry() throws Exception {
		// Entries print as {context}KEY=value, and fixed core values carry ;[FINAL]. An unknown
		// key prints null rather than failing.
		assertTrue(server.shell("sfreg:list").contains("{core}HTTP_PORT=" + server.httpPort + ";[FINAL]"));
		assertTrue(server.shell("sfreg:list SPFAB_INSTANCE").contains("{core}SPFAB_INSTANCE_ID=it;[FINAL]"));
		assertTrue(server.shell("sfreg:get adminssh port").contains("adminssh:port={adminssh}port=" + server.sshPort));
		assertTrue(server.shell("sfreg:get mgmt ready").contains("mgmt:ready={mgmt}ready=true"));
		assertTrue(server.shell("sfreg:get mgmt nosuch").contains("mgmt:nosuch=null"));
	}

	/**
	 * Proves JMX works from outside: it connects over RMI to rmiPort under the name /spfab and
	 * must see at least one MBean. d, e and h call it.
	 */
	private static void assertJmxClientConnects() throws Exception {
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(JMXConnector.CREDENTIALS, new String[] { "karaf", "karaf" });
		JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:"
				+ server.rmiPort + "/spfab"), env);
		assertTrue(connector.getMBeanServerConnection().getMBeanCount() > 0);
		connector.close();
	}

	@Test
	public void d_jmxClientConnects() throws Exception {
		assertJmxClientConnects();
		assertTrue(server.output().contains("spfab-core-007 JMX RMI Connector listening on port " + server.rmiPort));
	}

	@Test
	public void e_management() throws Exception {
		String list = server.shell("sfmgmt:list");
		assertTrue(list, list.contains("core - STARTED - Running"));
		assertTrue(list, list.contains("jmx - STARTED - Service URL is service:jmx:rmi:///jndi/rmi://localhost:" + server.rmiPort + "/spfab"));
		assertTrue(server.shell("sfmgmt:status nosuch").contains("nosuch - UNKNOWN - ERROR"));
		// Two stop-start rounds show JMX can be restarted repeatedly and accepts clients again
		// each time; the stop output goes into the message to explain a status other than STOPPED.
		for (int cycle = 0; cycle < 2; cycle++) {
			String stop = server.shell("sfmgmt:stop jmx");
			String status = server.shell("sfmgmt:status jmx");
			assertTrue(stop + status, status.contains("jmx - STOPPED"));
			server.shell("sfmgmt:start jmx");
			assertTrue(server.shell("sfmgmt:status jmx").contains("jmx - STARTED"));
			assertJmxClientConnects();
		}
	}

	@Test
	public void f_dumps() throws Exception {
		String dump = server.shell("sfmgmt:dump core -v");
		// The dump names its file after 'Saved to'; \S+ takes the path up to the first whitespace.
		Matcher saved = Pattern.compile("Saved to (\\S+)").matcher(dump);
		assertTrue(dump, saved.find());
		String content = SpfabServer.read(new File(saved.group(1)));
		assertTrue(saved.group(1).contains("/log/spfab.dump.usr."));
		// The verbose dump must hold version and jar info, roles, OSGi status with the core
		// bundle, a thread dump and the currentEtc files.
		for (String section : Arrays.asList("Version BASIC INFO", "Version JARS INFO", "ROLES INFO", "Roles: [system]", "OSGI STATUS",
				"com.evvador.spfab.core", "Thread dump:", "FILE " + server.dataDir() + "/currentEtc/")) {
			assertTrue(section, content.contains(section));
		}
		Matcher heap = Pattern.compile("Saved to (\\S+)").matcher(server.shell("sfmgmt:heapdump"));
		assertTrue(heap.find());
		// A non-empty file shows the heap dump was really written.
		assertTrue(new File(heap.group(1)).length() > 0);
	}

	@Test
	public void g_logLevels() throws Exception {
		// Bad levels are rejected with a message instead of being applied, and DEBUG is read back
		// to prove the set took effect.
		assertTrue(server.shell("sflog:setLevel BAD").contains("Invalid log level \"BAD\""));
		assertTrue(server.shell("sflog:setLevel DEBUG").contains("Log Level updated"));
		assertTrue(server.shell("sflog:getLevel").contains("Log Level: DEBUG"));
		assertTrue(server.shell("sflog:setBundleLevel nosuch DEBUG").contains("Bundle nosuch is invalid"));
		assertTrue(server.shell("sflog:setBundleLevel com.evvador.spfab.core BAD").contains("Invalid Log Level BAD"));
		// A bundle level reaches each package of the bundle (here commands) and writes a logger
		// line with a per-bundle appender into the pax-logging file. The reset must remove every
		// such appender.
		String set = server.shell("sflog:setBundleLevel com.evvador.spfab.core TRACE");
		assertTrue(set, set.contains("com.evvador.spfab.core.commands -> TRACE"));
		String paxLogging = SpfabServer.read(new File(server.dataDir(), "currentEtc/org.ops4j.pax.logging.cfg"));
		assertTrue(paxLogging.contains("log4j.logger.com.evvador.spfab.core.commands=TRACE,bundleAppender_"));
		assertTrue(server.shell("sflog:resetBundleLevel").contains("Settings restored"));
		paxLogging = SpfabServer.read(new File(server.dataDir(), "currentEtc/org.ops4j.pax.logging.cfg"));
		assertFalse(paxLogging.contains("bundleAppender_"));
		assertTrue(server.shell("sflog:listPackages com.evvador.spfab.core").contains("com.evvador.spfab.core.starter"));
	}

	@Test
	public void h_shutdownThenCachedStartThenTakenPort() throws Exception {
		// Shutdown from the shell must end the process on its own within 90 seconds.
		server.shell("sfadmin:shutdown");
		assertTrue(server.process.waitFor(90, TimeUnit.SECONDS));

		server.start();
		assertTrue(server.output(), server.await("spfab-core-005 SPFAB ready in", 240));
		String log = server.log();
		// Equal first and last positions mean the rebuilt-cache line from the first start appears
		// only once, so the restart used the cache.
		assertEquals(log.indexOf("SPFAB Starting with rebuilt cache"), log.lastIndexOf("SPFAB Starting with rebuilt cache"));
		// the on-demand SSH console and JMX come up on the cached start too
		assertTrue(server.output(), server.await("spfab-core-007 JMX RMI Connector listening on port " + server.rmiPort, 60));
		assertTrue(server.output(), server.await("spfab-core-006 SSH Console listening on port " + server.sshPort, 60));
		assertTrue(server.shell("sfmgmt:list").contains("core - STARTED - Running"));
		assertJmxClientConnects();
		server.stop();

		// Holding the HTTP port open makes the next start fail: it must exit with status 1 and
		// name the port.
		ServerSocket taken = new ServerSocket(server.httpPort);
		try {
			server.start();
			assertTrue(server.process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(1, server.process.exitValue());
			assertTrue(server.output().contains("Port not available: " + server.httpPort));
		} finally {
			taken.close();
		}
	}

	@Test
	public void i_commandLineDrivers() throws Exception {
		String cp = System.getProperty("java.class.path");
		assertTrue(SpfabServer.run(Arrays.asList("java", "-cp", cp, "com.evvador.spfab.core.configuration.support.CfgFilePasswordEncoder"))
				.contains("Decrypted: ExampleUsersayspassword"));
		String sorted = SpfabServer.run(Arrays.asList("java", "-cp", cp, "com.evvador.spfab.core.configuration.support.Configurator"));
		// trim drops trailing line breaks so endsWith can match the last printed entry.
		assertTrue(sorted, sorted.trim().endsWith("userrr.eeee.rr.zzzzaa.eee"));
	}
}
