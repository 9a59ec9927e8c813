/*
 * Holds a component's status together with its status description, as returned by
 * SFManagement.getInfo; both are set once in the constructor and only read afterwards.
 */
package com.evvador.spfab.core.services.management;

import com.evvador.spfab.core.services.management.extensions.SFStatusDescription;

public class SFComponentInfo {
    private final SFComponentStatus status;
    private final SFStatusDescription statusDescription;

    public SFComponentInfo(final SFComponentStatus status, final SFStatusDescription statusDescription) {
        this.status = status;
        this.statusDescription = statusDescription;
    }

    public SFComponentStatus getStatus() {
        return status;
    }

    public SFStatusDescription getStatusDescription() {
        return statusDescription;
    }
}
