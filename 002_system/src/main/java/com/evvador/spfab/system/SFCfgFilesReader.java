package com.evvador.spfab.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads spfab properties files (configuration, jvm and external messages files).
 */
public final class SFCfgFilesReader {

	/**
	 * Loads the file in the java.util.Properties format. Configuration files get their values
	 * trimmed; the external messages file keeps them as written, so a SEPARATOR such as " - " keeps
	 * its spaces. An unreadable file throws.
	 */
	public static Map<String, String> extractProperties(File file, boolean trimValues) {
		Properties props = load(file);
		Map<String, String> res = new HashMap<String, String>();
		for (String key : props.stringPropertyNames()) {
			String value = props.getProperty(key);
			res.put(key, trimValues ? value.trim() : value);
		}
		return res;
	}

	/**
	 * Loads the file in the java.util.Properties format; an unreadable file throws.
	 */
	static Properties load(File file) {
		Properties props = new Properties();
		try {
			InputStream is = new FileInputStream(file);
			try {
				props.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to read properties from " + file.getAbsolutePath(), e);
		}
		return props;
	}

	private SFCfgFilesReader() {}
}
