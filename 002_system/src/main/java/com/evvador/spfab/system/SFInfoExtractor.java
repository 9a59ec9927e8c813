/*
 * Builds one report line per jar file from its file name, an id and a version from the manifest,
 * and the SHA-1 of the file's bytes, each followed by " - ". The constructor reads the manifest
 * main attributes once. appendInfo then asks the subclass whether they hold the id it needs, and
 * either lets it append id and version or writes an error marker. Jar reads ProjectArtifactId and
 * ProjectVersion, while Bundle reads the OSGi Bundle-SymbolicName and Bundle-Version. appendHeader
 * writes the title line that goes before the entries.
 */
package com.evvador.spfab.system;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

abstract class SFInfoExtractor {
	final File file;
	Attributes atts;

	static final String DELIM = " - ";

	static class Jar extends SFInfoExtractor {

		Jar(File file) {
			super(file);
		}

		void appendVersionInfo(StringBuilder builder) {
			// Only the id is checked by isValid, so a missing ProjectVersion is appended as the
			// text "null".
			builder.append(atts.getValue("ProjectArtifactId")).append(DELIM).append(atts.getValue("ProjectVersion")).append(DELIM);
		}

		boolean isValid() {
			return atts.getValue("ProjectArtifactId") != null;
		}
	}

	static class Bundle extends SFInfoExtractor {

		Bundle(File file) {
			super(file);
		}

		void appendVersionInfo(StringBuilder builder) {
			builder.append(atts.getValue("Bundle-SymbolicName") + DELIM + atts.getValue("Bundle-Version") + DELIM);
		}

		boolean isValid() {
			return atts.getValue("Bundle-SymbolicName") != null;
		}
	}

	/**
	 * Hashes the whole file with a fresh digest, and a read failure stops the report with a
	 * RuntimeException naming the file.
	 */
	private static void appendDigest(StringBuilder builder, File file) {
		SFDigest digest = new SFDigest();
		try {
			digest.update(file);
		} catch (IOException e) {
			throw new RuntimeException("Unable to evaluate sha1 from " + file, e);
		}
		builder.append(digest.digest());
	}

	private static Attributes extractManifestAtts(File file) {
		JarFile jarFile = null;
		try {
			try {
				jarFile = new JarFile(file);
			}
			catch (IOException e) {
				throw new RuntimeException("Unable to read jar file " + file, e);
			}
			Manifest manifest;
			try {
				manifest = jarFile.getManifest();
			}
			catch (IOException e) {
				throw new RuntimeException("Unable to read manifest from " + jarFile, e);
			}
			// The attributes are used after the jar is closed below. A failure to close is
			// ignored, since the attributes have already been read. Without a manifest they are
			// empty, so the line gets the error marker.
			return (manifest == null) ? new Attributes() : manifest.getMainAttributes();
		}
		finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				}
				catch (IOException ignored) {
				}
			}
		}
	}

	static void appendHeader(StringBuilder builder) {
		builder.append("Jars info (filename - id " + DELIM + " version " + DELIM + " sha1):").append(String.format("%n"));
	}

	SFInfoExtractor(File file) {
		this.file = file;
		this.atts = extractManifestAtts(file);
	}

	/**
	 * For example "  a.jar - my-id - 1.0 - " followed by the 40-character hash and the platform
	 * line separator.
	 */
	void appendInfo(StringBuilder builder) {
		builder.append("  ");
		builder.append(file.getName() + DELIM);
		if (isValid()) {
			appendVersionInfo(builder);
		} else {
			builder.append("ERROR_EXTRACTING_INFO_FROM_MANIFEST" + DELIM);
		}
		appendDigest(builder, file);
		builder.append(String.format("%n"));
	}

	abstract void appendVersionInfo(StringBuilder builder);

	abstract boolean isValid();
}
