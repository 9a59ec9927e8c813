/*
 * Dispatches management requests to the SFManagementExtension list passed to the constructor,
 * matching each request to an extension by comparing its getManagementId with the requested id.
 * getDump, getInfo, start and stop each scan that list. listManagementIds collects the ids of the
 * extensions that answer, and getDump and getInfo use it for default id lists and log messages.
 * knownIds, filled through addManagementExtension, lets getInfo tell an id it has seen before
 * (UNAVAILABLE) from one it has never seen (UNKNOWN). Extensions that throw
 * ServiceUnavailableException are logged at debug level and skipped.
 */
package com.evvador.spfab.core.management;

import com.evvador.spfab.core.exceptions.SFRuntimeException;
import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.services.management.SFComponentInfo;
import com.evvador.spfab.core.services.management.SFComponentStatus;
import com.evvador.spfab.core.services.management.SFDumpDescriptor;
import com.evvador.spfab.core.services.management.SFDumpInfo;
import com.evvador.spfab.core.services.management.SFManagement;
import com.evvador.spfab.core.services.management.extensions.SFDump;
import com.evvador.spfab.core.services.management.extensions.SFManagementExtension;
import com.evvador.spfab.core.services.management.extensions.SFStatusDescription;
import com.evvador.spfab.core.services.registry.SFProperty;
import com.evvador.spfab.core.services.registry.SFRegistry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.service.blueprint.container.ServiceUnavailableException;

public class ManagementImpl implements SFManagement {

	private static final SFLog LOG = SFLogFactory.getLog(ManagementImpl.class);
	private final List<SFManagementExtension> extensions;
	/**
	 * Filled by addManagementExtension and read by getInfo; a copy-on-write set, so ids can be
	 * added while it is being read. Nothing in this class removes an id, so an id stays known
	 * after its extension leaves the list.
	 */
	private final Set<String> knownIds = new CopyOnWriteArraySet<String>();
	private final SFRegistry registry;

	public ManagementImpl(List<SFManagementExtension> extensions, SFRegistry registry) {
		this.extensions = extensions;
		this.registry = registry;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void addManagementExtension(SFManagementExtension service, Map serviceProperties) {
		knownIds.add(service.getManagementId());
	}

	@Override
	public SFDumpDescriptor getDump(String... managementIds) {
		// Taken once, so every SFDump and the returned descriptor carry the same value; the
		// pattern gives 17 digits, from year to milliseconds.
		String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());

		String[] myManagementIds = managementIds;
		// Null or empty means every id that listManagementIds reports now, sorted so extensions
		// are asked in a fixed order.
		if (managementIds == null || managementIds.length == 0) {
			ArrayList<String> ids = new ArrayList<String>(listManagementIds());
			Collections.sort(ids);
			myManagementIds = ids.toArray(new String[ids.size()]);
		}

		HashMap<String, SFDumpInfo> dumps = new HashMap<String, SFDumpInfo>();
		for (int i = 0; i < myManagementIds.length; i++) {
			boolean managementIdAvailable = false;
			String mgmtId = myManagementIds[i];
			SFDumpInfo currentDump = null;
			// Several extensions may share an id. One that throws is logged and the next one with
			// that id is tried, while the first one that answers without throwing ends the search
			// at the break, even if its dump is null.
			for (SFManagementExtension extension : extensions) {
				try {
					if (!mgmtId.equals(extension.getManagementId())) {
						continue;
					}
					managementIdAvailable = true;
					String dump = extension.getDump();
					if (dump != null) {
						Map<String, SFProperty> props = new HashMap<String, SFProperty>();
						for (String key : registry.listPropertyKeys(mgmtId)) {
							props.put(key, registry.getProperty(mgmtId, key));
						}
						currentDump = new SFDumpInfo(new SFDump(mgmtId, dump, timestamp), props);
					}
				}
				catch (@SuppressWarnings("ErrorNotRethrown") ServiceUnavailableException e) {
					LOG.debug(e, "Unavailable service");
					continue;
				}
				catch (Exception e) {
					LOG.error(e, "Error retrieving dump");
					continue;
				}
				break;
			}
			// Every requested id gets an entry, which is null when no extension with that id
			// answered or when the dump it returned was null.
			dumps.put(mgmtId, currentDump);
			if (!managementIdAvailable) {
				LOG.info("managementId={} not found. Available managementIds: {}", mgmtId, listManagementIds());
			}
		}
		return new SFDumpDescriptor(timestamp, dumps);
	}

	@Override
	public SFComponentInfo getInfo(String managementId) {
		// Only the first extension with a matching id is asked. A ready status gives STARTED and a
		// non-ready one gives STOPPED, while a null status or an exception breaks out and the
		// method ends with UNAVAILABLE.
		boolean managementIdAvailable = false;
		for (SFManagementExtension extension : extensions) {
			if (managementId.equals(extension.getManagementId())) {
				managementIdAvailable = true;
				try {
					SFStatusDescription status = extension.getStatusDescription();
					if (status == null) {
						break;
					}
					return new SFComponentInfo(
							status.isReady() ? SFComponentStatus.STARTED : SFComponentStatus.STOPPED, status);
				}
				catch (@SuppressWarnings("ErrorNotRethrown") ServiceUnavailableException e) {
					LOG.debug(e, "Unavailable service");
					break;
				}
				catch (Exception e) {
					LOG.error(e, "Error retrieving dump for extension {}", managementId);
					break;
				}
			}
		}
		// An id with no matching extension is UNKNOWN, unless addManagementExtension once recorded
		// it; then it is UNAVAILABLE, like an extension that failed to answer.
		if (!managementIdAvailable && !knownIds.contains(managementId)) {
			LOG.info("managementId={} not found. Available managementIds: {}", managementId, listManagementIds());
			return new SFComponentInfo(SFComponentStatus.UNKNOWN, null);
		}
		return new SFComponentInfo(SFComponentStatus.UNAVAILABLE, null);
	}

	@Override
	public Set<String> listManagementIds() {
		HashSet<String> set = new HashSet<String>();
		for (SFManagementExtension extension : extensions) {
			try {
				set.add(extension.getManagementId());
			}
			catch (@SuppressWarnings("ErrorNotRethrown") ServiceUnavailableException e) {
				LOG.debug(e, "Skip unavailable service");
			}
			catch (Exception e) {
				LOG.error(e, "Error retrieving managementIds");
			}
		}
		return set;
	}

	@Override
	public void start(String managementId) {
		findExtension(managementId).start();
	}

	@Override
	public void stop(String managementId) {
		findExtension(managementId).stop();
	}

	private SFManagementExtension findExtension(String managementId) {
		for (SFManagementExtension extension : extensions) {
			if (managementId.equals(extension.getManagementId())) {
				return extension;
			}
		}
		throw new SFRuntimeException("Component " + managementId + " not available");
	}
}
