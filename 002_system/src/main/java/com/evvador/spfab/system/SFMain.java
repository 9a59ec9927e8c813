/*
 * Boot entry point. It sets the bootstrap JVM properties and asks the last-run snapshot whether a
 * clean run is needed; if so, it wipes the current etc directory and the bundle cache, then copies
 * etc back in. It then points the Karaf container at the SFSystem home, data and etc directories
 * through system properties, launches it and hands its framework to SFSystem. Finally it blocks
 * until shutdown and exits with the container's exit code.
 */
package com.evvador.spfab.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import org.apache.karaf.main.Main;

/**
 * Starts SPFAB: applies the JVM properties, decides whether the run must be clean, points the
 * container at the SFSystem paths, launches it and waits for its shutdown.
 */
public final class SFMain {

	private static final Logger LOG = SFBootstrapLogFactory.getLogger(SFMain.class);

	public static void main(String[] args) throws Exception {
		SFJvmProperties.setBootstrapSystemProperties();
		SFTimingUtils.addHeader("BOOT");

		boolean cleanRun = new SFLastRunSnapshotCreator().isCleanNeeded();
		SFSystem.setCleanRun(cleanRun);
		if (cleanRun) {
			LOG.info("Clean run: rebuilding " + SFSystem.CURRENT_ETC_DIR + " and the bundle cache");
			// Deleting before copying keeps files that were removed from etc from surviving in the
			// current copy.
			delete(SFSystem.CURRENT_ETC_DIR);
			delete(new File(SFSystem.DATA_DIR, "cache"));
			copyDir(SFSystem.ETC_DIR, SFSystem.CURRENT_ETC_DIR);
		}

		System.setProperty("karaf.home", SFSystem.HOME_DIR.getAbsolutePath());
		System.setProperty("karaf.base", SFSystem.HOME_DIR.getAbsolutePath());
		System.setProperty("karaf.data", SFSystem.DATA_DIR.getAbsolutePath());
		System.setProperty("karaf.instances", new File(SFSystem.DATA_DIR, "instances").getAbsolutePath());
		// FileInstall's "initial" directory, read and written by the core bundle
		System.setProperty("felix.fileinstall.dir", SFSystem.CURRENT_ETC_DIR.getAbsolutePath());

		Main main = new Main(args);
		main.launch();
		// The framework exists only after launch, and it is stored here before the call blocks
		// until shutdown.
		SFSystem.setFramework(main.getFramework());
		main.awaitShutdown();
		main.destroy();
		System.exit(main.getExitCode());
	}

	private static void copyDir(File from, File to) throws IOException {
		to.mkdirs();
		// Recurses into subdirectories and copies each file in 4096-byte chunks, replacing any
		// target file that is already there.
		for (File file : from.listFiles()) {
			File target = new File(to, file.getName());
			if (file.isDirectory()) {
				copyDir(file, target);
			} else {
				InputStream is = new FileInputStream(file);
				try {
					OutputStream os = new FileOutputStream(target);
					try {
						byte[] buffer = new byte[4096];
						int read;
						while ((read = is.read(buffer)) > -1) {
							os.write(buffer, 0, read);
						}
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
			}
		}
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children are deleted first because a directory must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private SFMain() {}
}
