/*
 * Feeds ConfAdminNotifier with the main configuration file plus any extra configuration files
 * SFSystem reports. This happens once at construction and again on each notifyConfigUpdate call.
 */
package com.evvador.spfab.core.configuration;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.services.configuration.SFConfigurationMacroManager;
import com.evvador.spfab.system.SFSystem;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.osgi.service.cm.ConfigurationAdmin;

public class FileBasedConfiguration implements SFConfigAdmin {

	private static final SFLog LOG = SFLogFactory.getLog(FileBasedConfiguration.class);

	private final ConfAdminNotifier confAdminNotifier;

	public FileBasedConfiguration(final ConfigurationAdmin configurationAdmin,
			final SFConfigurationMacroManager macroManager) throws ConfAdminNotifierException {
		this.confAdminNotifier = new ConfAdminNotifier(configurationAdmin, macroManager);
		
		// The first push is unforced and covers all pids. A configuration error here is logged,
		// not thrown, so construction still succeeds. A failure to read the defaults file in the
		// ConfAdminNotifier constructor still escapes.
		try {
			notifyConfigUpdate(false);
		} catch (SFConfigException e) {
			LOG.error(e, "Errors in configuration. Skipping configuration update.");
		}
	}

	@Override
	public void notifyConfigUpdate(boolean force, String... pids) throws SFConfigException {
		// The file set is rebuilt on every call, so the current list of extra files is read each
		// time.
		Set<File> propFiles = new HashSet<File>();
		propFiles.add(SFSystem.MAIN_CFG_FILE);
		propFiles.addAll(SFSystem.getExtraConfigurationFiles());

		this.confAdminNotifier.notifyConfUpdate(force, propFiles, pids);
	}
}
