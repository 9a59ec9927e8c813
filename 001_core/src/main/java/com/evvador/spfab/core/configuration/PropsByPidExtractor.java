/*
 * Reads configuration property files whose keys begin with a PID and groups the values per PID,
 * following the include, profile-include and inline-profile directives kept under reserved PIDs.
 * The two-argument extractPropsByPid resolves each top-level file through resolveProps.
 * resolveProps recurses through resolveLinkedFiles and shares one file chain and one result per
 * top-level file. Every stored key gets a generic_ or profile_<name>. prefix, so values for
 * different profiles of one PID can sit side by side. The results of separate top-level files are
 * then merged with overrides disallowed.
 */
package com.evvador.spfab.core.configuration;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.system.SFCfgFilesReader;
import com.evvador.spfab.system.SFSystem;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class PropsByPidExtractor {
	
	/**
	 * Maps each PID to its mutable property map. The maps are handed out directly, so callers edit
	 * the stored state.
	 */
	static class PropsByPid {

		private final Map<String, Map<String, String>> propsByPid = new HashMap<>();

		@Override
		public String toString() {
			return "PropsByPid [propsByPid=" + propsByPid + "]";
		}

		/**
		 * Creates and stores an empty map on the first lookup, so a plain get makes the PID appear
		 * in getPids.
		 */
		Map<String, String> get(String pid) {
			Map<String, String> map = propsByPid.get(pid);
			if (map == null) {
				map = new HashMap<>();
				propsByPid.put(pid, map);
			}
			return map;
		}

		Set<String> getPids() {
			return propsByPid.keySet();
		}

		/**
		 * Merges another PropsByPid in, PID by PID. Without allowOverride, a single key that is
		 * already present rejects that PID's whole incoming map. For example, if this holds a.x
		 * and the other holds a.x and a.y, neither is copied and "a" is returned, while other PIDs
		 * still merge.
		 */
		Set<String> putAll(PropsByPid propsByPid, boolean allowOverride) throws ConfAdminNotifierException {
			final HashSet<String> res = new HashSet<String>();
			for (Map.Entry<String, Map<String, String>> entry : propsByPid.propsByPid.entrySet()) {
				String pid = entry.getKey();
				Map<String, String> props = entry.getValue();
				Map<String, String> currProps = get(pid);
				boolean error = false;
				for (String key : props.keySet()) {
					if (currProps.containsKey(key) && ! allowOverride) {
						LOG.error("Duplicate property found. PID: '" + pid + "' key: '" + key + "'");
						res.add(pid);
						error = true;
						break;
					}
				}
				
				if (! error) {
					for (Map.Entry<String, String> prop : props.entrySet()) {
						String key = prop.getKey();
						String value = prop.getValue();
						currProps.put(key, value);
					}
				}
			}
			return res;
		}
		
		/**
		 * Renames keys in place: port becomes generic_port when profile is null, and
		 * profile_dev.port when profile is dev. The loop walks a copy of the key set because it
		 * removes and adds keys as it goes.
		 */
		void qualifyWithProfile(String profile) {
			String prefix;
			if (profile == null) {
				prefix = GENERIC_PREFIX;
			} else {
				prefix = PROFILE_PREFIX + profile + ".";
			}
			for (Map<String, String> map : propsByPid.values()) {
				for (String key : new HashSet<>(map.keySet())) {
					map.put(prefix + key, map.remove(key));
				}
			}
		}

		Map<String, String> remove(String pid) {
			return propsByPid.remove(pid);
		}
	}
	
	public static final String GENERIC_PREFIX = "generic_";
	
	public static final String PROFILE_PREFIX = "profile_";
	
	private static final SFLog LOG = SFLogFactory.getLog(PropsByPidExtractor.class);
	
	/**
	 * The keys must be integers and serve only to order the files: the TreeMap sorts them
	 * numerically, so key 2 is read before key 10. Relative paths are resolved under
	 * SFSystem.CFG_DIR.
	 */
	private static void resolveLinkedFiles(Map<String, String> includes, Set<File> filesChain, int profileRecursionIndex, String profile, PropsByPid res) throws ConfAdminNotifierException {
		TreeMap<Integer, String> treeMap = new TreeMap<>();
		for (Map.Entry<String, String> entry : includes.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			Integer intKey;
			try {
				intKey = Integer.valueOf(key);
			} catch (NumberFormatException e) {
				throw new ConfAdminNotifierException("Invalid link index " + key, e);
			}
			treeMap.put(intKey, value);
		}
		
		for(String value : treeMap.values()) {
			File file = new File(value);
			if (!file.isAbsolute()) {
				file = new File(SFSystem.CFG_DIR, value);
			}
			
			if (!file.canRead()) {
				throw new ConfAdminNotifierException("ERROR reading file " + file);
			}
			
			String includedProfile = profile;
			
			// app.dev.properties yields profile dev. dev.properties also yields dev, because
			// lastIndexOf returns -1 when there is no dot.
			if (profileRecursionIndex == 1 && profile == null) {
				// we are resolving "include profiles" at first level.
				// filename starting from last "." excluded should identify the profile.
				String filename =  file.getName();
				if (!filename.contains(".properties")) {
					throw new ConfAdminNotifierException("Profile file name without .properties: " + file);
				}
				includedProfile = filename.substring(0, filename.indexOf(".properties"));
				includedProfile = includedProfile.substring(includedProfile.lastIndexOf(".") + 1);
			} 
			resolveProps(file, filesChain, profileRecursionIndex, includedProfile, res);
		}
	}
	
	/**
	 * Splits each key at its first dot: server.http.port gives PID server and property http.port.
	 * Keys with no dot, or with a leading dot, are logged and skipped.
	 */
	static PropsByPid extractPropsByPid(File propertyFile) throws ConfAdminNotifierException {
			final PropsByPid res = new PropsByPid();
			for (Map.Entry<String, String> entry : SFCfgFilesReader.extractProperties(propertyFile, true).entrySet()) {
				String key = entry.getKey();
				int dotPosition = key.indexOf('.');
				
				if (dotPosition <= 0) {
					LOG.error("Ignoring property {}", key);
					continue;
				}
				
				String pid = key.substring(0, dotPosition);
				String propertyName = key.substring(dotPosition + 1);
				res.get(pid).put(propertyName, entry.getValue());
			}
			return res;
	}
	
	/**
	 * Each top-level file gets a fresh chain and result before the merge. A PID set by two
	 * top-level files goes into pidsWithErrors and keeps only the values merged first, in the
	 * set's iteration order.
	 */
	static PropsByPid extractPropsByPid(Set<File> propFiles, Set<String> pidsWithErrors) throws ConfAdminNotifierException {
		final PropsByPid res = new PropsByPid();
		for (File file: propFiles) {
			PropsByPid currPropsByPid = new PropsByPid();
			resolveProps(file, new HashSet<File>(), 0, null, currPropsByPid);
			Set<String> errors = res.putAll(currPropsByPid,false);
			pidsWithErrors.addAll(errors);
		}
		return res;
	}
	
	/**
	 * The fill order sets precedence: included files first, then this file's own properties with
	 * override so they replace included ones, then profile includes, then inline profiles. The
	 * three directive PIDs are removed here and never reach res.
	 */
	static void resolveProps(final File propFile, final Set<File> filesChain, int profileRecursionIndex, String profile, final PropsByPid res) throws ConfAdminNotifierException {
		LOG.trace("Processing configuration in file {}", propFile);
		
		// Files are never taken out of filesChain, so reaching the same file twice anywhere within
		// one top-level resolution also throws.
		if (!filesChain.add(propFile)) {
			throw new ConfAdminNotifierException("Cycle found in config files: " + filesChain);
		}
		
		if (profileRecursionIndex > 1) {
			// this can happen only after resolving link-profiles at first call
			// the under resolution property file is supposed not to contain other link-profile directives
			throw new ConfAdminNotifierException("Invalid nested profile link found. " + filesChain);
		}
		
		final PropsByPid propsByPid = extractPropsByPid(propFile);
		Map<String, String> includes = propsByPid.remove("spfab-include");
		Map<String, String> profiles = propsByPid.remove("spfab-profile");
		Map<String, String> includedProfiles = propsByPid.remove("spfab-include-profile");
		
		// resolving includes
		if (includes != null) {
			resolveLinkedFiles(includes, filesChain, profileRecursionIndex, profile, res);
		}
		
		// resolving current property file properties with current profile
		propsByPid.qualifyWithProfile(profile);
		res.putAll(propsByPid, true);
				
		// resolving includedProfiles
		if (includedProfiles != null) {
			// Profile includes raise the index by one. At index 1 with no profile,
			// resolveLinkedFiles names each profile after its file.
			resolveLinkedFiles(includedProfiles, filesChain, profileRecursionIndex + 1, profile, res);
		}

		if (profiles != null){
			Map<String, PropsByPid> inlinedPropsByProfile = new HashMap<>();
			for (Map.Entry<String, String> entry : profiles.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// A key such as dev.server.port gives profile dev, PID server, and the text after
				// both names and their two dots, here port (offset 3+6+2=11).
				String[] tokens = key.split("\\.");
				String profileName = tokens[0];
				String pidName = tokens[1];
				String propName = key.substring(profileName.length() + pidName.length() + 2);

				PropsByPid inlinedProps = inlinedPropsByProfile.get(profileName);
				if (inlinedProps == null) {
					inlinedProps = new PropsByPid();
					inlinedPropsByProfile.put(profileName, inlinedProps);
				}

				inlinedProps.get(pidName).put(propName, value);
			}
			
			// resolving the inline profiles
			for (Map.Entry<String, PropsByPid> entry : inlinedPropsByProfile.entrySet()) {
				String profileName = entry.getKey();
				final PropsByPid props = entry.getValue();
				
				props.qualifyWithProfile(profileName);
				res.putAll(props, true);
			}
		}
		
	}
	

}
