/*
 * Adapts the array-based macro call for subclasses that take no arguments; a null or empty array
 * is accepted, and any element makes execute throw IllegalArgumentException.
 */
package com.evvador.spfab.core.services.configuration.extensions;

public abstract class ZeroParamMacro extends AbstractMacro {

    public ZeroParamMacro(final String name) {
        super(name);
    }

    @Override
    public final String execute(final String[] params) {
        if (params != null && params.length != 0) {
            throw new IllegalArgumentException("Unexpected params: "+params);
        }
        return execute();
    }

    protected abstract String execute();
}
