/*
 * Builds a MacroResolver that exposes every macro the configuration macro manager returns, each
 * wrapped in a Macro that delegates execute, using the syntax ${name(a,b)} with the escape
 * character left at the builder's default.
 */
package com.evvador.spfab.core.utils.macro;

import com.evvador.spfab.core.services.configuration.SFConfigurationMacroManager;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationMacro;

public class MacroUtils
{
  public static MacroResolver newMacroResolver(final SFConfigurationMacroManager macroManager, final boolean ignoreMissingMacros)
  {
    final MacroResolverBuilder builder = new MacroResolverBuilder();

    for (final SFConfigurationMacro macro : macroManager.getMacros())
    {
      // The wrapper keeps the macro's name as given, while the resolver lower-cases names in calls
      // before lookup.
      builder.addMacro(new Macro(macro.getName()){
        @Override
        public String execute(final String[] params)
        {
          return macro.execute(params);
        }
      });
    }

    builder.ignoreMissingMacros(ignoreMissingMacros);
    builder.setDelimBegin("${");
    builder.setDelimEnd('}');
    builder.setParamDelimBegin('(');
    builder.setParamDelimEnd(')');
    builder.setParamSeparator(',');

    return builder.build();
  }
}
