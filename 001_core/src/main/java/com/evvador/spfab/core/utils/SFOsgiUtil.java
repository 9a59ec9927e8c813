/*
 * Looks up OSGi bundles by id or symbolic name and lists the Java packages a bundle holds by
 * walking its entries.
 */
package com.evvador.spfab.core.utils;

import com.evvador.spfab.core.exceptions.SFRuntimeException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class SFOsgiUtil
{
  public static Bundle findBundle(final BundleContext bundleContext, String bundleIdOrName) throws SFRuntimeException
  {
    try
    {
      // Text that parses as a number is taken as a bundle id; other text falls through to a
      // symbolic name search, and either path can return null when nothing matches.
      final long bundleId = Integer.parseInt(bundleIdOrName);
      return bundleContext.getBundle(bundleId);
    }
    catch (NumberFormatException e)
    {
      return searchBundleByName(bundleContext, bundleIdOrName);
    }
  }

  public static List<String> listPackages(final Bundle bundle)
  {
    return new ArrayList<String>(listPackages(bundle, "/"));
  }

  /**
   * Recurses into directory entries and records the dotted folder of each .class entry, e.g.
   * com/foo/Bar.class gives com.foo; the TreeSet sorts names and drops duplicates.
   */
  private static Set<String> listPackages(Bundle bundle, String parent)
  {
    TreeSet<String> out = new TreeSet<String>();

    Enumeration<String> paths = bundle.getEntryPaths(parent);

    while (paths != null && paths.hasMoreElements())
    {
      String path = paths.nextElement();

      if (path.endsWith("/"))
      {
        out.addAll(listPackages(bundle, path));
      }
      else if (path.endsWith(".class"))
      {
        out.add(path.substring(0, path.lastIndexOf("/")).replace('/', '.'));
      }
    }

    return out;
  }

  private static Bundle searchBundleByName(final BundleContext bundleContext, final String bundleName) throws SFRuntimeException
  {
    final Bundle[] bundles = bundleContext.getBundles();

    Bundle out = null;
    for (final Bundle bundle : bundles)
    {
      if (bundleName.equals(bundle.getSymbolicName()))
      {
        // A symbolic name held by more than one installed bundle is an error, not a first match.
        if (out != null)
          throw new SFRuntimeException("Multiple bundles with the same SymbolicName are installed");

        out = bundle;
      }
    }
    return out;
  }

  private SFOsgiUtil()
  {
  }
}
