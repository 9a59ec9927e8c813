/*
 * Adapts the array-based macro call for subclasses that take exactly one argument; a null array or
 * any other count throws IllegalArgumentException.
 */
package com.evvador.spfab.core.services.configuration.extensions;

public abstract class OneParamMacro extends AbstractMacro {

    public OneParamMacro(final String name) {
        super(name);
    }

    @Override
    public final String execute(final String[] params) {
        if (params != null && params.length == 1) {
            return execute(params[0]);
        }
        throw new IllegalArgumentException("Unexpected params: "+params);
    }

    protected abstract String execute(final String param);
}
