/*
 * Integration test that copies the built distribution and adds a module bundle assembled from the
 * SampleModule classes, a jar without manifest, two starter files and a feature file. It starts
 * one instance with profile dev enabled and waits for its ready message. The tests then read the
 * console output, karaf.log, the dump files and the output of shell commands. They check error
 * reporting, per-profile configuration reaching the module, management readiness and what the
 * dumps contain.
 */
package com.evvador.spfab.distribution;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.spfab.distribution.module.SampleModule;

/**
 * Runs a copy of the distribution with a module bundle and a feature of role "system", a starter
 * file naming a module jar that is not there, a jar without manifest and no external messages file.
 */
public class SpfabModulesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static SpfabServer server;

	@BeforeClass
	public static void start() throws Exception {
		File home = new File(tmp.getRoot(), "home");
		// cp -a makes a private copy, so the files added below don't alter HOME, which other
		// SpfabServer users share.
		SpfabServer.run(java.util.Arrays.asList("cp", "-a", SpfabServer.HOME.getPath(), home.getPath()));
		makeModule(new File(home, "components/sample-module.jar"));
		JarOutputStream noManifest = new JarOutputStream(new FileOutputStream(new File(home, "components/nomanifest.jar")));
		noManifest.putNextEntry(new JarEntry("a.txt"));
		noManifest.close();
		// With the external messages file removed, startup is still expected to reach the ready
		// message.
		new File(home, "etc/spfab.externalMessages.properties").delete();
		// missing-module has no jar in components; the tests expect installation to end with
		// errors, and the dump still lists missing-module among the role modules.
		SpfabServer.write(new File(home, "components/sample.system.properties"),
				"Feature[sample-feature].MgmtId=sample\nModule[sample-module].External=false\nModule[missing-module].External=false\n");
		// nosuchrole is not one of the roles whose lists the dump test checks, and other-module is
		// expected to be absent from those lists.
		SpfabServer.write(new File(home, "components/other.nosuchrole.properties"), "Module[other-module].External=false\n");
		SpfabServer.write(new File(home, "features/sample-feature.xml"), "<features name=\"sample\">\n<feature name=\"sample-feature\" version=\"1.0.0\">\n"
				+ "<bundle>file:components/sample-module.jar</bundle>\n</feature>\n"
				+ "<feature name=\"sample-extra\" version=\"1.0.0\">\n<feature>sample-feature</feature>\n</feature>\n</features>\n");
		// Only dev is enabled, yet the test expects prod values as well. sample.port has no
		// generic value, so dev.port comes from the profile, while dev.name falls back to the
		// generic name.
		server = new SpfabServer(tmp.getRoot(), "mod", "spfab-profiles.enabled=dev\nsample.name=generic\nspfab-profile.dev.sample.port=9000\n"
				+ "spfab-profile.prod.sample.name=prodName\nspfab-profile.prod.sample.port=9001\n", home);
		server.start();
		// Waits up to 240 seconds for the ready line; if it doesn't appear, the console output
		// becomes the failure message.
		assertTrue(server.output(), server.await("spfab-core-005 SPFAB ready in", 240));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static void makeModule(File jar) throws Exception {
		Manifest manifest = new Manifest();
		Attributes atts = manifest.getMainAttributes();
		atts.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		atts.putValue("Bundle-ManifestVersion", "2");
		atts.putValue("Bundle-SymbolicName", "sample-module");
		atts.putValue("Bundle-Version", "1.0.0");
		atts.putValue("Bundle-Activator", SampleModule.class.getName());
		atts.putValue("Import-Package", "org.osgi.framework,com.evvador.spfab.core.logging,com.evvador.spfab.core.services.configuration.extensions,"
				+ "com.evvador.spfab.core.services.management.extensions,com.evvador.spfab.core.services.registry,com.evvador.spfab.core.services.registry.extensions");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		// Copies every file in the compiled SampleModule package directory into the jar; this
		// needs the classes to be on the file system, since the resource URI is turned into a
		// File.
		String prefix = SampleModule.class.getPackage().getName().replace('.', '/') + "/";
		File dir = new File(SampleModule.class.getResource("/" + prefix).toURI());
		for (File file : dir.listFiles()) {
			out.putNextEntry(new JarEntry(prefix + file.getName()));
			InputStream in = new java.io.FileInputStream(file);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
		}
		out.close();
	}

	@Test
	public void moduleGetsItsConfigurationAndReadinessWaitsForIt() throws Exception {
		String out = server.output();
		// Module installation reports errors, yet feature installation still completes and the
		// instance still reaches readiness.
		assertTrue(out, out.contains("spfab-core-002 Modules installation completed with errors"));
		assertTrue(out, out.contains("spfab-core-003 Features installation completed"));
		assertTrue(server.log().contains("nomanifest.jar - ERROR_EXTRACTING_INFO_FROM_MANIFEST - "));
		// sfreg:list prints each entry as {context}key=value, and the validated entry is expected
		// to hold only the generic name.
		String list = server.shell("sfreg:list");
		assertTrue(list, list.contains("{sample}name=generic"));
		assertTrue(list, list.contains("{sample}dev.port=9000"));
		assertTrue(list, list.contains("{sample}dev.name=generic"));
		assertTrue(list, list.contains("{sample}prod.name=prodName"));
		assertTrue(list, list.contains("{sample}validated={name=generic}"));
		assertTrue(server.shell("sfreg:get sample logged").contains("sample:logged={sample}logged=true"));
		assertTrue(server.shell("sfmgmt:list").contains("sample - STARTED - configured: true"));
		// Readiness covers both the core and sample management ids, as the log line of the
		// registered readiness extension shows.
		assertTrue(server.log().contains("Registered SPFAB-Ready Registry extension for management IDs: [core, sample]"));
		assertTrue(server.shell("sfreg:get mgmt ready").contains("ready=true"));
	}

	@Test
	public void dumpsListRolesComponentsAndModules() throws Exception {
		// The installation errors at startup write a system dump into the log directory, and its
		// reason line names the failed installation.
		File[] sysDumps = new File(server.dataDir(), "log").listFiles((dir, name) -> name.startsWith("spfab.dump.sys."));
		assertTrue(sysDumps.length > 0);
		assertTrue(SpfabServer.read(sysDumps[0]).contains("Reason: Module/Features installation completed with errors"));
		String dump = server.shell("sfmgmt:dump -v");
		// The role component and module lists are printed one per line with a leading space and in
		// sorted order, and they include missing-module even though its jar is absent.
		assertTrue(dump, dump.contains("Roles components:\n sample-module"));
		assertTrue(dump, dump.contains("Roles modules:\n missing-module\n sample-module"));
		assertTrue(dump, dump.contains("sample dump {"));
	}
}
