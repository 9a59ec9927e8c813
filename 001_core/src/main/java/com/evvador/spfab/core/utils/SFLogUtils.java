/*
 * Renders a map, nested maps included, as the multi-line text MapUtils.verbosePrint produces, for
 * use in log messages.
 */
package com.evvador.spfab.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * Handy methods for logging.
 */
public final class SFLogUtils
{
  public static String toString(Map<?, ?> props)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    MapUtils.verbosePrint(new PrintStream(baos), null, props);
    return baos.toString();
  }
}
