/*
 * Builds and caches two text reports about the running build: a framed version banner with OS,
 * process and JVM details, and a listing of jar information for the main jar, the component jars
 * and the external module jars. Each report is built on its first request and then reused. The
 * class also holds role, component and module names that can be set once and then read back or
 * formatted. Every access to this static state synchronizes on one shared lock.
 */
package com.evvador.spfab.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

/**
 * SPFAB Version/build reporter.
 */
public class SFVersion {

    /**
     * Holds the cached banner; it stays null until the first getBasicinfo call builds it
     * successfully.
     */
    private static String basicInfo;

    private static String jarsInfo;

    /**
     * Shared by every getter and setter, so the lazy builds and the one-time role assignment
     * cannot interleave.
     */
    private static Object lock = new Object();

    private static final String NL = String.format("%n");

    /**
     * Stays null until setRolesInfo succeeds; setRolesInfo checks this field to decide whether
     * role info has already been set.
     */
    private static Collection<String> roles;

    private static Collection<String> rolesComponents;

    private static Collection<String> rolesModules;

    private static final String SPFAB_VERSION_PROPERTIES = "com/evvador/spfab/version/spfab.version.properties";

    /**
     * Get SPFAB Version/build report, built lazily on first call.
     */
    public static String getBasicinfo() {
        synchronized (lock) {
            if (basicInfo == null) {
                basicInfo = createBasicInfo();
            }
            return basicInfo;
        }
    }

    /**
     * Get Version/build report of all jars in use, built lazily on first call.
     */
    public static String getJarsInfo() {
        synchronized (lock) {
            if (jarsInfo == null) {
                jarsInfo = createJarsInfo();
            }
            return jarsInfo;
        }
    }

    public static Collection<String> getRoles() {
        synchronized (lock) {
            return roles;
        }
    }

    public static Collection<String> getRolesComponents() {
        synchronized (lock) {
            return rolesComponents;
        }
    }

    /**
     * Returns null until role info is set; otherwise gives the roles line followed by each
     * component and each module on its own indented line.
     */
    public static String getRolesInfoAsString() {
        synchronized (lock) {
            if (rolesComponents == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Roles: " + roles);
            sb.append(NL).append("Roles components:");
            for (String component : rolesComponents) {
                sb.append(NL).append(" " + component);
            }
            sb.append(NL).append("Roles modules:");
            for (String module : rolesModules) {
                sb.append(NL).append(" " + module);
            }
            return sb.toString();
        }
    }

    public static Collection<String> getRolesModules() {
        synchronized (lock) {
            return rolesModules;
        }
    }

    // Roles info can be set only once; later calls return false and change nothing.
    public static boolean setRolesInfo(Collection<String> roles, Collection<String> rolesComponents, Collection<String> rolesModules) {
        synchronized (lock) {
            if (SFVersion.roles == null) {
                // The stored values are read-only views, so later changes to the caller's
                // collections still show through. A null argument makes unmodifiableCollection
                // throw NullPointerException.
                SFVersion.roles = Collections.unmodifiableCollection(roles);
                SFVersion.rolesComponents = Collections.unmodifiableCollection(rolesComponents);
                SFVersion.rolesModules = Collections.unmodifiableCollection(rolesModules);
                return true;
            }
            return false;
        }
    }

    private static String createBanner(String spfabVersion) {
        StringBuilder sb = new StringBuilder();
        // The dash run matches the version length so the frame lines up. For example, "1.2" gives
        // "+-----+" above and below "| 1.2 |", both 7 characters wide.
        StringBuilder padding = pad(spfabVersion.length());
        sb.append(NL).append("+-").append(padding).append("-+");
        sb.append(NL).append("| ").append(spfabVersion).append(" |");
        sb.append(NL).append("+-").append(padding).append("-+");
        // The lines after the frame come from system properties and the runtime MXBean, read when
        // the banner is built, so they reflect the JVM at that moment.
        sb.append(NL).append("* ").append("SystemInfo: " + System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"));
        // The runtime MXBean name commonly takes the form pid@host.
        sb.append(NL).append("* ").append("PID: " + ManagementFactory.getRuntimeMXBean().getName());
        sb.append(NL).append("* ").append("JVM version: " + System.getProperty("java.vm.version"));
        sb.append(NL).append("* ").append("File encoding: " + System.getProperty("file.encoding"));
        sb.append(NL).append("* ").append("Classpath: " + System.getProperty("java.class.path"));

        return sb.toString();
    }

    private static String createBasicInfo() {
        Properties props = null;
        // Loaded through the system class loader. A missing resource gives the version "Unknown"
        // instead of an error.
        InputStream in = ClassLoader.getSystemResourceAsStream(SPFAB_VERSION_PROPERTIES);
        String spfabVersion;

        if (in == null) {
            spfabVersion = "Unknown";
        } else {
            props = new Properties();
            try {
                props.load(in);
            } catch (IOException e) {
                // A read failure becomes an unchecked exception. basicInfo stays null, so the next
                // getBasicinfo call tries again.
                throw new RuntimeException("Unable to load properties from " + SPFAB_VERSION_PROPERTIES);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            // A properties file without the spfab-version key also yields "Unknown".
            spfabVersion = props.getProperty("spfab-version", "Unknown");
        }
        return createBanner(spfabVersion);
    }

    private static String createJarsInfo() {
        StringBuilder sb = new StringBuilder();

        // The header comes first, then the Main, Components and External modules sections, in that
        // order. Each section appends one entry per jar.
        SFInfoExtractor.appendHeader(sb);
        // main jar
        sb.append("* Main:").append(NL);
        (new SFInfoExtractor.Jar(SFSystemInternal.MAIN_JAR)).appendInfo(sb);
        // components jars
        sb.append("* Components:").append(NL);
        // Each file returned for the components directory with the ".jar" filter is reported as a
        // bundle, not as a plain jar.
        for (File file : SFFilesUtils.getFilesInDir(SFSystemInternal.COMPONENTS_DIR, ".jar")) {
            (new SFInfoExtractor.Bundle(file)).appendInfo(sb);
        }
        // modules jars
        sb.append("* External modules:").append(NL);
        for (File file : SFFilesUtils.getFilesInDir(SFSystemInternal.EXTERNAL_MODULES_DIR, ".jar")) {
            (new SFInfoExtractor.Bundle(file)).appendInfo(sb);
        }

        return sb.toString();
    }

    /**
     * Returns a builder holding exactly the given number of dashes. Zero or a negative count gives
     * an empty builder.
     */
    private static StringBuilder pad(int pad) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pad; i++) {
            sb.append("-");
        }
        return sb;
    }

    /**
     * Private constructor, because the class is used only through its static members.
     */
    private SFVersion() {
    }

}
