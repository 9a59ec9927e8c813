/*
 * Resolves the base directories from SPFAB_ properties when the class loads, and provides the
 * checkRead and mkdirs helpers that SFSystem reuses. Static initialisers run in textual order, so
 * HOME_DIR is set at its declaration before the static block derives COMPONENTS_DIR and MAIN_JAR
 * from it. Paths that must exist go through checkRead, which throws and so fails class
 * initialisation, while writable areas go through mkdirs.
 */
package com.evvador.spfab.system;

import static com.evvador.spfab.system.SFSystemConst.Env.SPFAB_BASE_DATA;
import static com.evvador.spfab.system.SFSystemConst.Env.SPFAB_EXTERNAL_MODULES;
import static com.evvador.spfab.system.SFSystemConst.Env.SPFAB_HOME;
import static com.evvador.spfab.system.SFSystemConst.Env.SPFAB_LOG;
import static com.evvador.spfab.system.SFSystemConst.Env.SPFAB_TEMP;
import static com.evvador.spfab.system.SFSystemConst.Env.SPFAB_TRACE;

import java.io.File;

public class SFSystemInternal {

	public static final File BASE_DATA_DIR;
	public static final File COMPONENTS_DIR;
	public static final File EXTERNAL_MODULES_DIR;
	// At the moment this property is mandatory
	public static final File HOME_DIR = checkRead(SFPropertiesRetriever.resolveProperty(SPFAB_HOME));
	public static final File LOG_DIR;
	public static final File MAIN_JAR;
	public static final File TEMP_DIR;
	public static final File TRACE_DIR;

	private static File checkRead(File file) {
		if(!file.canRead()) {
			throw new RuntimeException("Can't read file/directory: " + file.getAbsolutePath());
		}
		return file;
	}

	protected static File checkRead(File parent, String filename) {
		return checkRead(new File(parent, filename));
	}
	
	protected static File checkRead(String filename) {
		return checkRead(new File(filename));
	}

	/**
	 * The boolean result of File.mkdirs is not checked, so the File is returned in every case and
	 * a missing directory only shows up when it is used.
	 */
	protected static File mkdirs(String pathname) {
		File dir = new File(pathname);
		dir.mkdirs();
		return dir;
	}

	static {
		BASE_DATA_DIR = mkdirs(SFPropertiesRetriever.resolveProperty(SPFAB_BASE_DATA));
		EXTERNAL_MODULES_DIR = checkRead(SFPropertiesRetriever.resolveProperty(SPFAB_EXTERNAL_MODULES));
		LOG_DIR = mkdirs(SFPropertiesRetriever.resolveProperty(SPFAB_LOG));
		TRACE_DIR = mkdirs(SFPropertiesRetriever.resolveProperty(SPFAB_TRACE));
		TEMP_DIR = mkdirs(SFPropertiesRetriever.resolveProperty(SPFAB_TEMP));

		COMPONENTS_DIR = checkRead(HOME_DIR, "components");

		MAIN_JAR = checkRead(HOME_DIR, "lib/spfab-main.jar");
	}

	/**
	 * Protected so that SFSystem can extend this class.
	 */
	protected SFSystemInternal() {}

}
