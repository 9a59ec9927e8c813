/*
 * Manages components by management id: list the ids, start or stop a component, query its status
 * and take dumps for chosen ids.
 */
package com.evvador.spfab.core.services.management;

import java.util.Set;

public interface SFManagement {

    SFDumpDescriptor getDump(String... managementIds);

    SFComponentInfo getInfo(String managementId);

    Set<String> listManagementIds();

    void start(String managementId);

    void stop(String managementId);
}
