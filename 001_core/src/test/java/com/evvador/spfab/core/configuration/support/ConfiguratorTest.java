/*
 * Tests Configurator, which fills the public fields of a target object from property keys such as
 * Feature[f1].MgmtId or sb.str. Indexed keys create map entries, and DEFAULT entries supply values
 * to the other entries. A value that doesn't parse, or a missing file, raises the matching
 * ConfigurationException subclass. validate reports the dotted key of the nested property that
 * fails, including fields inherited from a superclass.
 */
package com.evvador.spfab.core.configuration.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvador.spfab.core.starter.CfgStarter;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfiguratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void starterFileFillsFeaturesAndModulesWithDefaults() throws Exception {
		File file = tmp.newFile("x.system.properties");
		FileWriter writer = new FileWriter(file);
		// unknown.key matches no field and the fill still succeeds; the Feature entry gets the
		// Name f1 from its index.
		writer.write("Feature[f1].MgmtId=m1\nModule[DEFAULT].External=yes\nModule[other].Name=other\nunknown.key=1\n");
		writer.close();
		CfgStarter starter = new CfgStarter();

		new Configurator().fillWithoutLockingCfgFile(starter, file.getAbsolutePath(), "");

		assertEquals("f1", starter.Feature.get("f1").Name);
		assertEquals("m1", starter.Feature.get("f1").MgmtId);
		// a module without its own value inherits the DEFAULT one
		assertTrue(starter.Module.get("other").External);
		assertEquals("other", starter.Module.get("other").Name);
	}

	@Test
	public void defaultKeysSortFirstAndEqualKeysMatch() {
		// The comparator puts keys that contain [DEFAULT] ahead of the others, so a[DEFAULT].x
		// sorts before a. Equal keys compare as equal, so the four inputs leave three keys.
		TreeSet<String> keys = new TreeSet<String>(new MapKeySorterToManageDefault("DEFAULT"));
		keys.addAll(Arrays.asList("b", "a[DEFAULT].x", "a", "b"));
		assertEquals(Arrays.asList("a[DEFAULT].x", "a", "b"), new ArrayList<String>(keys));
	}

	@Test
	public void valueThatDoesNotParseIsReported() throws Exception {
		Properties props = new Properties();
		// maybe is not a boolean, so filling External must throw IllegalConfigurationException,
		// and the exception must name the exact key.
		props.put("Module[mod].External", "maybe");
		try {
			new Configurator().fill(new CfgStarter(), props);
			fail();
		} catch (IllegalConfigurationException e) {
			assertEquals("Module[mod].External", e.getPropertyKey());
		}
	}

	@Test
	public void missingFileIsReported() {
		try {
			// A path that doesn't exist must give the ConfigFileNotFoundException subclass, not
			// just any ConfigurationException.
			new Configurator().fillWithoutLockingCfgFile(new CfgStarter(), new File(tmp.getRoot(), "none").getAbsolutePath(), null);
			fail();
		} catch (ConfigurationException e) {
			assertTrue(e instanceof ConfigFileNotFoundException);
		}
	}

	@Test
	public void validationNamesTheNestedProperty() throws Exception {
		Properties props = new Properties();
		props.put("sb.str", "pippo");
		SampleBean bean = new SampleBean();
		Configurator configurator = new Configurator();
		// fill accepts pippo; only validate rejects it, through the nested bean, and it reports
		// the dotted path sb.str as the key.
		configurator.fill(bean, props);
		try {
			configurator.validate(bean);
			fail();
		} catch (IllegalConfigurationException e) {
			assertEquals("sb.str", e.getPropertyKey());
		}
	}

	/**
	 * Base validates nothing itself, so any failure has to come from its nested sb field.
	 */
	public static class Base implements Validator {
		private static final long serialVersionUID = 1L;
		public SampleBean sb;

		public void validate() {
		}
	}

	public static class Sub extends Base {
		private static final long serialVersionUID = 1L;
		public String name;
	}

	@Test
	public void validationVisitsInheritedFieldsAndNoSubclassField() throws Exception {
		Properties props = new Properties();
		props.put("sb.str", "pippo");
		props.put("name", "n");
		Sub sub = new Sub();
		Configurator configurator = new Configurator();
		configurator.fill(sub, props);
		// A new Base has no sb value, and validating it must not throw. sub inherits sb from Base,
		// so validation has to look at superclass fields to find the bad value.
		configurator.validate(new Base());
		try {
			configurator.validate(sub);
			fail();
		} catch (IllegalConfigurationException e) {
			assertEquals("sb.str", e.getPropertyKey());
		}
	}
}
