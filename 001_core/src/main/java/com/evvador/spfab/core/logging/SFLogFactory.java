package com.evvador.spfab.core.logging;

/**
 * Class factory for {@link SFLog} objects.
 *
 */
public final class SFLogFactory {

	/**
	 * Returns a new logger on each call; nothing is cached per class.
	 */
	public static SFLog getLog(Class<?> clazz) {
		return new Slf4jBasedLog(clazz);
	}
	
	private SFLogFactory() {
		// no creation
	}
}
