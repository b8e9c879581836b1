/*
 * Builds and runs a web map server module: init loads the alias, access-info and diagnostics XML
 * stores, assembles the access state, service state, tile service and web map registry, then
 * registers admin menu entries, resources and servlets that all share these objects.
 * configureService later adds or drops individual web maps in the registry as "webmap" services
 * change. One SharedResources instance, sized from the processor count, is handed to both the
 * ServiceState and the TileService and is closed last in onShutdown. Every field is null until
 * init runs, so init must come before any other call.
 */
package prirotor.server.webmapmodule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.server.common.AccessController;
import prirotor.server.impl.AbstractLogWriter;
import prirotor.server.impl.AbstractServerModule;
import prirotor.server.impl.AccessInfoMapConfig;
import prirotor.server.impl.AccessState;
import prirotor.server.impl.AliasAdminServlet;
import prirotor.server.impl.AliasConfig;
import prirotor.server.impl.AliasServlet;
import prirotor.server.impl.ConfigFileStore;
import prirotor.server.impl.ConfigPageHandler;
import prirotor.server.impl.Cursor;
import prirotor.server.impl.DiagnosticsPagesServlet;
import prirotor.server.impl.DiagnosticsPagesSettings;
import prirotor.server.impl.DocumentLink;
import prirotor.server.impl.GetWebMapConfigHandler;
import prirotor.server.impl.GetWebMapResourceHandler;
import prirotor.server.impl.HandleServlet;
import prirotor.server.impl.HandlerRouter;
import prirotor.server.impl.ImageServlet;
import prirotor.server.impl.LogFormat;
import prirotor.server.impl.MetaMap;
import prirotor.server.impl.MetaService;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.ServerUtils2;
import prirotor.server.impl.ServiceState;
import prirotor.server.impl.TileProducerRegistry;
import prirotor.server.impl.TileService;
import prirotor.server.impl.UserTracker;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.VaadinWindowProvider;
import prirotor.server.impl.WebMapConfig;
import prirotor.server.impl.WebMapRegistry;
import prirotor.server.impl.WebMapServlet;
import prirotor.server.impl.WebMapVersion;
import prirotor.server.impl.WindowFactory2;

/**
 * A {@link PriroTorServer} module that provides web map services.
 */
@SuppressWarnings("null")
public final class WebMapModule2 extends AbstractServerModule {
    /**
     * Set in init from the "sessionTimeout" config value, with 0 as the fallback.
     */
    private int sessionTimeout;

    /**
     * Holds the access info, the optional AccessController, the alias config and the access-log
     * listener; shared with the handle and diagnostics servlets.
     */
    private AccessState accessState;

    /**
     * Creates the request handlers under "PriroTorServer2_0/" and is closed on shutdown.
     */
    private ServiceState context;

    /**
     * Registers the tile servlets under "map2/", is passed to the registry, and is stopped on
     * shutdown.
     */
    private TileService sessions;

    /** Shared worker resources, closed on shutdown. */
    private SharedResources sharedResources;

    /**
     * Returned by getDefaultList; null until init has built it.
     */
    private VaadinWindowProvider router;

    @Override
    public final void init(final PriroTorServer server, final ConfigNode config) throws Exception {
        super.init(server, "WebMapModule", "/prirotor/server/webmapmodule/skeleton.zip");

        // The shift doubles the processor count, so 4 processors give a size of 8.
        sharedResources = SharedResources.create(Runtime.getRuntime().availableProcessors() << 1, "WebmapModule");

        // Load access information:
        final Cursor aliases = ServerUtils2.loadConfig(getConfigFile("Aliases.xml"));
        // The returned cursor is later cast to ConfigFileStore for AliasAdminServlet, so both uses
        // must refer to the same store.
        final Cursor acc = ConfigFileStore.open(getConfigFile("AccessInfo.xml"), new AccessInfoMapConfig());
        final AccessInfoMapConfig accessInfo = (AccessInfoMapConfig)acc.next();
        // The registry below receives the result of a second next() on this same cursor, so the
        // order of these calls decides which object each consumer gets.
        final AliasConfig aliasConfig = (AliasConfig)aliases.next();

        // Create the object holding the access state:
        AccessController controller = null;
        // With no AccessController sub-node, controller stays null and AccessState is built
        // without one.
        final ConfigNode accessSubNode = this.getConfig().getSubNode("AccessController");
        if (accessSubNode != null) {
          // Loaded through the server's module class loader by the configured class name and
          // created with its no-argument constructor.
          controller = (AccessController)this.getServer().moduleClassLoader.loadClass(accessSubNode.getValue("class")).newInstance();
          final Properties properties = new Properties();
          // The sub-node's arguments become Properties that are handed to the controller before it
          // is wrapped in AccessState.
          ServerUtils.readArguments(accessSubNode, properties);
          controller.config(properties);
        }
        this.accessState = new AccessState(accessInfo, controller, aliasConfig);

        final ServiceState state = new ServiceState();
        state.sharedResources = this.sharedResources;
        // The config page handler keeps a reference to the access state built just above, so that
        // state must exist first.
        state.attachment = new ConfigPageHandler(this.accessState);
        state.worker = new UserTracker();
        state.invalidKeyMessage = "May not be used from this page.";
        state.expiredKeyMessage = "May no longer be used from this page.";
        this.context = state;

        // Create tile service:
        this.sessions = new TileService(this, this.sharedResources);
        // Set before the registry is created, since the registry receives this tile service.
        this.sessions.tileLoader = new TileProducerRegistry();

        // Prepare diagnostics page stuff:
        final Cursor diag = ConfigFileStore.open(getConfigFile("DiagnosticsPages.xml"), new DiagnosticsPagesSettings());

        // Load web map controller servlet configuration:
        final WebMapRegistry registry = new WebMapRegistry(getConfig().getSubNode("WebMaps"),
            this.getServer().getServiceConfigs("webmap2").get("webmap"),
            (AliasConfig)aliases.next(), this.context, this.sessions);
        // Open the access log if the registry asks for one:
        if (registry.logAccess) {
          // If no log file is available, the listener is cleared; if logAccess is false it keeps
          // whatever AccessState started with.
          final File logFile = this.getLogFile("access.log");
          if (logFile != null) {
            // Writes CSV access records, rolling over daily.
            this.accessState.listener = AbstractLogWriter.create(LogFormat.CSV, "prirotor.server.webmapmodule.access", logFile,
                AbstractLogWriter.RolloverMode.DAILY, true, null);
          } else {
            this.accessState.listener = null;
          }
        }
        // Stored in the public field that configureService later reads.
        this.webMapRegistry = registry;

        // Admin menu entries:
        this.entries.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
        // Only this entry links to a static document; the others open admin views by key.
        this.entries.add(new DocumentLink("Documentation", "docs/index.html", "shared/images/help.png"));
        this.entries.add(new VaadinResource("Configure Aliases", "configure_aliases", "shared/images/users.png"));
        this.entries.add(new VaadinResource("Allowed Sites", "allowed_sites", "shared/images/users.png"));
        this.entries.add(new VaadinResource("Diagnostics Pages", "diagnostics_pages", "shared/images/diagnostics.png"));

        this.addAdminResource("shared/*", "prirotor.server.resources");
        this.addAdminResource("*", "prirotor.server.webmapmodule.admin");

        // Add alias servlet:
        this.addAdminServlet("aliases", new AliasServlet(aliases));

        // Add alias configuration servlet:
        this.addAdminServlet("allowedsites", new AliasAdminServlet((ConfigFileStore)acc));

        // Add special resources for admin window in hot-swappable mode:
        if (this.getServer().developmentMode) {
          // In development mode, admin files are served from the build output directory alongside
          // the packaged resource mappings.
          this.addFileMapping("shared/*", new File("build/resources/main/prirotor/server/resources"));
          this.addFileMapping("*", new File("build/resources/main/prirotor/server/webmapmodule/admin"));
        }
        // Receives all three config cursors, so it sees the same stores as the admin servlets.
        this.router = new VaadinWindowProvider(this, aliases, acc, diag);

        sessionTimeout = config.getValue("sessionTimeout", 0);
        // Diagnostics settings are read from the cursor after the router has been given it.
        final DiagnosticsPagesSettings settings = (DiagnosticsPagesSettings)diag.next();
        // Servlet mapping:
        final boolean hotSwapable = this.getServer().developmentMode;
        this.addServlet("GetHandle", new HandleServlet(this.webMapRegistry, this.accessState));
        this.addServlet("GetImage", new ImageServlet());
        this.addServlet("GetLoadingImage", new WebMapServlet(this.webMapRegistry));
        this.addServlet("GetWebMapConfig", new GetWebMapConfigHandler(this.webMapRegistry));
        this.addServlet("GetWebMapResource", new GetWebMapResourceHandler(this.webMapRegistry));
        // The hot-swap flag from development mode is passed to the diagnostics servlet and to the
        // tile servlet registration.
        this.addServlet("diagnostics_pages/html/*", new DiagnosticsPagesServlet(this.webMapRegistry, settings, this.accessState, hotSwapable));

        this.addResourceMapping("*", "prirotor.server.webmapmodule");

        // Register request handlers and tile servlets:
        final HandlerRouter paths = this.getServletMappings();
        // Request handlers are registered under the "PriroTorServer2_0/" prefix and tile servlets
        // under "map2/". Both go into the same mapping table.
        this.context.createRequestHandlers(paths, "PriroTorServer2_0/");
        // Request handlers and tile servlets go into the same mapping table, kept apart only by
        // their prefixes.
        this.sessions.registerServlets(paths, "map2/", hotSwapable);
    }

    @Override
    public final Map<String, String> getSettings() {
        // A one-entry map linking the label "WebMap" to the service name "webmap".
        final Map<String, String> retVal = new HashMap<>();
        retVal.put("WebMap", "webmap");
        return retVal;
    }

    @Override
    public final void configureService(@NonNull final String name, final MetaMap.@NonNull ServiceChange wsc) {
      // Any other service name is ignored.
      if ( "webmap".equals(name) )
      {
        // A web map service has been added or removed.
        final WebMapRegistry reg = this.webMapRegistry;
        final MetaService newWMS = wsc.service;
        // An added service is loaded into the registry and the method returns; the removal path
        // below runs only when added is false.
        if ( wsc.added ) {
        // A new web map is being added to the Wms List
            reg.loadWebMap(newWMS);
            return;
        }
        // The web map is being removed from the Wms List
        WebMapConfig oldWMS = reg.webMaps.remove(newWMS.getName());
            if ( oldWMS != null )
        {
                // Release the tiles and applet databases of the removed map, if any.
                if ( oldWMS.tiledMap != null && oldWMS.tiledMap.parent != null )
                {
                    final TileService sessions = oldWMS.tiledMap.parent;
                    final String name2 = oldWMS.tiledMap.name;

                    if (sessions.tileGenerator != null) {
                        sessions.tileGenerator.removeCacher(name2);
                    }
                }
                if ( oldWMS.appletMap != null ) {
                  // Each database id held by the applet map is removed from its dataset manager.
                  for ( final String dbId : oldWMS.appletMap.databaseIds.values() ) {
                    oldWMS.appletMap.datasetManager.removeDatabase(dbId);
                  }
                }
        }
      }
    }

    public static ServerUtils getDefaultSettings() {
        // Returns the WebMapVersion constant under the ServerUtils type.
        return WebMapVersion.VERSION;
    }

    @Override
    @NonNull
    public final WindowFactory2 getDefaultList() {
        return this.router;
    }

    @Override
    public final String getModuleKey() {
        return "WebMap Module 2.4";
    }

    @Override
    public final String getName2() {
        return "webmap2";
    }

    @Override
    public final void onShutdown() {
      // Stop log writer:
      if ((this.accessState!=null) && (this.accessState.listener!=null))
        this.accessState.listener.stop();

      if ( this.context != null )
      {
        this.context.close();
      }

      if ( this.sessions != null )
      {
        this.sessions.stop();
      }

      if ( this.sharedResources != null )
      {
        // Closed last because both the service state and the tile service were handed these
        // resources.
        this.sharedResources.close(true);
      }
    }

    /**
     * Assigned in init and used by the servlets and by configureService.
     */
    public WebMapRegistry webMapRegistry;

}
