package com.evvador.spfab.system;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * File helpers shared by the system and the core bundle.
 */
public final class SFFilesUtils {

	/**
	 * Absolute path of name, resolved against dir unless it is already absolute.
	 */
	public static String absPath(File dir, String name) {
		File file = new File(name);
		if (!file.isAbsolute()) {
			file = new File(dir, name);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Writes content to file, replacing what it held.
	 */
	public static void createFile(File file, String content) {
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				os.write(content.getBytes());
			} finally {
				os.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to write file " + file.getAbsolutePath(), e);
		}
	}

	public static File[] getFilesInDir(File dir, String suffix) {
		return getFilesInDir(dir, new String[] { suffix });
	}

	/**
	 * Regular files directly in dir whose name ends with one of the suffixes, sorted by name. A
	 * directory that can't be listed gives an empty array.
	 */
	public static File[] getFilesInDir(File dir, final String[] suffixes) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		int count = 0;
		for (File file : files) {
			for (String suffix : suffixes) {
				if (file.isFile() && file.getName().endsWith(suffix)) {
					files[count++] = file;
					break;
				}
			}
		}
		return Arrays.copyOf(files, count);
	}

	private SFFilesUtils() {}
}
