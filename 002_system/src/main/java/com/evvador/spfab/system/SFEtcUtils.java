package com.evvador.spfab.system;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes the container's "<pid>.cfg" files.
 */
public final class SFEtcUtils {

	/**
	 * Properties of dir/pid.cfg; empty when the file is missing.
	 */
	public static Properties getPropertiesForPid(File dir, String pid) {
		File file = new File(dir, pid + ".cfg");
		return file.isFile() ? SFCfgFilesReader.load(file) : new Properties();
	}

	/**
	 * Writes pid.cfg into the current etc directory, which FileInstall watches.
	 */
	public static void writeCurrentCfg(String pid, Properties properties) {
		File file = new File(SFSystem.CURRENT_ETC_DIR, pid + ".cfg");
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				properties.store(os, null);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to write " + file.getAbsolutePath(), e);
		}
	}

	private SFEtcUtils() {}
}
