/*
 * Expands macro calls in a string, such as ${name(a,b)} with the delimiters MacroUtils sets, by
 * replacing the innermost call that closes first with the output of the macro registered under its
 * name. Each replacement is fed back through resolve, so output containing further calls is
 * expanded too, and escapes are removed at the end. A missing or empty name either throws or, when
 * ignoreMissingMacros is set, leaves the call in place with escaped delimiters so later passes
 * skip it.
 */
package com.evvador.spfab.core.utils.macro;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public class MacroResolver
{
  /**
   * Inserts the escape character before the key's last character, e.g. "${" becomes "$", escape,
   * "{", so the escaped text no longer matches the key.
   */
  private static String escapeReservedKey(final String key, final char escapeChar)
  {
    final int lastCharIndex = key.length() - 1;
    return key.substring(0, lastCharIndex) + escapeChar + key.charAt(lastCharIndex);
  }

  /**
   * Collects the characters unescape strips an escape from: the escape character itself and the
   * last character of each key.
   */
  private static char[] getEscapedChars(final char escapeChar, final String... keys)
  {
    final Set<Character> chars = new HashSet<Character>();
    chars.add(escapeChar);

    for (final String key : keys)
    {
      chars.add(key.charAt(key.length() - 1));
    }

    final char[] res = new char[chars.size()];
    int i = 0;
    for (final Character c : chars)
    {
      res[i] = c;
      i++;
    }

    return res;
  }

  private final SFLog LOG = SFLogFactory.getLog(MacroResolver.class);
  private final Map<String, Macro> macros = new HashMap<String, Macro>();
  private final boolean ignoreMissingMacros;
  private final String delimBegin;
  private final char delimEnd;
  private final char paramDelimBegin;
  private final char paramDelimEnd;
  private final char paramSeparator;
  private final char escapeChar;

  private final String escapedDelimBegin;
  private final String escapedDelimEnd;
  private final char[] escapedChars;

  MacroResolver(final Set<Macro> macros, final boolean ignoreMissingMacros, final String delimBegin, final char delimEnd, final char paramDelimBegin, final char paramDelimEnd, final char paramSeparator, final char escapeChar)
  {
    for (final Macro macro : macros)
    {
      // Macros are keyed by their name as given; if two share a name, one replaces the other.
      this.macros.put(macro.name, macro);
    }
    this.ignoreMissingMacros = ignoreMissingMacros;
    this.delimBegin = delimBegin;
    this.delimEnd = delimEnd;
    this.paramDelimBegin = paramDelimBegin;
    this.paramDelimEnd = paramDelimEnd;
    this.paramSeparator = paramSeparator;
    this.escapeChar = escapeChar;

    escapedDelimBegin = escapeReservedKey(delimBegin, escapeChar);
    escapedDelimEnd = escapeReservedKey("" + delimEnd, escapeChar);
    escapedChars = getEscapedChars(escapeChar, delimBegin, "" + delimEnd);
  }

  public String resolve(String val)
  {
    // Find delimiters (skipping escaped occurrencies)
    int stopDelim = val.indexOf(delimEnd, Math.max(0, val.indexOf(delimBegin)));
    // An end delimiter preceded by the escape character is skipped for the next one.
    while (stopDelim > 0 && val.charAt(stopDelim - 1) == escapeChar)
    {
      stopDelim = val.indexOf(delimEnd, stopDelim + 1);
    }

    int startDelim = val.indexOf(delimBegin);

    while (stopDelim >= 0)
    {
      // Moves startDelim to the last begin delimiter before stopDelim, so nested calls resolve
      // inside out: in "a${x${y}}" the first end is at 7, the start moves from 1 to 4 and the
      // signature is "y".
      int idx = val.indexOf(delimBegin, startDelim + delimBegin.length());

      if (idx < 0 || idx > stopDelim)
        break;
      else if (idx < stopDelim)
        startDelim = idx;
    }

    // If a match has been found
    if (startDelim >= 0 && stopDelim >= 0)
    {
      final String macroSignature = val.substring(startDelim + delimBegin.length(), stopDelim);
      String substValue = null;

      if (macroSignature.length() <= 0)
      {
        if (!ignoreMissingMacros)
          throw new RuntimeException("Missing macro name in value: " + val);

        LOG.info("Ignoring empty macro: '{}'", macroSignature);
        // Re-inserting the call with escaped delimiters keeps the recursive pass from matching it
        // again.
        substValue = escapedDelimBegin + escapedDelimEnd;
      }
      else
      {
        final String macroName = getMacroName(macroSignature);
        final Macro macro = macros.get(macroName);

        if (macro == null)
        {
          if (!ignoreMissingMacros)
            throw new RuntimeException("Unknown macro name: " + macroName);

          LOG.info("Ignoring unknown macro: '{}'", macroSignature);
          substValue = escapedDelimBegin + macroSignature + escapedDelimEnd;
        }
        else
        {
          final String[] macroParams = getMacroParams(macroSignature);
          LOG.trace("Executing macro '{}' with params {}", macroName, macroParams);

          substValue = macro.execute(macroParams);
          LOG.trace("Reult is: {}", substValue);
        }
      }

      // Insert the substitution
      val = val.substring(0, startDelim) + substValue + val.substring(stopDelim + 1, val.length());
      // Now (recursively) evaluate any substitution possibly containing macros
      val = resolve(val);
      val = unescape(val);
    }
    else
    {
      val = unescape(val);
    }

    return val;
  }

  private String getMacroName(final String macroSignature)
  {
    final int i = macroSignature.indexOf(paramDelimBegin);
    final String res;

    if (i == -1)
      res = macroSignature;
    else
      res = macroSignature.substring(0, i);

    // The lookup key is lower-cased, so "FOO(1)" looks up the macro named "foo".
    return res.toLowerCase();
  }

  private String[] getMacroParams(final String macroSignature)
  {
    final int beginIndex = macroSignature.indexOf(paramDelimBegin);

    // A call without a parameter list hands null, not an empty array, to execute.
    if (beginIndex == -1)
      return null;

    final int endIndex = macroSignature.length() - 1;
    if (macroSignature.charAt(endIndex) != paramDelimEnd)
      throw new RuntimeException("Malformed macro invokation: " + macroSignature);

    // After the closing-delimiter check, "f(a,b)" yields {"a","b"} and "f()" yields one empty
    // string.
    return macroSignature.substring(beginIndex + 1, endIndex).split("" + paramSeparator);
  }

  private String unescape(String val)
  {
    int escape = val.indexOf(escapeChar);

    while (escape >= 0 && escape < val.length() - 1)
    {
      final char c = val.charAt(escape + 1);

      // The escape is removed only before a character in escapedChars; the search resumes past the
      // kept character, so a doubled escape collapses to one.
      if (ArrayUtils.contains(escapedChars, c))
      {
        val = val.substring(0, escape) + val.substring(escape + 1);
      }

      escape = val.indexOf(escapeChar, escape + 1);
    }

    return val;
  }
}
