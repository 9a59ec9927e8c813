package com.evvador.spfab.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/* To create snapshots used to determine if clean is necessary */
public final class SFLastRunSnapshotCreator {

	private final static Logger LOG = SFBootstrapLogFactory.getLogger(SFLastRunSnapshotCreator.class);

	private final File[] snapshotDirectories;
	private final File[] snapshotFiles;

	/**
	 * @param rootPropertiesFiles the first level of properties file. I.e. spfab.cfg and spfabx.cfg
	 * @param out the files included so far, filled and returned
	 * @return a set of files which are included (transitively) in rootPropertiesFiles. Used to take a snapshot of the system.
	 */
	private static Set<File> getRecursivelyIncludedFiles(Set<File> rootPropertiesFiles, final Set<File> out) {

		// A file that can't be read is still returned if it was included, but its own includes are
		// not followed.
		for (File propertyFile : rootPropertiesFiles) {
			if (propertyFile.canRead()) {
				final Map<String, String> props = SFCfgFilesReader.extractProperties(propertyFile, true);
				// the recursive inclusion of configuration files occurs only for entries beginning with <spfab-include>
				for (Map.Entry<String, String> entry : props.entrySet()) {
					String key = entry.getKey();
					if (key.startsWith("spfab-include.") ||
							key.startsWith("spfab-include-profile.")) {
						String includedFileName = entry.getValue();
						File includedFile = new File(includedFileName);
						if (!includedFile.isAbsolute()) {
							// Relative include paths resolve against the configuration directory,
							// not the working directory.
							includedFile = new File(SFSystem.CFG_DIR, includedFileName);
						}
						// A file already included is not followed again, so include cycles end
						if (out.add(includedFile)) {
							HashSet<File> hashSet = new HashSet<File>();
							hashSet.add(includedFile);
							getRecursivelyIncludedFiles(hashSet, out);
						}
					}
				}
			}
		}
		return out;
	}

	private static void updateDigest(final SFDigest messageDigest, File file) throws IOException {
		LOG.fine("updateDigest: " + file.getAbsolutePath());

		// Mixing in modification time and absolute path means touching or moving a file changes
		// the snapshot even if its content is unchanged.
		messageDigest.update(Long.toString(file.lastModified()));
		messageDigest.update(file.getAbsolutePath());
		messageDigest.update(file);
	}

	public SFLastRunSnapshotCreator() {
		snapshotDirectories = new File[]{SFSystem.COMPONENTS_DIR, SFSystem.ETC_DIR, SFSystem.FEATURES_DIR,
				SFSystem.EXTERNAL_MODULES_DIR};

		// files relevant for a snapshot: spfab property files, spfab.jar, spfab jvm properties file,
		// ext modules config files and the files they include
		List<File> extraConfigurationFiles = SFSystem.getExtraConfigurationFiles();

		final HashSet<File> rootPropertiesFiles = new HashSet<File>();
		rootPropertiesFiles.add(SFSystem.MAIN_CFG_FILE);
		rootPropertiesFiles.addAll(extraConfigurationFiles);
		Set<File> recursivelyIncludedFiles = getRecursivelyIncludedFiles(rootPropertiesFiles, new HashSet<File>());

		HashSet<File> fileSet = new HashSet<File>();
		fileSet.add(SFSystem.MAIN_JAR);
		fileSet.add(SFSystem.MAIN_CFG_FILE);
		fileSet.add(SFSystem.JVM_PROPERTIES_FILE);
		fileSet.addAll(extraConfigurationFiles);
		fileSet.addAll(recursivelyIncludedFiles);

		// HashSet order varies between runs. Sorting keeps the digest input order stable, so equal
		// file sets give equal digests.
		snapshotFiles = fileSet.toArray(new File[fileSet.size()]);
		Arrays.sort(snapshotFiles);
	}

	public SFLastRunSnapshotCreator(File[] snapshotDirectories, File[] snapshotFiles) {
		// Either array may be null or empty, but not both.
		if (snapshotDirectories == null || snapshotDirectories.length == 0) {
			if (snapshotFiles == null || snapshotFiles.length == 0) {
				throw new IllegalArgumentException();
			}
		}
		this.snapshotDirectories = snapshotDirectories;
		this.snapshotFiles = snapshotFiles;
	}

	/**
	 * @return true if a clean action must be executed to get a coherent system.
	 */
	public boolean isCleanNeeded() {
		if (!SFSystem.LAST_RUN_SNAPSHOT_FILE.canRead()) {
			return true;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(SFSystem.LAST_RUN_SNAPSHOT_FILE));
			String previousSnapshot = reader.readLine();
			if (previousSnapshot == null) {
				return true;
			}
			return !previousSnapshot.equals(generateSnapshotDigest());
		}
		catch (IOException e) {
			LOG.log(Level.SEVERE, "Exception reading file " + SFSystem.LAST_RUN_SNAPSHOT_FILE.getAbsolutePath(), e);
			return true;
		}
		finally {
			try {
				reader.close();
			}
			catch (Exception e) {
			}
		}
	}

	public void updateSnapshot() {
		try {
			PrintWriter printWriter = new PrintWriter(SFSystem.LAST_RUN_SNAPSHOT_FILE);
			try {
				// Written without a line terminator. isCleanNeeded compares only the first line.
				printWriter.print(generateSnapshotDigest());
			}
			finally {
				printWriter.close();
			}
		}
		catch (FileNotFoundException e) {
			throw new RuntimeException("Error updating snapshot", e);
		}
	}

	String generateSnapshotDigest() {
		try {
			final SFDigest messageDigest = new SFDigest();
			LOG.info("Snapshot generation for directories:" + Arrays.toString(snapshotDirectories));
			if (snapshotDirectories != null) {
				// Only regular files directly inside each directory count; subdirectories are not
				// descended. The listing is sorted for a stable digest order.
				for (File dir : snapshotDirectories) {
					File[] listFiles = dir.listFiles();
					Arrays.sort(listFiles);
					for(File file : listFiles) {
						if (file.isFile()) {
							updateDigest(messageDigest, file);
						}
					}
				}
			}
			LOG.info("Snapshot generation for files:" + Arrays.toString(snapshotFiles));
			if (snapshotFiles != null) {
				for (File file : snapshotFiles) {
					// Listed files that can't be read are skipped rather than failing the
					// snapshot.
					if (file.canRead()) {
						updateDigest(messageDigest, file);
					}
				}
			}
			return messageDigest.digest();
		}
		catch (Exception e) {
			// Any failure, including a directory that can't be listed, surfaces as one
			// RuntimeException.
			throw new RuntimeException("Error generating snapshot", e);
		}
	}
}
