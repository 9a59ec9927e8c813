/*
 * Tests how PropsByPidExtractor groups properties files into per-pid maps. The first segment of a
 * key becomes the pid, and the rest is stored under a generic_ or profile_<name>. prefix. Include
 * directives pull in other files, a file that includes itself is rejected, and a key set in two
 * top-level files puts its pid in the error set. The last test checks that
 * ConfigurationExtension2Config merges profile values over generic ones, while
 * ConfigurationExtensionConfig refuses profile keys.
 */
package com.evvador.spfab.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropsByPidExtractorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
		return file;
	}

	private PropsByPidExtractor.PropsByPid extract(File file, Set<String> errors) throws Exception {
		return PropsByPidExtractor.extractPropsByPid(Collections.singleton(file), errors);
	}

	@Test
	public void includesProfilesAndIncludedProfilesAreQualified() throws Exception {
		File included = write("inc.properties", "db.url=fromInclude\ndb.user=u\n");
		File prod = write("extra.prod.properties", "db.pool=5\n");
		// main.properties sets db.url itself, so the expected map keeps main rather than
		// fromInclude, while db.user still comes from the included file. The profile file
		// extra.prod.properties yields profile_prod.pool, and spfab-profile.dev.db.url yields
		// profile_dev.url.
		File main = write("main.properties", "db.url=main\nspfab-include.1=" + included.getAbsolutePath()
				+ "\nspfab-include-profile.1=" + prod.getAbsolutePath() + "\nspfab-profile.dev.db.url=dev\n");

		Map<String, String> db = extract(main, new HashSet<String>()).get("db");

		Map<String, String> expected = new HashMap<String, String>();
		expected.put("generic_url", "main");
		expected.put("generic_user", "u");
		expected.put("profile_prod.pool", "5");
		expected.put("profile_dev.url", "dev");
		assertEquals(expected, db);
	}

	@Test(expected = ConfAdminNotifierException.class)
	public void cycleIsRejected() throws Exception {
		// The file includes its own absolute path, so following includes would never end; the
		// extractor is expected to throw ConfAdminNotifierException instead.
		File main = new File(tmp.getRoot(), "self.properties");
		write("self.properties", "spfab-include.1=" + main.getAbsolutePath() + "\n");
		extract(main, new HashSet<String>());
	}

	@Test
	public void keyRepeatedAcrossTopLevelFilesMarksThePid() throws Exception {
		Set<File> files = new HashSet<File>();
		files.add(write("a.properties", "db.url=a\nlog.level=INFO\n"));
		files.add(write("b.properties", "db.url=b\n"));
		Set<String> errors = new HashSet<String>();

		PropsByPidExtractor.PropsByPid res = PropsByPidExtractor.extractPropsByPid(files, errors);

		// db.url is set in both top-level files, so only pid db is reported; log.level, set once,
		// is still extracted as generic_level.
		assertEquals(Collections.singleton("db"), errors);
		assertEquals("INFO", res.get("log").get("generic_level"));
	}

	@Test
	public void extensionConfigsSplitGenericAndProfileProperties() {
		Map<String, String> props = new HashMap<String, String>();
		props.put("generic_a", "1");
		props.put("generic_b", "2");
		props.put("profile_dev.b", "3");
		// The dev view starts from the generic values and lets profile_dev.b override generic_b,
		// giving a=1 and b=3.
		Map<String, String> dev = new ConfigurationExtension2Config(props, false, false).getMergedPropertiesByProfile().get("dev");
		assertEquals("1", dev.get("a"));
		assertEquals("3", dev.get("b"));
		// The other config class must refuse profile_ keys with a message that mentions profile;
		// reaching the AssertionError means it accepted them.
		try {
			new ConfigurationExtensionConfig(props, false, false);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("profile"));
			return;
		}
		throw new AssertionError("profile properties accepted");
	}
}
