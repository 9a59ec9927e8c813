/*
 * Starts the platform's modules and Karaf features for the active roles on a background thread
 * launched by the constructor. That thread waits for Karaf's boot features and for the log
 * detector, then runs startFeatures. startFeatures reads role-matched starter files into one
 * CfgStarter, collects component names by following feature XML files, installs module bundles,
 * adds feature repositories and installs features. It then registers SpfabReadyRegExt and starts a
 * poller that releases both ready latches. Install steps set the shared errorsInInstallations
 * flag, which the starter thread checks after startFeatures returns to decide whether to write a
 * dump.
 */
package com.evvador.spfab.core.starter;

import com.evvador.spfab.core.CoreMessages;
import com.evvador.spfab.core.StartupControllerThread;
import com.evvador.spfab.core.configuration.SFConfigDirectivesManager;
import com.evvador.spfab.core.configuration.support.ConfigurationException;
import com.evvador.spfab.core.configuration.support.Configurator;
import com.evvador.spfab.core.exceptions.SFRuntimeException;
import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.osgi.SFOsgiEnv;
import com.evvador.spfab.core.services.management.SFComponentInfo;
import com.evvador.spfab.core.services.management.SFComponentStatus;
import com.evvador.spfab.core.services.management.SFManagement;
import com.evvador.spfab.core.services.registry.SFProperty;
import com.evvador.spfab.core.services.registry.SFRegistry;
import com.evvador.spfab.core.services.registry.extensions.SFRegistryExtension;
import com.evvador.spfab.system.SFFilesUtils;
import com.evvador.spfab.system.SFLastRunSnapshotCreator;
import com.evvador.spfab.system.SFSystem;
import com.evvador.spfab.system.SFTimingUtils;
import com.evvador.spfab.system.SFVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.karaf.features.Feature;
import org.apache.karaf.features.FeaturesService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeaturesStarter {
	/**
	 * Counted down once, by the ready-state poller, when the registry's mgmt/ready property reads
	 * true; code awaiting it blocks until then.
	 */
	public static final CountDownLatch readyLatch = new CountDownLatch(1);

	/**
	 * These suffixes filter directory listings and are also cut off file names to get starter,
	 * feature and module names.
	 */
	public static final String STARTER_FILES_SUFFIX = ".properties";
	public static final String FEATURES_FILES_SUFFIX = ".xml";
	public static final String BUNDLES_SUFFIX = ".jar";

	/**
	 * Feature installed on every start in addition to the configured features; if it cannot be
	 * found, startup stops.
	 */
	public static final String SPFAB_CORE_REST = "spfab-core-rest";

	private static final SFLog LOG = SFLogFactory.getLog(FeaturesStarter.class);

	/**
	 * The role is the text after the last dot of the name without its suffix, e.g.
	 * "web.server.properties" gives "server"; a name with no dot, such as "server.properties", is
	 * its own role. Matching is case-insensitive against any given role. Every matching file fills
	 * the same CfgStarter, in listing order. A ConfigurationException stops the whole start as an
	 * SFRuntimeException.
	 */
	private static CfgStarter createCfgStarter(Set<String> roles) {
		Configurator configurator = new Configurator();
		CfgStarter cfgStarter = new CfgStarter();

		File[] starterFiles = SFFilesUtils.getFilesInDir(SFSystem.COMPONENTS_DIR, new String[] { STARTER_FILES_SUFFIX });
		LOG.info("Collecting features to start...");
		for (File file : starterFiles) {
			String fileNameExt = file.getName();
			String fileName = fileNameExt.substring(0, fileNameExt.lastIndexOf(STARTER_FILES_SUFFIX));
			String role = fileName.substring(fileName.lastIndexOf(".") + 1);
			boolean fileOk = false;
			for (String sysRole : roles) {
				if (role.equalsIgnoreCase(sysRole)) {
					LOG.info("Processing file: {}", fileNameExt);
					try {
						configurator.fillWithoutLockingCfgFile(cfgStarter, file.getAbsolutePath(), "");
					} catch (ConfigurationException e) {
						throw new SFRuntimeException(e);
					}
					fileOk = true;
					break;
				}
			}
			if (!fileOk)
				LOG.trace("Skipping file: {}", fileNameExt);
		}
		return cfgStarter;
	}

	/**
	 * Finds the Karaf features core bundle by symbolic name and re-reads its
	 * FeaturesServiceState.properties data file every second until bootFeaturesInstalled is
	 * "true". A missing or unreadable file counts as not yet installed. There is no timeout, so
	 * the starter thread waits here as long as it takes.
	 */
	private static void waitForBootFeaturesInstalled(final SFOsgiEnv env) {
		BundleContext featuresCoreBundleContext = null;
		Bundle[] bundles = env.getBundleContext().getBundles();
		for (Bundle bundle : bundles) {
			if ("org.apache.karaf.features.core".equals(bundle.getSymbolicName())) {
				featuresCoreBundleContext = bundle.getBundleContext();
				break;
			}
		}
		final File dataFile = featuresCoreBundleContext.getDataFile("FeaturesServiceState.properties");
		while (true) {
			try {
				final InputStream is = new FileInputStream(dataFile);
				try {
					Properties props = new Properties();
					props.load(is);
					if ("true".equals(props.getProperty("bootFeaturesInstalled"))) {
						return;
					}
				} finally {
					is.close();
				}
			} catch (IOException e) {
				// ignored
			}
			LOG.info("Waiting for boot features installation");
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Polls every 300 ms until LogUpdateDetector.updateDetected returns true, which happens once
	 * error level is disabled on that class's logger.
	 */
	private static void waitForLogConfigured() {
		while (true) {
			if (LogUpdateDetector.updateDetected()) {
				LOG.info("Log configuration update detected");
				return;
			}
			LOG.debug("LOG NOT CONFIGURED");
			try {
				TimeUnit.MILLISECONDS.sleep(300);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private final SFOsgiEnv env;
	private final FeaturesService featuresService;

	private final SFManagement mgmt;

	private final SFRegistry reg;

	/**
	 * Set to true by any install step that fails and by a runtime exception in the starter thread;
	 * nothing resets it.
	 */
	private boolean errorsInInstallations = false;

	/**
	 * Stores the collaborators, then starts the non-daemon thread "spfab-features-starter" and
	 * returns at once. On a RuntimeException the thread marks the error, writes the dump and then
	 * rethrows, so the thread ends with that exception.
	 */
	public FeaturesStarter(final FeaturesService featuresService, final SFManagement mgmt, final SFRegistry reg, final SFOsgiEnv env) {
		this.featuresService = featuresService;
		this.mgmt = mgmt;
		this.reg = reg;
		this.env = env;
		Thread t = new Thread(null, new Runnable() {
			@Override
			public void run() {
				RuntimeException toBeRelaunched = null;
				try {
					waitForBootFeaturesInstalled(env);
					waitForLogConfigured();
					startFeatures(SFConfigDirectivesManager.getRoles());
				} catch (RuntimeException e) {
					errorsInInstallations = true;
					toBeRelaunched = e;
				}
				// Also true when an install step only logged its failures, so the dump covers
				// those cases as well as thrown exceptions.
				if (errorsInInstallations) {
					mgmt.getDump().toSysFile("Module/Features installation completed with errors");
				}
				if (toBeRelaunched != null)
					throw toBeRelaunched;
			}
		}, "spfab-features-starter");
		t.start();
	}

	/**
	 * Roles info is computed and logged before anything is installed. Modules are installed before
	 * feature repositories are added, and features only after that. The method returns once the
	 * poller has started, which is before the system is ready.
	 */
	public void startFeatures(Set<String> roles) {
		// Load the installed modules/features
		File[] featuresRepo = SFFilesUtils.getFilesInDir(SFSystem.FEATURES_DIR, new String[] { FEATURES_FILES_SUFFIX });

		CfgStarter cfgStarter = createCfgStarter(roles);
		ArrayList<CfgFeature> currFeatures = getFeatures(cfgStarter);
		ArrayList<CfgModule> currModules = getModules(cfgStarter);

		Collection<String> rolesComponents = extractRolesComponents(featuresRepo, currFeatures);
		Collection<String> rolesModules = extractRolesModules(currModules);

		SFVersion.setRolesInfo(roles, rolesComponents, rolesModules);

		LOG.info("{}", SFVersion.getRolesInfoAsString());

		installModules(currModules);

		addFeaturesRepositories(featuresRepo);

		installFeatures(currFeatures);

		// The returned IDs are the ones the poller waits on before it checks the ready property.
		List<String> mgmtIds = registerSpfabReadyExtension(currFeatures);

		pollForReady(mgmtIds);

		// Runs right after the poller starts, not after readiness is reached.
		new SFLastRunSnapshotCreator().updateSnapshot();
	}

	/**
	 * A failure on one file is logged and flagged, and the remaining files are still added.
	 */
	private void addFeaturesRepositories(File[] featuresFile) {
		// Install features repo
		for (File featureFile : featuresFile) {
			URI uri = featureFile.toURI();
			LOG.trace("Adding feature uri '{}'", uri);
			try {
				this.featuresService.addRepository(uri);
				LOG.trace("Added feature uri '{}'", uri);
			} catch (Exception e) {
				this.errorsInInstallations = true;
				LOG.error(e, "Unable to add feature uri '{}'", uri);
			}
		}
	}

	/**
	 * The parser is set not to resolve external entities. Repository names come from file names,
	 * e.g. "base.xml" gives "base". Each configured feature's file is parsed and adds to one
	 * shared component set, so repeats merge. Any parse or file error aborts the start as a
	 * RuntimeException.
	 */
	private Collection<String> extractRolesComponents(File[] featuresRepo, ArrayList<CfgFeature> currFeatures) {
		LOG.info("Extracting roles components...");
		DocumentBuilder db;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no external entities in feature files
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		Set<String> features = new HashSet<>();
		for (File file : featuresRepo) {
			String name = file.getName();
			features.add(name.substring(0, name.indexOf(FEATURES_FILES_SUFFIX)));
		}
		Set<String> components = new HashSet<>();
		for (CfgFeature currFeature : currFeatures) {
			// The path is built from the configured name without checking the repository set, so a
			// feature with no file fails in the parse.
			File currFeatureFile = newFeatureFile(currFeature.Name);
			try {
				parseFeatureFile(db, features, currFeatureFile, components);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return components;
	}

	private Collection<String> extractRolesModules(ArrayList<CfgModule> currModules) {
		List<String> res = new ArrayList<>();
		for (CfgModule module : currModules) {
			res.add(module.Name);
		}
		return res;
	}

	/**
	 * Sorting by name makes the install and log order the same on every start.
	 */
	private ArrayList<CfgFeature> getFeatures(CfgStarter cfgStarter) {
		ArrayList<CfgFeature> res = new ArrayList<>(cfgStarter.Feature.values());
		Collections.sort(res, new Comparator<CfgFeature>() {
			@Override
			public int compare(CfgFeature f1, CfgFeature f2) {
				return f1.Name.compareTo(f2.Name);
			}
		});
		LOG.info("Collected features: {}", res);
		return res;
	}

	/**
	 * External modules come first, then internal ones, each group sorted by name: internal b and a
	 * plus external z give z, a, b.
	 */
	private ArrayList<CfgModule> getModules(CfgStarter cfgStarter) {
		ArrayList<CfgModule> res = new ArrayList<>(cfgStarter.Module.values());
		Collections.sort(res, new Comparator<CfgModule>() {
			@Override
			public int compare(CfgModule m1, CfgModule m2) {
				if (m1.External == m2.External)
					return m1.Name.compareTo(m2.Name);
				if (m1.External)
					return -1;
				return 1;
			}
		});
		LOG.info("Collected modules: {}", res);
		return res;
	}

	/**
	 * Configured features that are missing or fail lookup are logged and skipped, and the set
	 * removes duplicates. The batch runs with ContinueBatchOnFailure and NoCleanIfFailure, so one
	 * failure does not stop or roll back the others. isInstalled is then checked per feature
	 * because a failure inside the batch need not throw. Prints m003 on success and m004
	 * otherwise.
	 */
	private void installFeatures(ArrayList<CfgFeature> features) {
		LOG.info("Installing features {}", features);
		boolean featuresInstallationOk = true;
		Set<Feature> featuresSet = new HashSet<>();
		// always add spfab-core-rest
		Feature spfabCoreRestFeature;
		try {
			spfabCoreRestFeature = this.featuresService.getFeature(SPFAB_CORE_REST);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (spfabCoreRestFeature == null)
			throw new RuntimeException("Missing feature: " + SPFAB_CORE_REST);
		featuresSet.add(spfabCoreRestFeature);
		for (CfgFeature cfgFeature : features) {
			String featureName = cfgFeature.Name;
			try {
				Feature feature = this.featuresService.getFeature(featureName);
				if (feature == null) {
					featuresInstallationOk = false;
					LOG.error("Feature not found: {}", featureName);
					continue;
				}
				featuresSet.add(feature);
			} catch (Exception e) {
				featuresInstallationOk = false;
				LOG.error(e, "Problem getting feature: {}", featureName);
			}
		}
		try {
			this.featuresService.installFeatures(featuresSet,
					EnumSet.of(FeaturesService.Option.ContinueBatchOnFailure, FeaturesService.Option.NoCleanIfFailure));
		} catch (Exception e) {
			featuresInstallationOk = false;
			LOG.error(e, "Unable to install features");
		}
		// Also catches features that were resolved but not installed by the batch.
		for (Feature feature : featuresSet) {
			if (!this.featuresService.isInstalled(feature)) {
				featuresInstallationOk = false;
				LOG.error("Feature '{}' not installed", feature.getName());
			}
		}
		if (featuresInstallationOk)
			SFSystem.printOut(CoreMessages.m003);
		else {
			this.errorsInInstallations = true;
			SFSystem.printOut(CoreMessages.m004);
		}
	}

	/**
	 * Each module is loaded as Name.jar from EXTERNAL_MODULES_DIR or COMPONENTS_DIR, e.g. external
	 * "x" gives "file:" plus the absolute path of x.jar there. The bundle is installed and started
	 * right away. A failure is logged and the next module is still tried. Prints m001 on success
	 * and m002 otherwise.
	 */
	private void installModules(ArrayList<CfgModule> modules) {
		LOG.info("Installing modules {}", modules);
		boolean modulesInstallationOk = true;
		for (CfgModule cfgModule : modules) {
			File rootDir;
			if (cfgModule.External) {
				rootDir = SFSystem.EXTERNAL_MODULES_DIR;
			} else {
				rootDir = SFSystem.COMPONENTS_DIR;
			}
			String url = "file:" + SFFilesUtils.absPath(rootDir, cfgModule.Name + BUNDLES_SUFFIX);
			try {
				LOG.info("Installing module '{}' from url '{}'", cfgModule.Name, url);
				this.env.getBundleContext().installBundle(url).start();
				LOG.info("Installed module '{}'", cfgModule.Name);
			} catch (Exception e) {
				LOG.error(e, "Unable to install module '{}'", cfgModule.Name);
				modulesInstallationOk = false;
			}
		}
		if (modulesInstallationOk)
			SFSystem.printOut(CoreMessages.m001);
		else {
			this.errorsInInstallations = true;
			SFSystem.printOut(CoreMessages.m002);
		}
	}

	private File newFeatureFile(String name) {
		return new File(SFSystem.FEATURES_DIR, name + FEATURES_FILES_SUFFIX);
	}

	/**
	 * A bundle text starting with "file:components/" gives the part before the first ".jar", e.g.
	 * "file:components/foo-1.0.jar" gives "foo-1.0"; other bundles are ignored. A feature element
	 * without a name attribute is a reference whose text is another feature's name. It is parsed
	 * recursively only if it can still be removed from the shared set, so each referenced file is
	 * parsed at most once over the whole extraction and cycles end.
	 */
	private void parseFeatureFile(DocumentBuilder db, Set<String> features, File rolesFeatureFile, Set<String> components) throws Exception {
		LOG.trace("Parsing feature file: {}", rolesFeatureFile.getName());
		Document doc = db.parse(rolesFeatureFile);
		doc.getDocumentElement().normalize();
		NodeList bundleNodes = doc.getElementsByTagName("bundle");
		for (int i = 0; i < bundleNodes.getLength(); i++) {
			Node node = bundleNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String entry = ((Element) node).getTextContent();
				String prefix = "file:components/";
				if (entry.startsWith(prefix)) {
					String component = entry.substring(prefix.length(), entry.indexOf(BUNDLES_SUFFIX));
					LOG.trace("Adding component: {}", component);
					components.add(component);
				}
			}
		}
		NodeList featureNodes = doc.getElementsByTagName("feature");
		for (int i = 0; i < featureNodes.getLength(); i++) {
			Node node = featureNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				boolean hasNameAttribute = node.getAttributes().getNamedItem("name") != null;
				if (!hasNameAttribute) {
					String entry = ((Element) node).getTextContent();
					// References to features with no file in FEATURES_DIR are not followed, and
					// each reference is followed once.
					if (features.remove(entry)) {
						parseFeatureFile(db, features, newFeatureFile(entry), components);
					}
				}
			}
		}
	}

	/**
	 * The IDs are copied so the caller's list is untouched. A daemon thread first checks each
	 * remaining ID every second, treating null info and exceptions as not started. It records a
	 * timing entry once for each ID that reaches STARTED. It then polls the mgmt/ready registry
	 * property, served by SpfabReadyRegExt, every second until it is true, and counts down both
	 * latches. The ready time is printed in whole seconds, e.g. 2500 ms prints 2. As a daemon it
	 * does not keep the JVM alive.
	 */
	private void pollForReady(List<String> managementIds) {
		final ArrayList<String> ids = new ArrayList<>(managementIds);
		Thread t = new Thread(null, new Runnable() {
			@Override
			public void run() {
				while (!ids.isEmpty()) {
					List<String> toBeRemoved = new ArrayList<>();
					for (String id : ids) {
						try {
							SFComponentInfo info = mgmt.getInfo(id);
							if (info != null && info.getStatus() == SFComponentStatus.STARTED) {
								SFTimingUtils.addEntry(id);
								toBeRemoved.add(id);
							}
						} catch (Exception e) {
						}
					}
					ids.removeAll(toBeRemoved);
					if (!ids.isEmpty()) {
						// sleep
						try {
							TimeUnit.SECONDS.sleep(1);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				}
				while (true) {
					try {
						SFProperty property = reg.getProperty(SpfabReadyRegExt.CONTEXT, SpfabReadyRegExt.KEY_READY);
						if (property != null && Boolean.parseBoolean(property.getValue())) {
							readyLatch.countDown();
							StartupControllerThread.readyLatch.countDown();
							break;
						}
					} catch (Exception e) {
					}
					try {
						TimeUnit.SECONDS.sleep(1);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				long millisFromStart = SFTimingUtils.addEntry("ready");
				SFSystem.printOut(CoreMessages.m005(millisFromStart / 1000));
				SFTimingUtils.updateStats();
			}
		}, "ready-state-poller");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The list starts with "core", then adds the MgmtId of each feature that has one, in sorted
	 * feature order, without removing duplicates. The same list is given to the registered
	 * extension and returned for polling.
	 */
	private List<String> registerSpfabReadyExtension(ArrayList<CfgFeature> features) {
		ArrayList<String> managementIds = new ArrayList<>();
		managementIds.add("core");
		for (CfgFeature feature : features) {
			if (feature.MgmtId != null)
				managementIds.add(feature.MgmtId);
		}
		LOG.trace("Registering SPFAB-Ready Registry extension for management IDs: " + managementIds);
		this.env.registerService(SFRegistryExtension.class, new SpfabReadyRegExt(managementIds, this.env));
		LOG.info("Registered SPFAB-Ready Registry extension for management IDs: " + managementIds);
		return managementIds;
	}
}
