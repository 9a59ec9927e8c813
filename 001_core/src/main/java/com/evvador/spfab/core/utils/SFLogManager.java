/*
 * Changes logging configuration at runtime by rewriting the property set that SFConfUtils reads
 * and writes under the org.ops4j.pax.logging id. setLevel edits the level part of
 * log4j.rootLogger. setBundleLevel sends every package of one OSGi bundle to its own trace file:
 * it clones the settings of the "out" appender under a bundle-specific appender id and points each
 * package logger at that appender. Both paths read the current properties, change them in memory
 * and write the whole set back in one call. The current level comes from the SLF4J root logger,
 * not from the stored properties.
 */
package com.evvador.spfab.core.utils;

import com.evvador.spfab.core.exceptions.SFRuntimeException;
import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.logging.SFLogLevel;
import com.evvador.spfab.system.SFSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SPFab Log Manager. Changes application-wide log settings.
 */
public final class SFLogManager
{
  public static final String PID = "log";

  /**
   * Monitor for setLevel, so two callers cannot interleave their read, edit and write of the root
   * logger property.
   */
  private static final Object lock = new Object();

  private static final SFLog LOG = SFLogFactory.getLog(SFLogManager.class);

  private static final Logger SLF4J_ROOT_LOGGER = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

  /**
   * Name of the appender whose log4j.appender.out settings serve as the template for each bundle
   * appender.
   */
  private static final String SPFAB_DEFAULT_APPENDER_NAME = "out";

  /**
   * Gets the current log level.
   *
   * @return SPFab log level
   */
  public static SFLogLevel getCurrentLevel()
  {
    // Checks run from the most verbose level down, so the first enabled one is the effective root
    // level; e.g. a root at INFO fails TRACE and DEBUG and returns INFO.
    if(SLF4J_ROOT_LOGGER.isTraceEnabled())
      return SFLogLevel.TRACE;
    
    if(SLF4J_ROOT_LOGGER.isDebugEnabled())
      return SFLogLevel.DEBUG;
    
    if(SLF4J_ROOT_LOGGER.isInfoEnabled())
      return SFLogLevel.INFO;

    if (SLF4J_ROOT_LOGGER.isWarnEnabled())
      return SFLogLevel.WARN;
    
    if (SLF4J_ROOT_LOGGER.isErrorEnabled())
      return SFLogLevel.ERROR;
    
    return SFLogLevel.OFF;
  }
  
    public static void setBundleLevel(final SFLogLevel sfLevel, final Bundle bundle)
  {
    // The report goes to a stream that discards every byte, so callers without a console see
    // nothing.
    setBundleLevel(sfLevel, bundle, new PrintStream(new OutputStream()
    {
      @Override
      public void write(int b) throws IOException
      {
      }
    }));
  }

  public static void setBundleLevel(final SFLogLevel sfLevel, final Bundle bundle, final PrintStream pout)
  {
    final String bundleSymbolicName = bundle.getSymbolicName();
    final long bundleId = bundle.getBundleId();

    // The file name joins symbolic name and bundle id, e.g. bundle foo.bar with id 7 writes
    // foo.bar_7.trace under the trace directory; the id keeps files apart when names repeat.
    File logFile = new File(SFSystem.TRACE_DIR, bundleSymbolicName + '_' + bundleId + ".trace");
    String appenderId = "bundleAppender_" + bundle.getBundleId();

    //Create file appender
    final Properties oldProperties = SFConfUtils.getCurrentProperties("org.ops4j.pax.logging");
    // Works on a copy so the untouched original can be compared with the result at the end.
    final Properties properties = new Properties();
    properties.putAll(oldProperties);

    Enumeration<Object> keys = properties.keys();
    // Cloned keys are gathered here and merged after the scan, so the table is not changed while
    // its keys are enumerated.
    Properties added = new Properties();

    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();

      if (key.startsWith("log4j.appender." + SPFAB_DEFAULT_APPENDER_NAME))
      {
        // Renames only the appender segment: with bundle id 7, log4j.appender.out.layout becomes
        // log4j.appender.bundleAppender_7.layout and log4j.appender.out becomes
        // log4j.appender.bundleAppender_7; the value is copied unchanged.
        added.put(key.replaceAll("\\." + SPFAB_DEFAULT_APPENDER_NAME + "(\\.|$)", "\\." + appenderId + "$1"), properties.get(key));
      }
    }

    properties.putAll(added);

    // Overrides any file setting copied from the template so the clone writes to the bundle's own
    // trace file.
    properties.put("log4j.appender." + appenderId + ".file", logFile.getAbsolutePath());

    final List<String> packages = SFOsgiUtil.listPackages(bundle);
    // Fails before any configuration is written when the bundle holds no class files.
    if (packages.isEmpty())
      throw new SFRuntimeException("No packages found in bundle " + bundle.getSymbolicName());

    // Set packages level
    for (String packageName : packages)
    {
      updatePackage(properties, packageName, sfLevel, appenderId, pout);
    }

    pout.println();

    // No changes
    if (oldProperties.equals(properties))
    {
      // Reached when every property already had the computed value, e.g. a second call with the
      // same level for the same bundle; nothing is written then.
      pout.println("Log level not modified");
      return;
    }

    // Writes the full property set back in one call, replacing the stored configuration.
    SFConfUtils.setProperties("org.ops4j.pax.logging", properties);

    pout.println("Writing log for Bundle \"" + bundleSymbolicName + "\" (" + bundleId + ") " + " to file " + logFile.getAbsolutePath());
  }

  public static void setBundleLevel(final SFLogLevel sfLevel, final String bundleNameOrId)
  {
    // findBundle treats the string as a numeric bundle id or else a symbolic name; an unknown
    // bundle raises SFRuntimeException.
    setBundleLevel(sfLevel, findBundle(bundleNameOrId));
  }

  public static void setBundleLevel(final SFLogLevel sfLevel, final String bundleName, final PrintStream pout)
  {
    setBundleLevel(sfLevel, findBundle(bundleName), pout);
  }

  /**
   * Sets the log level.
   * Modifies tracer configuration.
   *
   * @param level   log level
   * @param context application bundle context
   * @return true if the level was changed, false if it was already set.
   * @throws NullPointerException if the parameter is null.
   * @throws SFRuntimeException   if the property is not available or a problem occurs.
   */
  public static boolean setLevel(final SFLogLevel level, BundleContext context)
  {
    LOG.trace("Trying to set SFLog level to {}", level);

    if (level == null)
      throw new NullPointerException();

    synchronized (lock)
    {
      // The comparison uses the level the SLF4J root logger reports, not the stored rootLogger
      // text.
      SFLogLevel oldLevel = getCurrentLevel();

      if (oldLevel == level)
      {
        LOG.info("Log level unchanged ({})", oldLevel);
        return false;
      }

      Properties props = SFConfUtils.getCurrentProperties("org.ops4j.pax.logging");
      StringBuilder value = new StringBuilder(level.toString());
      String old = (String) props.get("log4j.rootLogger");

      if (old == null)
      {
        String message = "log4j.rootLogger unavailable";
        LOG.warn(message);
        throw new SFRuntimeException(message);
      }

      // Keeps the appender list after the first comma: old value "INFO, out" with level DEBUG
      // becomes "DEBUG, out"; an old value without a comma becomes just the level.
      int index = old.indexOf(",");
      if (index > -1)
      {
        value.append(",").append(old.substring(index + 1));
      }

      props.put("log4j.rootLogger", value.toString());

      SFConfUtils.setProperties("org.ops4j.pax.logging", props);
      LOG.info("Changed log level from {} to {}", oldLevel, level);
      return true;
    }
  }

  /**
   * Sets the log level.
   * Modifies tracer configuration.
   *
   * @param level   log level
   * @param context application bundle context
   * @return true if the level was changed, false if it was already set.
   * @throws SFRuntimeException   if the level is invalid, the property is not available or a problem occurs.
   */
  public static boolean setLevel(final String level, BundleContext context)
  {
    // parseString gives null for text it doesn't recognise, which becomes SFRuntimeException here.
    final SFLogLevel sfLevel = SFLogLevel.parseString(level);
    if (sfLevel == null)
      throw new SFRuntimeException("Invalid log level " + '"' + level + '"');

    return setLevel(sfLevel, context);
  }

  private static Bundle findBundle(String bundleParam)
  {
    // Bundles are looked up through the context of the bundle that loaded this class.
    BundleContext bundleContext = FrameworkUtil.getBundle(SFLogManager.class).getBundleContext();
    Bundle bundle = SFOsgiUtil.findBundle(bundleContext, bundleParam);

    if (bundle == null)
      throw new SFRuntimeException("Invalid bundle name " + bundleParam);
    else
      return bundle;
  }

  private static void updatePackage(Properties properties, String packageName, SFLogLevel sfLevel, String appenderId, PrintStream pout)
  {
    String level = sfLevel.toString();
    String key = "log4j.logger." + packageName;
    String previousValue = (String) properties.get(key);

    String value;
    if (previousValue != null)
    {
      // Spaces are stripped before splitting: "info, out" with level DEBUG and appender
      // bundleAppender_7 becomes "DEBUG,out,bundleAppender_7"; a package with no previous value
      // gets "DEBUG,bundleAppender_7".
      previousValue = previousValue.replaceAll(" ", "");
      int indexOfSeparator = previousValue.indexOf(',');

      String previousLevel = (indexOfSeparator < 0) ? previousValue : previousValue.substring(0, indexOfSeparator);

      // Differences only in letter case raise no warning.
      if (!level.equalsIgnoreCase(previousLevel.toUpperCase()))
        pout.println("WARNING: Overriding log level for package " + packageName + " (was: " + previousLevel + ')');

      // Override old level
      value = (indexOfSeparator < 0) ? level : (level + previousValue.substring(indexOfSeparator));

      // Make sure the appender is there
      if (value.indexOf(appenderId) < 0)
        value += ',' + appenderId;
    }
    else
      value = level + ',' + appenderId;

    pout.println(packageName + " -> " + level);
    properties.put(key, value);
    // Additivity false stops the package's events from also reaching the root logger's appenders.
    properties.put("log4j.additivity." + packageName, Boolean.FALSE.toString());
  }

  private SFLogManager()
  {
  }
}
