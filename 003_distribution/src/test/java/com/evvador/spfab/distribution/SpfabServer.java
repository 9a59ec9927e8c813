/*
 * Test helper that writes an instance properties file into root/cfg, with free HTTP, SSH and RMI
 * ports plus extra settings. It starts bin/spfab with environment variables for that config
 * directory, the instance id and root/data, and captures the console output in a temp file.
 * Callers poll that output with await, read karaf.log under the instance data directory, run shell
 * commands through the distribution's SSH client and finally stop the process. output and await
 * need start to have run first.
 */
package com.evvador.spfab.distribution;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the assembled distribution's bin/spfab for one instance, and its shell
 * commands through the SSH client of the distribution.
 */
class SpfabServer {

	/**
	 * Distribution directory from the spfab.home system property, defaulting to target/spfab
	 * relative to the working directory.
	 */
	static final File HOME = new File(System.getProperty("spfab.home", "target/spfab")).getAbsoluteFile();

	final File home;
	final File cfgDir;
	final File baseData;
	final String instance;
	/**
	 * Each port is picked once at construction and written into the properties file, so the
	 * instance and the shell client use the same values.
	 */
	final int httpPort = freePort();
	final int sshPort = freePort();
	final int rmiPort = freePort();
	File out;
	Process process;

	SpfabServer(File root, String instance, String extraConfig) throws IOException {
		this(root, instance, extraConfig, HOME);
	}

	SpfabServer(File root, String instance, String extraConfig, File home) throws IOException {
		this.home = home;
		this.instance = instance;
		cfgDir = new File(root, "cfg");
		baseData = new File(root, "data");
		cfgDir.mkdirs();
		write(new File(cfgDir, "spfab." + instance + ".properties"), "rest.httpPort=" + httpPort + "\nadminssh.host=127.0.0.1\nadminssh.port="
				+ sshPort + "\nadminssh.key=host.key\njmx.enabled=true\njmx.rmiPort=" + rmiPort + "\n" + extraConfig);
	}

	/**
	 * Binds port 0 so the OS picks a free port, then closes the socket and returns that number,
	 * which getLocalPort still reports after close.
	 */
	static int freePort() {
		try {
			ServerSocket ss = new ServerSocket(0);
			ss.close();
			return ss.getLocalPort();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static void write(File file, String content) throws IOException {
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
	}

	File dataDir() {
		return new File(baseData, instance);
	}

	String log() throws IOException {
		return read(new File(dataDir(), "log/karaf.log"));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	String output() throws IOException {
		return read(out);
	}

	Process start() throws IOException {
		ProcessBuilder pb = new ProcessBuilder(new File(home, "bin/spfab").getPath());
		pb.environment().put("SPFAB_CFG", cfgDir.getPath());
		pb.environment().put("SPFAB_INSTANCE_ID", instance);
		pb.environment().put("SPFAB_BASE_DATA", baseData.getPath());
		// Output goes to a temp file under root, next to cfg and data, and stderr is merged into
		// it, so await sees both streams.
		out = File.createTempFile("spfab", ".out", cfgDir.getParentFile());
		pb.redirectErrorStream(true).redirectOutput(out);
		process = pb.start();
		return process;
	}

	/** Waits until the standard output holds text, or the process ends. */
	boolean await(String text, int seconds) throws Exception {
		// Polls every 500 ms, so seconds*2 rounds cover the requested time. Once the process has
		// ended, one last read still counts text written just before exit.
		for (int i = 0; i < seconds * 2; i++) {
			if (output().contains(text)) {
				return true;
			}
			if (!process.isAlive()) {
				return output().contains(text);
			}
			TimeUnit.MILLISECONDS.sleep(500);
		}
		return false;
	}

	String shell(String command) throws Exception {
		String system = new File(HOME, "system").getPath();
		// The client classpath is built from jars under HOME's system repository, always HOME
		// rather than this server's home, joined with colon separators.
		String cp = new File(HOME, "lib/bin/karaf-client.jar") + ":" + system + "/org/apache/sshd/sshd-core/0.12.0/sshd-core-0.12.0.jar:" + system
				+ "/org/apache/mina/mina-core/2.0.7/mina-core-2.0.7.jar:" + system
				+ "/org/apache/karaf/shell/org.apache.karaf.shell.console/2.3.7/org.apache.karaf.shell.console-2.3.7.jar";
		// Logs in on this instance's SSH port and runs the single command given, without an
		// interactive session.
		List<String> client = Arrays.asList("java", "-cp", cp, "org.apache.karaf.client.Main", "-a", "" + sshPort, "-u", "karaf", "-p", "karaf", command);
		String res = run(client);
		// now and then the client rejects a valid DSA signature of the host key: log in again
		return res.contains("SignatureException") ? run(client) : res;
	}

	static String run(List<String> command) throws Exception {
		File out = File.createTempFile("cmd", ".out");
		Process p = new ProcessBuilder(new ArrayList<String>(command)).redirectErrorStream(true).redirectOutput(out).start();
		// Waits at most 120 seconds, then reads whatever output the client produced and deletes
		// the temp file.
		p.waitFor(120, TimeUnit.SECONDS);
		String res = read(out);
		out.delete();
		return res;
	}

	void stop() throws Exception {
		if (process != null && process.isAlive()) {
			// destroy asks the process to end, then the call waits up to 60 seconds for it to
			// exit.
			process.destroy();
			process.waitFor(60, TimeUnit.SECONDS);
		}
	}
}
