package com.evvador.spfab.system;

/**
 * Names shared across the system, kept as constants so each property key and directive is spelled
 * in one place.
 */
public final class SFSystemConst {

	/**
	 * Property names for startup locations and settings. Each value is COMMON_PREFIX plus a
	 * suffix, so SPFAB_CFG holds "SPFAB_CFG". SFSystem and SFSystemInternal resolve most of them
	 * through SFPropertiesRetriever.
	 */
	public interface Env {

		/** Common property prefix for spfab-related properties */
		String COMMON_PREFIX = "SPFAB_";

		/** Location of the base directory where data are stored. */
		String SPFAB_BASE_DATA = COMMON_PREFIX + "BASE_DATA";

		/** Configuration directory. */
		String SPFAB_CFG = COMMON_PREFIX + "CFG";

		/** Directory where spfab stores intermediate data. */
		String SPFAB_DATA = COMMON_PREFIX + "DATA";

		/** Directory for external OSGi bundles */
		String SPFAB_EXTERNAL_MODULES = COMMON_PREFIX + "EXTERNAL_MODULES";

		/** spfab root directory */
		String SPFAB_HOME = COMMON_PREFIX + "HOME";

		/** Comma-separated list of address:port pairs OR empty */
		String SPFAB_HTTP_LISTENING_ADDRESSES = COMMON_PREFIX + "HTTP_LISTENING_ADDRESSES";

		/** HTTP port of the instance */
		String SPFAB_HTTP_PORT = COMMON_PREFIX + "HTTP_PORT";

		/** Uniquely identifies the instance within the host */
		String SPFAB_INSTANCE_ID = COMMON_PREFIX + "INSTANCE_ID";

		/** Location of spfab and subsystems logs. */
		String SPFAB_LOG = COMMON_PREFIX + "LOG";

		/** Persistent directory, available to any module. */
		String SPFAB_PERSISTENT = COMMON_PREFIX + "PERSISTENT";

		/** Shared directory, available to all instances on the same host. */
		String SPFAB_SHARED = COMMON_PREFIX + "SHARED";

		/** Temp directory, available to any module. */
		String SPFAB_TEMP = COMMON_PREFIX + "TEMP";

		/** Location of spfab traced objects */
		String SPFAB_TRACE = COMMON_PREFIX + "TRACE";

		/** Discriminates traced files appending this pattern to the filename */
		String SPFAB_TRACE_SUFFIX = COMMON_PREFIX + "TRACE_SUFFIX";

	}
	/**
	 * Keys and directives found in configuration files. SFSystem looks up CFG_REST_HTTP_PORT in
	 * the main configuration file when resolving HTTP_PORT.
	 */
	public interface Keys {
		
		/** Includes entire content of current directory */
		public static final String CFG_DIRECTIVE_INCLUDE = "spfab-include";
		/** Includes entire content of __PROFILE__ subdirectory */
		public static final String CFG_DIRECTIVE_INCLUDE_PROFILE = "spfab-include-profile";

		/** Defines a new macro */
		public static final String CFG_DIRECTIVE_MACRO = "spfab-macro";
		/** Associates remaining properties in the file to one or a set of profiles */
		public static final String CFG_DIRECTIVE_PROFILE = "spfab-profile";
		/** Defines a new profile */
		public static final String CFG_DIRECTIVE_PROFILES = "spfab-profiles";
		/** Associates remaining properties in the file to one or bunch of roles */
		public static final String CFG_DIRECTIVE_ROLES = "spfab-roles";
		
		public static final String CFG_LOG_LEVEL = "log.level";
		/** HTTP port keys */
		public static final String CFG_REST_HTTP_PORT = "rest.httpPort";
		public static final String RUNTIME_HTTP_PORT = "http.port";
	}
	
	public interface Values {
		/** Default profile and role */
		public static final String DEFAULT_PROFILE= "GLOBAL";
		public static final String DEFAULT_ROLE= "system";
	}
	
	private SFSystemConst() {}
}
