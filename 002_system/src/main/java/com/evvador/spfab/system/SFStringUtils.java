package com.evvador.spfab.system;

/**
 * String helpers shared by the system and the core bundle.
 */
public final class SFStringUtils {

	/** Platform line separator, used to build reports and dumps */
	public static final String NL = String.format("%n");

	private SFStringUtils() {}
}
