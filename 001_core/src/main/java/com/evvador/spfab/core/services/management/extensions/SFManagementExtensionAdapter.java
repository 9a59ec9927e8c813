package com.evvador.spfab.core.services.management.extensions;

import com.evvador.spfab.core.exceptions.SFRuntimeException;

/**
 * Abstract {@link SFManagementExtension} implementation which allows not to override some methods in some cases.
 */
public abstract class SFManagementExtensionAdapter implements SFManagementExtension {

    /**
     * By default there is no dump, which the interface allows as null.
     */
    @Override
    public String getDump() {
        return null;
    }

    @Override
    public abstract String getManagementId();

    @Override
    public abstract SFStatusDescription getStatusDescription();

    /**
     * Subclasses that support start and stop must override both, or callers get
     * SFRuntimeException.
     */
    @Override
    public void start() {
        throw new SFRuntimeException("Not implemented");
    }

    @Override
    public void stop() {
        throw new SFRuntimeException("Not implemented");
    }
}
