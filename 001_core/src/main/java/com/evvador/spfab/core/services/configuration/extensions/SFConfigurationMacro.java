/*
 * Declares a named macro run with string parameters, together with the delimiter, parameter and
 * escape characters used for macro references.
 */
package com.evvador.spfab.core.services.configuration.extensions;

public interface SFConfigurationMacro {
    static final String DELIM_BEGIN = "${";
    static final char DELIM_END = '}';

    static final char ESCAPE_CHAR = '\\';

    static final char PARAM_DELIM_BEGIN = '(';
    static final char PARAM_DELIM_END = ')';
    static final char PARAM_SEPARATOR = ',';

    String execute(String[] params);

    String getName();
}
