/*
 * Serves a read-only registry property "ready" in context "mgmt" and works its value out on each
 * read from the management service. The value is "true" only when every listed management ID
 * reports STARTED.
 */
package com.evvador.spfab.core.starter;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.osgi.SFOsgiEnv;
import com.evvador.spfab.core.services.management.SFComponentInfo;
import com.evvador.spfab.core.services.management.SFComponentStatus;
import com.evvador.spfab.core.services.management.SFManagement;
import com.evvador.spfab.core.services.registry.extensions.SFPropertyContent;
import com.evvador.spfab.core.services.registry.extensions.SFRegistryExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class SpfabReadyRegExt implements SFRegistryExtension {
	public static final String CONTEXT = "mgmt";

	public static final String KEY_READY = "ready";

	private static final SFLog LOG = SFLogFactory.getLog(SpfabReadyRegExt.class);

	private final SFOsgiEnv env;

	private final ArrayList<String> managementIds;

	SpfabReadyRegExt(ArrayList<String> managementIds, SFOsgiEnv env) {
		this.managementIds = managementIds;
		this.env = env;
	}

	@Override
	public String getContext() {
		return CONTEXT;
	}

	@Override
	public SFPropertyContent getPropertyContent(String key) {
		if (KEY_READY.equals(key)) {
			SFManagement management = this.env.getManagement();
			if (management != null) {
				for (String mgmtId : this.managementIds) {
					SFComponentInfo info = management.getInfo(mgmtId);
					if (info.getStatus() != SFComponentStatus.STARTED) {
						LOG.debug("Component {} not ready", mgmtId);
						return new SFPropertyContent(Boolean.FALSE.toString());
					}
				}
				return new SFPropertyContent(Boolean.TRUE.toString());
			}
		}
		return null;
	}

	@Override
	public Set<String> listPropertyKeys() {
		return new HashSet<>(Arrays.asList(new String[] { KEY_READY }));
	}

	@Override
	public boolean setPropertyContent(String key, String value) {
		return false;
	}
}
