/*
 * Collects macros and syntax settings and passes them to the package-private MacroResolver
 * constructor on build. Fields left unset keep Java defaults; delimBegin must be set to a
 * non-empty string before build, since the resolver's constructor takes its last character.
 */
package com.evvador.spfab.core.utils.macro;

import java.util.HashSet;
import java.util.Set;

public class MacroResolverBuilder
{
  private final Set<Macro> macros = new HashSet<Macro>();
  private boolean ignoreMissingMacros;
  private String delimBegin;
  private char delimEnd;
  private char paramDelimBegin;
  private char paramDelimEnd;
  private char paramSeparator;
  private char escapeChar;

  public void addMacro(final Macro macro)
  {
    // The same Macro object added twice is kept once; the resolver copies these into its own map,
    // so later additions don't reach a resolver already built.
    macros.add(macro);
  }

  public MacroResolver build()
  {
    return new MacroResolver(macros, ignoreMissingMacros, delimBegin, delimEnd, paramDelimBegin, paramDelimEnd, paramSeparator, escapeChar);
  }

  public void ignoreMissingMacros(final boolean ignore)
  {
    ignoreMissingMacros = ignore;
  }

  public void setDelimBegin(final String delimBegin)
  {
    this.delimBegin = delimBegin;
  }

  public void setDelimEnd(final char delimEnd)
  {
    this.delimEnd = delimEnd;
  }

  public void setEscapeChar(final char escapeChar)
  {
    this.escapeChar = escapeChar;
  }

  public void setParamDelimBegin(final char paramDelimBegin)
  {
    this.paramDelimBegin = paramDelimBegin;
  }

  public void setParamDelimEnd(final char paramDelimEnd)
  {
    this.paramDelimEnd = paramDelimEnd;
  }

  public void setParamSeparator(final char paramSeparator)
  {
    this.paramSeparator = paramSeparator;
  }
}
