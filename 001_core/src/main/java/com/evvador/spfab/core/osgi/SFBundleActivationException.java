/*
 * SFException for a failed activator start, with a message such as "Failed to activate class
 * a.b.C" and the cause.
 */
package com.evvador.spfab.core.osgi;

import com.evvador.spfab.core.exceptions.SFException;

public final class SFBundleActivationException extends SFException {

    private static final long serialVersionUID = 1L;

    public SFBundleActivationException(Class<?> clazz, Throwable cause) {
        super("Failed to activate " + clazz, cause);
    }

}
