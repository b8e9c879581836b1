/*
 * Runs the route1 server module. init loads the alias configuration and the routing schemes,
 * registers admin pages and the route generation and route file servlets, prepares a writable
 * route directory, sets up an optional CSV access log, and starts watching that directory. Schemes
 * live in the SchemeRegistry, whose map configureService adds to and removes from at run time.
 * onShutdown stops the watcher, closes every scheme, then releases shared resources and the access
 * log; it checks each field for null because a failed init can leave some of them unset.
 */
package prirotor.server.routemodule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlParseException;
import prirotor.server.impl.AbstractLogWriter;
import prirotor.server.impl.AbstractServerModule;
import prirotor.server.impl.AliasConfig;
import prirotor.server.impl.BaseAccessController;
import prirotor.server.impl.WindowFactory2;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.Constants2;
import prirotor.server.impl.Cursor;
import prirotor.server.impl.DocumentLink;
import prirotor.server.impl.MetaMap;
import prirotor.server.impl.MetaService;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.RouteFileServlet;
import prirotor.server.impl.RouteGenerationServlet;
import prirotor.server.impl.RouteModuleWindowFactory;
import prirotor.server.impl.RoutingScheme;
import prirotor.server.impl.SchemeRegistry;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.ServerUtils2;
import prirotor.server.impl.TempFolders;
import prirotor.server.impl.VaadinResource;

public final class RouteModule1 extends AbstractServerModule {

	/** The logger for writing error messages. */
	private static final Logger logger5 = LogManager.getLogger("prirotor.server.routemodule.RouteModule1");

	/**
	 * Folder for generated routes; null until init resolves it.
	 */
	public File routeDirectory;
	public SchemeRegistry routeManager;
	private BaseAccessController aliasStore;
	public int instanceNo;
	private RouteModuleWindowFactory routingContext;
	private TempFolders routeWatcher;
	private AbstractLogWriter accessLog;
	private boolean accessLogEnabled;
	public SharedResources sharedResources;

	public RouteModule1() {
		this.routeDirectory = null;
	}

	@Override
	public final void init(final PriroTorServer server, final ConfigNode configuration)
			throws IOException, XmlParseException, ConfigException2, ServletException {
		super.init(server, "RouteModule", "/prirotor/server/routemodule/skeleton.zip");

		this.sharedResources = SharedResources.create("RouteModule");

		// Load aliases
		final Cursor<AliasConfig> aliases = ServerUtils2.loadConfig(getConfigFile("Aliases.xml"));
		// Access control uses only the first alias config from the cursor, and the same cursor
		// goes on to the scheme registry and the window factory.
		this.aliasStore = new BaseAccessController(aliases.next());

		// Load routing schemes
		this.routeManager = new SchemeRegistry(getConfig(), aliases, this.sharedResources);

		final PriroTorServer server1 = getServer();

		// Load routes
		final ArrayList<MetaService> routes = server1.getServiceConfigs("route1").get("route");
		// A scheme that fails to load is logged and skipped, so the remaining schemes still load.
		if (routes != null) {
			for (final MetaService mo : routes) {
				try {
					this.routeManager.addScheme(mo, this.sharedResources);
				} catch (final Exception e) {
					RouteModule1.logger5.error("Failed to add routing scheme", e);
				}
			}
		}

		this.entries.add(
				new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
		this.entries
				.add(new DocumentLink("Documentation", "docs/index.html", "shared/images/help.png"));
		this.entries.add(new VaadinResource("Configure Aliases", "configure_aliases", "shared/images/users.png"));
		addAdminResource("*", "prirotor.server.routemodule.admin");
		addAdminResource("shared/*", "prirotor.server.resources");

		final PriroTorServer server2 = getServer();
		if (server2.developmentMode) {
			addFileMapping("*", new File("build/resources/main/prirotor/server/routemodule/admin"));
			addFileMapping("shared/*", new File("build/resources/main/prirotor/server/resources"));
		}

		addServlet("GenerateRoute", new RouteGenerationServlet(this, this.aliasStore));
		addServlet("GetRoute", new RouteFileServlet(this));

		// Defaults to 0 when "instanceNo" is not configured.
		this.instanceNo = getConfig().getValue("instanceNo", 0);
		// A configured "routeDirectory" is resolved to an absolute path by the config; otherwise a
		// "routes" folder inside the module directory is used.
		this.routeDirectory = new File(
				getConfig().hasValue("routeDirectory")
						? getConfig().absolutePath(getConfig().getValue("routeDirectory"))
						: new File(getModuleDir(), "routes").getAbsolutePath());
		final File routeDir = this.routeDirectory;
		// A missing directory is created; an existing path that is a file or read-only makes init
		// fail with IOException.
		if (!routeDir.exists()) {
			if (!routeDir.mkdirs()) {
				throw new IOException("Failed to create directory: " + routeDir.getPath());
			}
		} else if (!routeDir.isDirectory() || !routeDir.canWrite()) {
			throw new IOException("Not a writable directory: " + routeDir.getPath());
		}

		// The factory gets the scheme names as they are at this point in init.
		this.routingContext = new RouteModuleWindowFactory(this, this.routeManager.getSchemeNames(), aliases);
		this.accessLogEnabled = getConfig().getValue("logAccess", false);
		// The log file name defaults to an empty string when "accessLogFile" is unset; entries are
		// written only if "logAccess" is true.
		this.accessLog = createCsvLog("access.log",
				getConfig().getValue("accessLogFile", ""));

		// Uses the registry's routeLifetime, so the schemes must be loaded before this.
		this.routeWatcher = new TempFolders(this.routeDirectory,
				this.routeManager.routeLifetime);
	}

	@Override
	public final Map<String, String> getSettings() {
		final Map<String, String> types = new HashMap<String, String>();
		types.put("RoutingScheme", "route");
		return types;
	}

	@Override
	public final void configureService(@NonNull final String serviceType, final MetaMap.@NonNull ServiceChange serviceChange)
			throws Exception {
		// Service types other than "route" are ignored; a removed scheme has its levels closed and
		// is logged only if it was registered.
		if ("route".equals(serviceType)) {
			if (serviceChange.added) {
				this.routeManager.addScheme(serviceChange.service, this.sharedResources);
			} else {
				final MetaService service = serviceChange.service;
				final RoutingScheme scheme = this.routeManager.schemes.remove(service.getName());
				if (scheme != null) {
					scheme.closeLevels();
					SchemeRegistry.LOGGER.info("Removed scheme " + service.getName());
				}
			}
		}
	}

	/**
	 * Does nothing unless "logAccess" was enabled at init; the path, route id and message go to
	 * the access log in that order.
	 */
	public final void logAccess(final String path, final String routeId, String message) {
		if (this.accessLogEnabled) {
			this.accessLog.log(path, routeId, message);
		}
	}

	/**
	 * Gets version information about this module.
	 * 
	 * @return The version information.
	 */
	public static ServerUtils getVersionInfo() {
		return Constants2.version;
	}

	@Override
	public final String getModuleKey() {
		return "Route Module 1.3";
	}

	@Override
	public final String getName2() {
		return "route1";
	}

	@Override
	@NonNull
	public final WindowFactory2 getDefaultList() {
		return this.routingContext;
	}

	/**
	 * Each step checks its field for null because a failed init can leave later fields unset.
	 */
	@Override
	public final void onShutdown() {
		if (this.routeWatcher != null) {
			final TempFolders routeCleaner = this.routeWatcher;
			routeCleaner.running = false;
			routeCleaner.cleaner.interrupt();
		}

		if (this.routeManager != null) {
			for (final RoutingScheme scheme : this.routeManager.schemes.values()) {
				scheme.closeLevels();
			}
		}

		if (this.sharedResources != null) {
			this.sharedResources.close(true);
		}

		if (this.accessLog != null) {
			this.accessLog.stop();
		}
	}
}
