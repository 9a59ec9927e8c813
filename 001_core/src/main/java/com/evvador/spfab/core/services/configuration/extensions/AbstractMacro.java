/*
 * Base for configuration macros that stores the name given at construction and returns it from
 * getName.
 */
package com.evvador.spfab.core.services.configuration.extensions;

public abstract class AbstractMacro implements SFConfigurationMacro {
    private final String name;

    public AbstractMacro(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
