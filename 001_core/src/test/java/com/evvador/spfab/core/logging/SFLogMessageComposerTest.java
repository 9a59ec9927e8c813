/*
 * Tests SFLogMessageComposer.compose. Each {} takes the next parameter, and arrays print with
 * nested brackets. When placeholders and parameters don't match, the result starts with a
 * bad-format marker and marks each missing or unbound parameter.
 */
package com.evvador.spfab.core.logging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SFLogMessageComposerTest {

	private final SFLogMessageComposer composer = new SFLogMessageComposer();

	@Test
	public void placeholdersTakeParamsInOrder() {
		assertEquals("a 1 b [x, [2, 3]]", composer.compose("a {} b {}", 1, new Object[] { "x", new int[] { 2, 3 } }));
	}

	@Test
	public void missingAndUnboundParamsAreMarked() {
		assertEquals("![Bad message format, check your syntax]! a 1 b [MISSING PARAM]", composer.compose("a {} b {}", 1));
		assertEquals("![Bad message format, check your syntax]! x UNBOUND PARAMETERS: [1] [2]", composer.compose("x", 1, 2));
	}
}
