/*
 * Implements sfmgmt:start, handing the required id straight to SFManagement.start; nothing is
 * printed, so any feedback has to come from the management service or an exception.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.services.management.SFManagement;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;

@Command(scope = "sfmgmt", name = "start", description = "Starts the component having the specified management id.")
public class MgmtStart extends AbstractMgmt {

    public MgmtStart(SFManagement mgmt) {
        super(mgmt);
    }

    @Argument(index = 0, name = "id", required = true, description = "Component management id")
    String id;
    
    @Override
    protected Object doExecute() throws Exception {
        this.mgmt.start(this.id);
        return null;
    }

}
