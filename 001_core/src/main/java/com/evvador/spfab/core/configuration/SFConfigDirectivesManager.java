/*
 * Holds process-wide directives read from reserved PIDs of a resolved PropsByPid: startup roles,
 * macro ids with their missing-id policy, and enabled profiles. update removes those PIDs, stores
 * their values and counts down a one-shot latch. The same latch also serves as the lock for all
 * reads and writes. Getters first wait up to five minutes for the first update. Later updates
 * replace the macro ids and profiles, but the roles and the missing-id policy stay as the first
 * update set them.
 */
package com.evvador.spfab.core.configuration;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SFConfigDirectivesManager {

	private static final SFLog LOG = SFLogFactory.getLog(SFConfigDirectivesManager.class);

	private static final CountDownLatch cfgLatch = new CountDownLatch(1);	
	
	/**
	 * Stays null until manageMacros first succeeds; waitForCfg reads null as meaning no directives
	 * yet.
	 */
	private static volatile Boolean ignoreMissingMacroIds;
	
	private static Set<String> macroIds;
	
	private static String previousRolesList;
	
	private static Set<String> profiles;
	
	private static final String PROP_ENABLED = PropsByPidExtractor.GENERIC_PREFIX + "enabled";
	
	private static final String PROP_MACRO_IGNORE_MISSING_IDS = PropsByPidExtractor.GENERIC_PREFIX + "ignoreMissingIds";
	
	private static final String PROP_MACRO_IDS = PropsByPidExtractor.GENERIC_PREFIX + "ids";
	
	/**
	 * Filled only on the first update and never cleared, so later role lists never reach it.
	 */
	private static final Set<String> roles = new HashSet<>();

	public static Set<String> getEnabledProfiles() {
		waitForCfg();
		synchronized (cfgLatch) {
			return profiles;
		}
	}
	
	public static Set<String> getMacroIds() {
		waitForCfg();
		synchronized (cfgLatch) {
			return macroIds;
		}
	}

	public static Set<String> getRoles() {
		waitForCfg();
		synchronized (cfgLatch) {
			return roles;
		}
	}
	
	/**
	 * If the five-minute wait ends before any update, the value is still null and this throws
	 * IllegalStateException.
	 */
	public static boolean isIgnoreMissingMacroIds() {
		waitForCfg();
		synchronized (cfgLatch) {
			if (ignoreMissingMacroIds == null) {
				throw new IllegalStateException("No configuration directives received");
			}
			return ignoreMissingMacroIds;
		}
	}
	
	/**
	 * spfab-macro and its ignoreMissingIds key are mandatory. Any value other than true, ignoring
	 * case, reads as false, and changing the policy once it is set throws.
	 */
	private static void manageMacros(final PropsByPidExtractor.PropsByPid propsByPid) throws ConfAdminNotifierException {
		
		Map<String, String> macroProps = propsByPid.remove("spfab-macro");
		
		if (macroProps == null) {
			throw new ConfAdminNotifierException("Unable to find 'spfab-macro' directive");
		}
		
		String ignorePropAsString = macroProps.get(PROP_MACRO_IGNORE_MISSING_IDS);
		
		if (ignorePropAsString == null) {
			throw new RuntimeException("Unable to find 'spfab-macro."+ PROP_MACRO_IGNORE_MISSING_IDS +"' directive" );
		}
		
		boolean ignoreProp = Boolean.valueOf(ignorePropAsString);
		if (ignoreMissingMacroIds != null && ignoreMissingMacroIds.booleanValue() != ignoreProp) {
			throw new RuntimeException("Macro resolution policy change not supported");
		}
		
		ignoreMissingMacroIds = ignoreProp;
		
		// macro ids handling
		macroIds = new HashSet<>();
		
		String idsAsString = macroProps.get(PROP_MACRO_IDS);
		
		// With no ids key the set stays empty; a list such as "A, b" is stored as a and b.
		if (idsAsString != null) {
			// Ids are trimmed and lower-cased before being stored.
			for (String id: idsAsString.toLowerCase().split(",")) {
				macroIds.add(id.trim());
			};
		}
	}
	
	/**
	 * Rebuilt on every update with GLOBAL always present. Keys carry the generic_ prefix added
	 * during extraction, so plain spfab-profiles.enabled adds its trimmed comma-separated names.
	 */
	private static void manageProfiles(final PropsByPidExtractor.PropsByPid propsByPid) {

		profiles = new HashSet<>();

		// GLOBAL profile always enabled
		profiles.add("GLOBAL");

		Map<String, String> profilesProps = propsByPid.remove("spfab-profiles");

		if (profilesProps != null) {
			String enabledProfilesProp = profilesProps.get(PROP_ENABLED);
			if (enabledProfilesProp != null) {
				for (String profile : enabledProfilesProp.split(",")) {
					profiles.add(profile.trim());
				}
			}
		}
	}
	
	/**
	 * Defaults to system when no enabled list is given. Only the first call stores roles. A later
	 * list is compared as a raw string, so even a reordering is logged and ignored.
	 */
	private static void manageRoles(final PropsByPidExtractor.PropsByPid propsByPid) {
		String rolesList = "system";
		Map<String, String> rolesProps = propsByPid.remove("spfab-roles");
		
		if (rolesProps != null) {
			String rolesListFromCfg = rolesProps.get("generic_enabled");
			if (rolesListFromCfg != null) {
				rolesList = rolesListFromCfg;
			}
		}
		
		if (previousRolesList == null) {
			previousRolesList = rolesList;
			for (String role: rolesList.trim().split(",")){
				role = role.trim();
				roles.add(role);	
			}
			
		} else if (! previousRolesList.equals(rolesList)) {
			LOG.error("Ignoring roles change (from: '{}' to: '{}') not allowed after startup.", previousRolesList, rolesList);
		}
	}
	
	/**
	 * Skips waiting once the policy is set. The await result is not checked, so after five minutes
	 * callers go on with whatever state exists.
	 */
	private static void waitForCfg() {
		if (ignoreMissingMacroIds == null) {
			LOG.info("Waiting for configuration directives...");
			try {
				cfgLatch.await(5, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}		
	}
	
	/**
	 * Roles are handled before macros, so if manageMacros throws, the roles are already recorded
	 * while the profiles stay unchanged and the latch is not released.
	 */
	static void update(final PropsByPidExtractor.PropsByPid propsByPid) throws ConfAdminNotifierException {
		synchronized (cfgLatch) {
			manageRoles(propsByPid);
			manageMacros(propsByPid);
			manageProfiles(propsByPid);
			LOG.info("Got directives.\n Roles: {}\n Macro ids: {}\n Profiles: {}", roles, macroIds, profiles);
			cfgLatch.countDown();
		}
	}
}
