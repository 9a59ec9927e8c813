/*
 * Produces the core component's management dump and status. getDump appends sections to one
 * StringWriter in a fixed order: version basics, jar list, roles, OSGi status, a dump of all
 * threads, then the text of configuration files from four framework directories through dumpFiles.
 * A failed OSGi status query is logged and shows up as "null". A failed thread dump aborts the
 * whole dump with SFRuntimeException. The reported status is always running.
 */
package com.evvador.spfab.core;

import com.evvador.spfab.core.exceptions.SFRuntimeException;
import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.services.management.extensions.SFManagementExtensionAdapter;
import com.evvador.spfab.core.services.management.extensions.SFStatusDescription;
import com.evvador.spfab.core.temp.spxp.utils.ThreadDump;
import com.evvador.spfab.core.utils.SFFrameworkUtils;
import com.evvador.spfab.system.SFStringUtils;
import com.evvador.spfab.system.SFSystem;
import com.evvador.spfab.system.SFVersion;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringWriter;

import org.apache.commons.io.FileUtils;

public class CoreManagementExtension extends SFManagementExtensionAdapter {

	private static final SFLog LOG = SFLogFactory
			.getLog(CoreManagementExtension.class);

	/**
	 * Writes a banner for the directory, then every file whose name ends in a dot plus one of the
	 * extensions. For example, {"properties","cfg"} match app.cfg but not a file named cfg or
	 * app.cfg.bak.
	 */
	private static void dumpFiles(final StringWriter writer, File directory,
			final String... extensions) {

		writer.write(SFStringUtils.NL + SFStringUtils.NL
				+ "*************** DIRECTORY "
				+ directory.getAbsolutePath()
				+ " ***************" + SFStringUtils.NL
				+ SFStringUtils.NL);

		File[] files = directory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {

				for (String extension : extensions) {
					if (name.endsWith("." + extension)) {

						return true;
					}
				}

				return false;
			}
		});
		// listFiles yields null when the path is not a readable directory, and the method then
		// returns after the opening banner without writing the closing one.
		if (files == null) {
			return;
		}

		for (File file : files) {

			writer.write(SFStringUtils.NL + SFStringUtils.NL
					+ "----------- FILE "
					+ file.getAbsolutePath() + "-----------"
					+ SFStringUtils.NL + SFStringUtils.NL);

			// An unreadable file is logged and its content skipped, but its separator line is
			// still written.
			try {
				// Reads the file with the platform default charset.
				writer.write(FileUtils.readFileToString(file));
			} catch (IOException e) {

				LOG.error(e, "getDump");
			}

			writer.write("------------------------------------------------------------------"
					+ SFStringUtils.NL + SFStringUtils.NL);
		}

		writer.write(SFStringUtils.NL
				+ SFStringUtils.NL
				+ "************************************************************"
				+ SFStringUtils.NL + SFStringUtils.NL);
	}

	@Override
	public String getDump() {

		LOG.trace("Creating spfab-core dump");

		StringWriter writer = new StringWriter();

		writer.write("Version BASIC INFO" + SFStringUtils.NL);
		writer.write(SFVersion.getBasicinfo() + SFStringUtils.NL
				+ SFStringUtils.NL + SFStringUtils.NL);

		writer.write("Version JARS INFO" + SFStringUtils.NL);
		writer.write(SFVersion.getJarsInfo() + SFStringUtils.NL
				+ SFStringUtils.NL + SFStringUtils.NL);

		writer.write("ROLES INFO" + SFStringUtils.NL);
		writer.write(SFVersion.getRolesInfoAsString() + SFStringUtils.NL
				+ SFStringUtils.NL + SFStringUtils.NL);

		String osgiStatus = null;

		try {
			osgiStatus = SFFrameworkUtils
					.osgiStatus(getClass());

		} catch (Exception e) {

			LOG.error(e, "Failed to retrieve OSGi status");
		}

		writer.write("OSGI STATUS" + SFStringUtils.NL);
		// String concatenation renders a null status as the text null.
		writer.write(osgiStatus + SFStringUtils.NL
				+ SFStringUtils.NL + SFStringUtils.NL);

		writer.write("Thread dump:" + SFStringUtils.NL
				+ SFStringUtils.NL);

		try {
			new ThreadDump(writer).dumpAllMXBean();
		} catch (IOException e) {

			throw new SFRuntimeException(e);
		}

		dumpFiles(writer, SFSystem.CURRENT_ETC_DIR,
				"cfg");
		dumpFiles(writer, SFSystem.COMPONENTS_DIR,
				"properties");
		// ETC_DIR is matched on three extensions. Within each directory, files follow the order
		// listFiles returns, which is not sorted.
		dumpFiles(writer, SFSystem.ETC_DIR,
				"properties", "cfg", "script");

		dumpFiles(writer, SFSystem.FEATURES_DIR, "xml");

		LOG.info("Created spfab-core dump");

		return writer.toString();
	}

	@Override
	public String getManagementId() {

		return CoreActivator.PID;
	}

	@Override
	public SFStatusDescription getStatusDescription() {

		return new SFStatusDescription(true, "Running");

	}

}
