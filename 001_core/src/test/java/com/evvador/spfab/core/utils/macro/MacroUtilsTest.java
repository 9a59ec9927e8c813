/*
 * Tests the macro resolver that MacroUtils.newMacroResolver builds from a macro manager's list,
 * here a custom upper macro and the env macro. Nested ${...} calls resolve innermost first, and a
 * stray } before a macro is kept as text. An unknown macro throws, unless ignoreMissing is set, in
 * which case its text is left unchanged. One test checks that ExtensionListenerUtils.addExtension
 * refuses a duplicate id and keeps the first value.
 */
package com.evvador.spfab.core.utils.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evvador.spfab.core.configuration.macros.EnvMacro;
import com.evvador.spfab.core.services.configuration.SFConfigurationMacroManager;
import com.evvador.spfab.core.services.configuration.extensions.OneParamMacro;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationMacro;
import com.evvador.spfab.core.utils.ExtensionListenerUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class MacroUtilsTest {

	private static MacroResolver resolver(boolean ignoreMissing) {
		// The macro is registered as upper but called as UPPER in the tests, so the resolver is
		// expected to match names without regard to case.
		final SFConfigurationMacro upper = new OneParamMacro("upper") {
			@Override
			protected String execute(String param) {
				return param.toUpperCase();
			}
		};
		return MacroUtils.newMacroResolver(new SFConfigurationMacroManager() {
			public SFConfigurationMacro getMacro(String name) {
				return null;
			}

			public Collection<SFConfigurationMacro> getMacros() {
				return Arrays.asList(upper, new EnvMacro());
			}
		}, ignoreMissing);
	}

	@Test
	public void nestedMacrosResolveInnermostFirst() {
		// env(SPFAB_TEST_NAME) resolves to the system property set here, abc, which upper then
		// turns into ABC.
		System.setProperty("SPFAB_TEST_NAME", "abc");
		assertEquals("x-ABC-y", resolver(false).resolve("x-${UPPER(${env(SPFAB_TEST_NAME)})}-y"));
	}

	@Test
	public void closingBraceBeforeTheMacroIsKept() {
		assertEquals("a}b-X", resolver(false).resolve("a}b-${UPPER(x)}"));
	}

	@Test
	public void duplicatedExtensionIdKeepsTheFirst() {
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		ExtensionListenerUtils.addExtension(map, "id", "first");
		try {
			ExtensionListenerUtils.addExtension(map, "id", "second");
			fail();
		} catch (RuntimeException e) {
			assertEquals("first", map.get("id"));
		}
	}

	@Test(expected = RuntimeException.class)
	public void unknownMacroFails() {
		resolver(false).resolve("${nope}");
	}

	@Test
	public void unknownMacroIsKeptWhenIgnored() {
		assertEquals("a ${nope(1)} b", resolver(true).resolve("a ${nope(1)} b"));
	}
}
