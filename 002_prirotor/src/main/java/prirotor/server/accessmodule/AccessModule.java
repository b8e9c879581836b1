/*
 * Sets up the access module. init reads AccessModule.xml from the module's config area and opens
 * transactional XML stores for keys, services and, optionally, LEF keys. It hands these stores and
 * an optional access log to the shared AccessManager. When remoteUrl is set, the stores use
 * separate cache files, an AccessSyncTimer is created and the admin menu uses "Show ..." labels.
 * Floating licenses live in a concurrent map keyed by id, filled during init and changed later by
 * configureService. onShutdown closes the stores and then stops the resource manager that backs
 * them.
 */
package prirotor.server.accessmodule;

import com.mivalor.debug.Logger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.commons.transaction.file.ResourceManagerSystemException;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;
import prirotor.server.impl.AbstractServerModule;
import prirotor.server.impl.AccessManager;
import prirotor.server.impl.AccessSyncTimer;
import prirotor.server.impl.AccessWindowsFactory;
import prirotor.server.impl.ArtifactUtil;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.Cursor;
import prirotor.server.impl.DocumentLink;
import prirotor.server.impl.GeoUtils;
import prirotor.server.impl.KeyManager;
import prirotor.server.impl.LogFormat;
import prirotor.server.impl.MetaMap;
import prirotor.server.impl.MetaService;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.RemoteAccessServlet;
import prirotor.server.impl.RemoteOpenAccessServlet;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.ServiceMap;
import prirotor.server.impl.Strings;
import prirotor.server.impl.TransactionalXmlConfigurator;
import prirotor.server.impl.UserLimiter;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.Version;
import prirotor.server.impl.WindowFactory2;
import prirotor.server.impl.WrappedServerException;
import prirotor.server.impl.AbstractLogWriter;

/** The Access Module. */
public class AccessModule extends AbstractServerModule {

	private static final Logger LOGGER = Logger.get("prirotor.server.accessmodule.AccessModule");

	/**
	 * Owns the transactional file storage under data/. It is created in init and stopped last in
	 * onShutdown.
	 */
	@Nullable
	private FileResourceManager resourceManager;

	private XmlConfig config2;

	public final AccessManager accessManager = new AccessManager();

	/** Run as a remote connector. */
	@Nullable
	public AccessSyncTimer remoteService;

	/**
	 * Built near the end of init from the key and service stores and returned by getDefaultList.
	 */
	private AccessWindowsFactory accessController;

	/** Map of all enabled Floating Licenses */
	public final ConcurrentHashMap<String, UserLimiter> floatingLicenses = new ConcurrentHashMap<>();

	@Override
	public final void init(final PriroTorServer server, final ConfigNode n) throws Exception {
		super.init(server, "AccessModule", "/prirotor/server/accessmodule/skeleton.zip");
		final File dataDir = getConfigFile("data/");
		dataDir.mkdirs();
		this.accessManager.licenseHolder = server.licenses;
		config2 = new XmlConfig(getConfigFile("AccessModule.xml").toString());
		// Only the presence of remoteUrl is checked. It selects the remote cache file names and
		// decides whether an AccessSyncTimer is created.
		final boolean demoMode = config2.hasValue("remoteUrl");
		final String lefFilter = config2.getValue("lefFilter", (String) null);
		// An absent lefFilter leaves the filter null. An invalid regex throws
		// PatternSyntaxException and aborts init.
		this.accessManager.lefFilter = lefFilter == null ? null : Pattern.compile(lefFilter);
		loadFloatingLicenses();

		// logging
		File log2;
		// A custom logFolder is used only if it exists and is writable after mkdirs. Otherwise
		// logs go to the module's logs directory, the same default used when no logFolder is set.
		if (config2.hasValue("logFolder")) {
			log2 = new File(config2.getValue("logFolder"));
			log2.mkdirs();
			if (!(log2.exists() && log2.canWrite())) {
				LOGGER
					.error("Could not create custom log directory or directory is read only, switching to"
						+ "default log location.");
				log2 = new File(getModuleDir(), "logs");
			}
		} else {
			log2 = new File(getModuleDir(), "logs");
		}

		// Both key stores share one AES key, derived by GeoUtils.aesKeyFromPassphrase from the
		// value encryptionKey returns.
		final SecretKeySpec ecKey = GeoUtils.aesKeyFromPassphrase(encryptionKey(config2));
		// persistent storage
		resourceManager = TransactionalXmlConfigurator.createResourceManager(dataDir);
		final TransactionalXmlConfigurator keyCache =
			TransactionalXmlConfigurator.create(resourceManager, new File(
				dataDir, demoMode ? "remotekeycache.xml" : "keys.xml"), new KeyManager(ecKey, createAccessLog(
				"keys.log", log2)));
		TransactionalXmlConfigurator lefKeyCache = null;
		// A LEF key cache that fails to parse is deleted and recreated empty once. A second
		// failure propagates out of init.
		if (config2.getValue("acceptLef", false)) {
			final File file = new File(dataDir, "lefKeys.xml");
			try {
				lefKeyCache = TransactionalXmlConfigurator.create(resourceManager, file, new KeyManager(ecKey, null));
			} catch (XmlParseException | ConfigException2 e) {
				LOGGER.warning("Failed to load LEF key cache. Replacing with a new one.");
				file.delete();
				lefKeyCache =
					TransactionalXmlConfigurator.create(resourceManager, file, new KeyManager(ecKey, null));
			}
		}
		// The cursor wraps the ServiceMap. RemoteAccessServlet gets the map itself through next(),
		// while the access manager and the window factory receive the cursor.
		final Cursor serviceCache =
			TransactionalXmlConfigurator.create(resourceManager, new File(
				dataDir, demoMode ? "remoteservicecache.xml" : "services.xml"), new ServiceMap(createAccessLog(
				"services.log", log2)));
		// remoteService is assigned on both branches, so hasRemoteService, used for the menu
		// labels just below, reflects this config.
		if (demoMode) {
			remoteService = new AccessSyncTimer(keyCache, serviceCache, config2, true);
		} else {
			remoteService = null;
		}
		LOGGER.info("PriroTor Access Module enabled.");

		entries.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
		entries.add(new DocumentLink("Documentation", "docs/index.html", "shared/images/help.png"));
		entries.add(new VaadinResource(hasRemoteService() ? "Show Keys" : "Users and Keys", "configure_keys",
			"shared/images/lock.png"));
		entries.add(new VaadinResource(hasRemoteService() ? "Show Aliases" : "Aliases", "configure_aliases",
			"shared/images/users.png"));
		entries.add(new VaadinResource(hasRemoteService() ? "Show Multialiases" : "Multialiases",
			"configure_multialiases", "shared/images/service.png"));
		entries.add(new VaadinResource("Migration", "migrationwindow", "shared/images/settings.png"));
		addAdminResource("*", "prirotor.server.accessmodule.admin");
		addAdminResource("shared/*", "prirotor.server.resources");
		if (getServer().developmentMode) {
			addFileMapping("*", new File("build/resources/main/prirotor/server/accessmodule/admin"));
			addFileMapping("shared/*", new File("build/resources/main/prirotor/server/resources"));
		}
		// Both API servlets receive the same "unsafe" config flag, which defaults to false.
		addServlet("api/*", new RemoteAccessServlet(this, keyCache, (ServiceMap) serviceCache.next(),
			config2.getValue("unsafe", false)));
		addServlet("openapi/*", new RemoteOpenAccessServlet(this, config2.getValue("unsafe", false)));
		accessController = new AccessWindowsFactory(this, keyCache, serviceCache);
		AbstractLogWriter accessLog = null;
		// Access logging is on unless logAccesses is false. Its format comes from the server
		// settings, it rolls daily unless noRolling is set, and it records the six listed columns.
		if (config2.getValue("logAccesses", true)) {
			accessLog =
				AbstractLogWriter.create(server.getServerSettings().getLogFormat(),
					"prirotor.server.accessmodule.access", new File(log2, "access.log"),
					config2.getValue("noRolling", false) ? AbstractLogWriter.RolloverMode.NONE
						: AbstractLogWriter.RolloverMode.DAILY, config2.getValue("bufferLogs",
						true), Arrays.asList(new String[] { "serviceId", "user", "key", "referer",
						"ip", "noOfAccesses" }));
		}
		// Zero, the result for an unset or unparsable setting, is passed on as the LEF cache
		// lifespan.
		final long lefCacheLifespan = getLefCacheLifespan();
		this.accessManager.configure(accessLog, keyCache, lefKeyCache, serviceCache,
			lefCacheLifespan);
		// Changes reported by the access manager call refresh on this module.
		this.accessManager.addListener(this::refresh);
		this.accessManager.publishModules(server);
	}

	/**
	 * Reads lefCacheLifespan in hours and converts it to milliseconds: "2" gives 2 * 60 * 60 *
	 * 1000 = 7,200,000. Empty or missing input yields 0, and non-numeric input also yields 0 with
	 * a warning.
	 */
	private long getLefCacheLifespan() {
		long lefCacheLifespan = 0;
		final String lefCacheLifespanStr = config2.getValue("lefCacheLifespan", "");
		if (!Strings.isEmpty(lefCacheLifespanStr)) {
			try {
				lefCacheLifespan = Long.parseLong(lefCacheLifespanStr) * 60 * 60 * 1000;
			} catch (final NumberFormatException e) {
				LOGGER.warning("The lefCacheLifespan is not a number.");
			}
		}
		return lefCacheLifespan;
	}

	/**
	 * Registers each floatinglicense service from the server's access config. A failing service is
	 * logged and its message stored in its error field, while the rest still load. The unchecked
	 * cast assumes the list is an ArrayList of MetaService.
	 */
	@SuppressWarnings("unchecked")
	private synchronized void loadFloatingLicenses() {
		final PriroTorServer server = getServer();
		final Map<?, ?> services = server.getServiceConfigs("access");
		final ArrayList<MetaService> floatingConfigs = (ArrayList<MetaService>) services.get("floatinglicense");
		if (floatingConfigs != null) {
			for (final MetaService service : floatingConfigs) {
				try {
					registerFloatingLicense(service);
				} catch (final Exception e) {
					LOGGER.error("Failed to configure the Floating License service '" + service.getName() + "'", e);
					service.error = e.getMessage();
				}
			}
		}
	}

	@Override
	public final void configureService(@NonNull final String serviceType, final MetaMap.@NonNull ServiceChange ch)
		throws Exception {
		// Only floatinglicense changes are handled and other types are ignored. Removal is by
		// service id, and an unknown id removes nothing.
		if ("floatinglicense".equals(serviceType)) {
			if (ch.added) {
				registerFloatingLicense(ch.service);
			} else {
				floatingLicenses.remove(ch.service.getId());
			}
		}
	}

	private void registerFloatingLicense(@NonNull final MetaService service) throws RaveException {
		final UserLimiter limiter = new UserLimiter(service);
		// putIfAbsent checks for a duplicate and inserts in one atomic step. A second service with
		// the same id throws, and the first one stays registered.
		if (floatingLicenses.putIfAbsent(limiter.id, limiter) != null) {
			throw new RaveException("Floating License service with the name '" + limiter.id
				+ "' already exists");
		}
	}

	/**
	 * Returns the configured encryptionKey, else the local host name, else a fixed fallback string
	 * when the host name cannot be resolved.
	 */
	@NonNull
	private static String encryptionKey(final XmlConfig config) {
		try {
			String key = config.getValue("encryptionKey", (String) null);
			if (key == null) {
				key = InetAddress.getLocalHost().getHostName(); // in the current form, the key can be
				// changed when the hostname is changed
			}
			return key;
		} catch (final UnknownHostException e) {
			return "DEFAULT_ENCRYPTION_KEY";
		}
	}

	/**
	 * Maps the display name of the one service type this module offers to its type key,
	 * floatinglicense.
	 */
	@Override
	public final Map<String, String> getSettings() {
		final Map<String, String> serviceTypes = new HashMap<>();
		serviceTypes.put("FloatingLicenseService", "floatinglicense");
		return serviceTypes;
	}

	/**
	 * Creates a CSV log in logFolder that rolls monthly, with buffering on and no column list.
	 */
	private static AbstractLogWriter createAccessLog(final String fileName, final File logFolder) {
		return AbstractLogWriter.create(LogFormat.CSV, "accessmodule." + fileName, new File(logFolder, fileName),
			AbstractLogWriter.RolloverMode.MONTHLY, true, null);
	}

	@Override
	public final String getModuleKey() {
		return "Access Module 1.1";
	}

	@Override
	public final String getName2() {
		return "access";
	}

	/**
	 * Cancels the sync timer first, then closes the service and key stores. The LEF cache is saved
	 * with close, and its store is closed even when that save fails. The resource manager stops
	 * last, after the stores that use it are closed.
	 */
	@Override
	public final void onShutdown() {
		if (remoteService != null) {
			remoteService.cancel();
		}
		this.accessManager.serviceRegistry.next().close();
		this.accessManager.keyCache.next().close();
		if (this.accessManager.lefCache != null) {
			try {
				this.accessManager.lefCache.close();
			} catch (WrappedServerException e) {
				AccessManager.LOG.error("Could not save lefKeys.xml", e);
			}
			this.accessManager.lefCache.next().close();
		}
		this.accessManager.publishedTypes.clear();
		if (this.accessManager.eventSink != null) {
			this.accessManager.eventSink.stop();
		}
		if (resourceManager != null) {
			try {
				resourceManager.stop(0);
			} catch (final ResourceManagerSystemException e) {
				LOGGER.error("Failed to shut down resource manager.", e);
			}
		}
	}

	/**
	 * Republishes this module's services. The "access" module is unpublished, the floatinglicense
	 * type is published, and one coordinate per registered limiter is published before a single
	 * refresh. Does nothing when no server is attached.
	 */
	@Override
	public final void onStart() {
		final PriroTorServer server = getServer();
		if (server != null) {
			final AccessManager services = server.getAccessServices();
			services.unpublishModule("access");
			services.publishServiceType("access" + ":" + "floatinglicense");
			for (final UserLimiter limiter : floatingLicenses.values()) {
				services.publishService(ArtifactUtil.toCoordinate("access", "floatinglicense", limiter.id),
					false);
			}
			services.refresh();
		}
	}

	public static ServerUtils getModuleTypes() {
		return Version.VERSION;
	}

	@Override
	@NonNull
	public final WindowFactory2 getDefaultList() {
		return accessController;
	}

	/** Whether a remote service is configured. */
	public final boolean hasRemoteService() {
		return remoteService != null;
	}

}
