/*
 * Tests that RegistryImpl.getProperty without a timeout asks the extension once and returns null,
 * while the variant with a timeout keeps asking until the content appears.
 */
package com.evvador.spfab.core.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvador.spfab.core.services.registry.extensions.SFPropertyContent;
import com.evvador.spfab.core.services.registry.extensions.SFRegistryExtension;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class RegistryImplTest {

	@Test
	public void lookupWithTimeoutWaitsForTheContent() {
		// The stub returns null for about 1.5 seconds and then v. The 5000 ms timeout has to cover
		// that wait, and the counter shows that the untimed call made exactly one lookup.
		final long availableAt = System.currentTimeMillis() + 1500;
		final int[] lookups = { 0 };
		RegistryImpl registry = new RegistryImpl(Collections.<SFRegistryExtension>singletonList(new SFRegistryExtension() {
			public String getContext() {
				return "ctx";
			}

			public SFPropertyContent getPropertyContent(String key) {
				lookups[0]++;
				return System.currentTimeMillis() < availableAt ? null : new SFPropertyContent("v");
			}

			public Set<String> listPropertyKeys() {
				return Collections.emptySet();
			}

			public boolean setPropertyContent(String key, String value) {
				return false;
			}
		}));

		assertNull(registry.getProperty("ctx", "k"));
		assertEquals(1, lookups[0]);
		assertEquals("v", registry.getProperty("ctx", "k", 5000).getValue());
	}
}
