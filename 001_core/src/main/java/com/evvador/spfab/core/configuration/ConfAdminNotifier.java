/*
 * Builds per-pid property maps and pushes them to ConfigurationAdmin as one Configuration update
 * per pid, with macros resolved in each value. The defaults file is read and qualified once, at
 * construction. Each notifyConfUpdate call layers the given property files over those defaults and
 * applies config directives from the merged set. It also records the pids it updated, so later
 * calls without explicit pids refresh them again.
 */
package com.evvador.spfab.core.configuration;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.services.configuration.SFConfigurationMacroManager;
import com.evvador.spfab.core.utils.macro.MacroResolver;
import com.evvador.spfab.core.utils.macro.MacroUtils;
import com.evvador.spfab.system.SFSystem;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.osgi.service.blueprint.container.ServiceUnavailableException;
import org.osgi.service.cm.ConfigurationAdmin;

class ConfAdminNotifier {

	private static final SFLog LOG = SFLogFactory.getLog(ConfAdminNotifier.class);

	private final ConfigurationAdmin configurationAdmin;

	private final PropsByPidExtractor.PropsByPid defaultPropsByPid;

	private final SFConfigurationMacroManager macroManager;

	/**
	 * Holds every pid updated so far. It is also the monitor that makes whole update runs one at a
	 * time.
	 */
	private final Set<String> oldPids = new HashSet<String>();

	ConfAdminNotifier(final ConfigurationAdmin configurationAdmin, SFConfigurationMacroManager macroManager)
			throws ConfAdminNotifierException {
		this.configurationAdmin = configurationAdmin;
		this.macroManager = macroManager;

		this.defaultPropsByPid = PropsByPidExtractor.extractPropsByPid(SFSystem.DEFAULT_PROPERTIES_FILE);
		this.defaultPropsByPid.qualifyWithProfile(null);
	}

	private void notifyUpdateToPid(final String pid, final Map<String, String> newProps) {
		// ConfigurationAdmin takes a Dictionary. Hashtable rejects null keys and values, so a null
		// in newProps throws NullPointerException here.
		Dictionary<String, String> dictionary = new Hashtable<String, String>(newProps);
		try {
			this.configurationAdmin.getConfiguration(pid, null).update(dictionary);
			LOG.info("Notified update to pid '{}'. Properties are {}.", pid, dictionary);
		} catch (ServiceUnavailableException e) {
			// Failures are rethrown unchecked, which ends the loop in notifyConfUpdate for the
			// remaining pids.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	void notifyConfUpdate(boolean force, Set<File> propFiles, String... pids) throws ConfAdminNotifierException {
		synchronized (this.oldPids) {
			PropsByPidExtractor.PropsByPid propsByPid = new PropsByPidExtractor.PropsByPid();
			// Defaults go in first and file properties after them. Pids whose files produced
			// errors are collected in pidsWithErrors and dropped from updatingPids below.
			propsByPid.putAll(this.defaultPropsByPid, false);
			Set<String> pidsWithErrors = new HashSet<String>();
			propsByPid.putAll(PropsByPidExtractor.extractPropsByPid(propFiles, pidsWithErrors), true);
			if (!pidsWithErrors.isEmpty()) {
				LOG.error("Skipping update for pids: {}", pidsWithErrors);
			}

			// Directives must be updated before the resolver is built, because
			// isIgnoreMissingMacroIds is read right after.
			SFConfigDirectivesManager.update(propsByPid);

			Set<String> updatingPids = new HashSet<String>();
			// Without pids: oldPids plus every pid found in the properties.
			if (pids.length == 0) {
				updatingPids.addAll(this.oldPids);
				updatingPids.addAll(propsByPid.getPids());
			} else {
				updatingPids.addAll(Arrays.asList(pids));
			}

			updatingPids.removeAll(pidsWithErrors);

			MacroResolver macroResolver = MacroUtils.newMacroResolver(this.macroManager,
					SFConfigDirectivesManager.isIgnoreMissingMacroIds());

			LOG.info("Processing updates for pids: {}", updatingPids);

			for (String pid : updatingPids) {
				Map<String, String> newProps = new HashMap<String, String>();
				for (Map.Entry<String, String> entry : propsByPid.get(pid).entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					String resolvedValue;
					try {
						resolvedValue = macroResolver.resolve(value);
					} catch (Exception e) {
						throw new ConfAdminNotifierException(
								"Errors resolving macro. pid: " + pid + " key: " + key + " value:" + value, e);
					}
					newProps.put(key, resolvedValue);
				}

				if (force) {
					// ConfManagedService.updated removes this marker again before any extension
					// sees the properties.
					newProps.put(ConfManagedService.FORCED_UPDATE, Boolean.TRUE.toString());
				}

				notifyUpdateToPid(pid, newProps);
			}
			this.oldPids.addAll(updatingPids);

			LOG.info("All updates sent");
		}
	}
}
