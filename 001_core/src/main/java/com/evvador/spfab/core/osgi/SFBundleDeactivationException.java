/*
 * SFException for a failed activator stop, with a message such as "Failed to deactivate class
 * a.b.C" and the cause.
 */
package com.evvador.spfab.core.osgi;

import com.evvador.spfab.core.exceptions.SFException;

public final class SFBundleDeactivationException extends SFException {

    private static final long serialVersionUID = 1L;

    public SFBundleDeactivationException(Class<?> clazz, Throwable cause) {
        super("Failed to deactivate " + clazz, cause);
    }

}
