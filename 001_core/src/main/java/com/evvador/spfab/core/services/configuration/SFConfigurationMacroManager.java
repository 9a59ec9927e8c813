/*
 * Declares lookup of configuration macros, either one by name or all of them as a collection.
 */
package com.evvador.spfab.core.services.configuration;

import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationMacro;

import java.util.Collection;

public interface SFConfigurationMacroManager {

    SFConfigurationMacro getMacro(String macroname);

    Collection<SFConfigurationMacro> getMacros();
}
