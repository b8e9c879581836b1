/*
 * Sets up a map server module that serves map producers, WMS producers and tile services, each
 * only when its license flag allows it. `init` must run first: it creates the shared resource
 * pool, loads alias configs, builds each allowed service's registry and registers its servlets,
 * then builds the GUI windows and admin menu entries. A service that is not allowed leaves its
 * field null (tiling leaves its loader and generator unset), and its configured services are
 * marked with a license error instead. Later calls check these fields: `configureService` adds or
 * removes single services at runtime, `onStart` publishes service names to the access manager, and
 * `onShutdown` stops everything.
 */
package prirotor.server.mapmodule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.server.impl.AbstractLogWriter;
import prirotor.server.impl.AbstractServerModule;
import prirotor.server.impl.AccessManager;
import prirotor.server.impl.AliasConfig;
import prirotor.server.impl.AliasServlet;
import prirotor.server.impl.BaseAccessController;
import prirotor.server.impl.Cursor;
import prirotor.server.impl.VersionInfo3;
import prirotor.server.impl.DiagnosticsPagesServlet2;
import prirotor.server.impl.DocumentLink;
import prirotor.server.impl.GetMapServlet2;
import prirotor.server.impl.HandlerRouter;
import prirotor.server.impl.ImageCache;
import prirotor.server.impl.LocalTileProducer;
import prirotor.server.impl.MapInfoServlet;
import prirotor.server.impl.MapModuleWindows;
import prirotor.server.impl.MapPageServlet;
import prirotor.server.impl.MapProducerDiagnosticsPagesServlet;
import prirotor.server.impl.MapProducerInfo;
import prirotor.server.impl.MapProducers;
import prirotor.server.impl.MetaMap;
import prirotor.server.impl.MetaService;
import prirotor.server.impl.PoolRegistry;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.ServerUtils2;
import prirotor.server.impl.SynchronousImageLoader;
import prirotor.server.impl.TileCacheManager;
import prirotor.server.impl.TileCacherInfo;
import prirotor.server.impl.TileProducerInfo;
import prirotor.server.impl.TileProducerRegistry;
import prirotor.server.impl.TileService;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.WindowFactory2;
import prirotor.server.impl.WmsProducer;
import prirotor.server.impl.WmsProducers;
import prirotor.server.impl.WmsServlet;

/**
 * Map module serving maps through map producers, WMS and tiling services.
 */
public final class MapModule2 extends AbstractServerModule {
  private static final @NonNull Logger logger3 = LogManager.getLogger();
  /**
   * Set only when map producers are allowed and the `MapProducers` constructor succeeds.
   * `configureService`, `onStart` and `onShutdown` treat null as the service being off.
   */
  private @Nullable MapProducers mapProducers = null;
  /**
   * CSV access log created in `init` before any servlet, because the GetMap and WMS servlets
   * receive it. `onShutdown` stops it last.
   */
  private @Nullable AbstractLogWriter accessLog = null;
  /**
   * Assigned only at the end of the WMS branch, so it stays null when WMS is not allowed or when
   * building WMS fails.
   */
  private @Nullable WmsProducers wmsProducers = null;
  /**
   * Pool created before the try block in `init`. It is handed to every producer and cacher, and
   * closed either by the catch in `init` or by `onShutdown`.
   */
  private @Nullable SharedResources resources = null;

  /**
   * GUI windows built near the end of `init` and returned by `getDefaultList`. `configureService`
   * refreshes its progress window after a cacher changes.
   */
  private MapModuleWindows moduleContext;
  /**
   * Largest allowed image side, passed to the GetMap and WMS servlets and to each `WmsProducer`
   * added at runtime.
   */
  private int maxImageSide;
  /**
   * Always constructed in `init`, even without a tiling license, so later code can read its
   * `tileLoader` and `tileGenerator` without a null check on the field itself. `init` assigns
   * those two only when tiling is allowed.
   */
  public TileService tiling;

  /**
   * Initializes access to the map module.
   * @param server handle to the server
   * @param moduleConfig specific settings for this module
   */
  @Override
  public void init(final @NonNull PriroTorServer server, final @NonNull ConfigNode moduleConfig) throws Exception {
    super.init(server, "MapModule", "/prirotor/server/mapmodule/skeleton.zip");

    logger3.info("Starting Map Module 2.4.");
    // The pool is sized at twice the processor count; for example, 8 cores give 16.
    this.resources = SharedResources.create(Runtime.getRuntime().availableProcessors() << 1, "MapModule");

    try {
      ImageCache.setImageSource(new SynchronousImageLoader());
      // Read from the module's own config with a default of 5000, while the license flags below
      // come from the `moduleConfig` argument.
      this.maxImageSide = getConfig().getValue("maxImageSide", 5000);

      // Defaults: map producers are on unless disabled, while tiling and WMS stay off unless
      // enabled.
      final boolean allowMapProducer = moduleConfig.getValue("allowMapProducer", true);
      final boolean allowTiling      = moduleConfig.getValue("allowTiling", false);
      final boolean allowWms         = moduleConfig.getValue("allowWms", false);

      this.accessLog = createCsvLog("access.log", null);

      // Load aliases.
      final Cursor<AliasConfig> mapProducerAliases = allowMapProducer ? ServerUtils2.loadConfig(getConfigFile("MapProducerAliases.xml")) : null;
      // Each alias file is loaded only for an allowed service; otherwise the cursor is null and
      // `registerAliases` skips its admin servlet.
      final Cursor<AliasConfig> wmsProducerAliases = allowWms         ? ServerUtils2.loadConfig(getConfigFile("WmsProducerAliases.xml")) : null;
      final Cursor<AliasConfig> tileCacherAliases  = allowTiling      ? ServerUtils2.loadConfig(getConfigFile("TileCacherAliases.xml") ) : null;

      // Create servlets.
      addAdminResource("*", "prirotor.server.mapmodule.admin");
      addAdminResource("shared/*", "prirotor.server.resources");
      registerAliases(mapProducerAliases, "mapAliases");
      registerAliases(wmsProducerAliases, "wmsAliases");
      registerAliases(tileCacherAliases,  "tileAliases");

      // If running in development mode, map in local admin resources.
      if (getServer().developmentMode) {
        // In development mode, the build output directories are mapped onto the same paths as the
        // packaged admin resources above.
        addFileMapping("*", new File("build/resources/main/prirotor/server/mapmodule/admin"));
        addFileMapping("shared/*", new File("build/resources/main/prirotor/server/resources"));
      }

      // Get the lists of map module services.
      final Map<String, ArrayList<MetaService>> mapModuleServices = getServer().getServiceConfigs("map2");

      //////////////
      // MapProducer

      final List<MetaService> mapProducers = mapModuleServices.get("map");
      // Exceptions in this branch are logged and not rethrown, so `init` goes on with WMS and
      // tiling. If the `MapProducers` constructor itself throws, the field stays null.
      if (allowMapProducer) {
        // Initialize MapProducers.
        try {
          this.mapProducers = new MapProducers(
            // Get the sub-node for the MapProducers section.
            getConfig().getSubNodes("MapProducer"),

            // Get the available MapProducer services for declaring producers.
            mapProducers,

            // The module class loader of the server.
            server.moduleClassLoader,

            // The producer aliases referencing the producers.
            mapProducerAliases,

            // The shared resources.
            this.resources
          );

          // One controller, built from the value returned by the alias cursor's `next()`, is
          // shared by the GetMap, MapPage and GetMapInfo servlets.
          final BaseAccessController accessController = new BaseAccessController(mapProducerAliases.next());
          final AccessManager accessManager = getServer().getAccessServices();

          // Register servlets and resource mappings.
          addServlet("GetMap",  new GetMapServlet2(this.mapProducers, this.accessLog, accessController, accessManager, maxImageSide));
          addServlet("MapPage", new MapPageServlet(this.mapProducers, new File(getModuleDir(), "styles"), accessController, accessManager));
          addServlet("GetMapInfo", new MapInfoServlet(this.mapProducers, accessController, accessManager));
          addServlet("mapproducer/diagnostics_pages/html/*", new MapProducerDiagnosticsPagesServlet(this.mapProducers, server.developmentMode));
          addResourceMapping("mapproducer/*", "prirotor.server.mapmodule.mapproducer");
        } catch(final Exception e) {
          logger3.error("Failed to initialize map producers.", e);
        }
      }
      else
        // License does not allow use of this service.
        rejectUnlicensed(mapProducers, "map producer");

      /////////////
      // WMS

      final List<MetaService> wmsProducers = mapModuleServices.get("wms");
      if (allowWms) {
        // Holds because `resources` was assigned before the try block.
        assert ( this.resources != null );

        // Initialize WMS producers.
        final WmsProducers wms = new WmsProducers(
          // Get the sub-node for the WmsProducer section.
          getConfig().getSubNodes("WmsProducer"),

          // Get the available WMS services for declaring producers.
          wmsProducers,

          // The module class loader of the server.
          server.moduleClassLoader,

          // The producer aliases referencing the producers.
          wmsProducerAliases,

          // Limit image sizes.
          this.maxImageSide,

          // Shared resources.
          this.resources
        );

        // Register servlets and resource mappings.
        addServlet("WMS", new WmsServlet(wms, this.accessLog, getServer().getAccessServices(), this.maxImageSide));
        addServlet("wms/diagnostics_pages/html/*", new DiagnosticsPagesServlet2(wms, server.developmentMode));
        addResourceMapping("wms/*", "prirotor.server.mapmodule.wms");

        // Set only after both servlets are registered. A failure earlier propagates to the outer
        // catch and leaves the field null.
        this.wmsProducers = wms;
      }
      else
        // License does not allow use of this service.
        rejectUnlicensed(wmsProducers, "WMS");

      ////////
      // Tiling

      this.tiling = new TileService(this, this.resources);

      // The order matters: the cacher alias registry is set first, then the producer registry,
      // then the cache manager, which receives the tile service and the aliases, and only then are
      // the servlets registered.
      if (allowTiling) {
        // Initialize tile generation.
        final TileService tileService = this.tiling;
        final HandlerRouter router = getServletMappings();
        // `tileCacherAliases` is non-null here, because it was loaded whenever `allowTiling` is
        // true.
        tileService.tileCache.aliasRegistry = tileCacherAliases.next();
        final ConfigNode tilingConfig = tileService.context.getConfig();
        tileService.tileLoader = new TileProducerRegistry(tilingConfig.getSubNodes("TileProducer"), mapModuleServices.get("tileproducer"), tileService.resources);
        tileService.tileGenerator = new TileCacheManager(tilingConfig.getSubNodes("TileCacher"), mapModuleServices.get("tilecacher"), tileService, tileCacherAliases, tileService.resources);
        tileService.registerServlets(router, "", server.developmentMode);
        router.addResource("tiling/cacher/*", "prirotor.server.mapmodule.tiling.cacher", tileService.context.getServer().resources);
      }
      else {
        // License does not allow use of this service.
        final List<MetaService> tiling = new ArrayList<>();
        // The `containsKey` guards are needed because `addAll` cannot take the null that `get`
        // returns for an absent key. A type missing from the config simply adds nothing.
        if (mapModuleServices.containsKey("tileproducer"))
          tiling.addAll(mapModuleServices.get("tileproducer"));
        if (mapModuleServices.containsKey("tilecacher"))
          tiling.addAll(mapModuleServices.get("tilecacher"));

        rejectUnlicensed(tiling, "tiling");
      }

      //////////////
      // GUI Module

      this.moduleContext = new MapModuleWindows(this, this.tiling.tileLoader, this.tiling.tileGenerator, this.mapProducers, this.wmsProducers);

      final int numCores = Runtime.getRuntime().availableProcessors();
      // The queue threshold is `maxQueueTime` (default 100.0) times the core count; for example, 4
      // cores give 400.0.
      PoolRegistry.setThreshold(getConfig().getValue("maxQueueTime", 100.0f) * numCores);

      // Add links to aliases if there are any.
      final boolean hasAliases = (this.wmsProducers != null &&  hasAliases(this.wmsProducers.resourceRegistry)) || 
                                 (this.mapProducers != null && hasAliases(this.mapProducers.aliases)) ||
                                 (( this.tiling.tileGenerator != null) && hasAliases(this.tiling.tileGenerator.aliases));

      // Admin menu entries.
      this.entries.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
      // The menu order is Module Status and Documentation, then Configure Aliases only when at
      // least one available alias registry has an alias name, then Background Workers and
      // Diagnostics Pages.
      this.entries.add(new DocumentLink("Documentation", "docs/index.html", "shared/images/help.png"));

      // Add alias configurations if there is at least one alias.
      if (hasAliases)
        this.entries.add(new VaadinResource("Configure Aliases", "configure_aliases", "shared/images/users.png"));

      // Add worker resources: display background worker window.
      this.entries.add(new VaadinResource("Background Workers", "background_workers", "shared/images/module.png"));

      // Add diagnostics pages.
      this.entries.add(new VaadinResource("Diagnostics Pages", "diagnostics_pages", "shared/images/diagnostics.png"));
    } catch (final Exception e) {
      // Any exception that reaches here closes the pool created before the try, then rethrows it
      // to the server. Map producer failures are caught earlier and never reach this point.
      this.resources.close(true);
      throw e;
    }
  }

  /**
   * Stores the same license message as the error of each listed service. A null list, meaning no
   * services of that type are configured, is ignored. Despite its name, the parameter is used for
   * every service type.
   */
  private static void rejectUnlicensed(final @Nullable List<MetaService> mapProducers, final @NonNull String serviceType) {
    if (mapProducers == null)
      return;

    final String unlicensedService = "Your license does not allow the use of " + serviceType + " services.";

    for (final MetaService producer: mapProducers)
      producer.error = unlicensedService;
  }

  /**
   * Returns the configuration tags mapped to their service types.
   * @return {@link Map} of configuration tag and service type pairs.
   */
  @Override
  public @NonNull Map<String, String> getSettings() {
    // Each config tag maps to the service type used both as a key of `getServiceConfigs` and as
    // the `configTag` of `configureService`.
    final Map<String, String> settings = new HashMap<>();

    settings.put("MapProducer", "map");
    settings.put("WmsProducer", "wms");
    settings.put("TileProducer", "tileproducer");
    settings.put("TileCacher", "tilecacher");

    return settings;
  }

  /**
   * Publishes the current services to the access manager.
   */
  @Override
  public void onStart() {
    // Returns without publishing when there is no server or access manager yet.
    final PriroTorServer server = getServer();
    if (server == null)
      return;

    AccessManager accessServices = server.getAccessServices();
    if (accessServices == null)
      return;

    // Publish current map producers.
    if (this.mapProducers != null) {
      // Each name is the type plus the producer name; for example, a producer named `roads` is
      // published as `map2:map:roads`.
      final String serviceType = "map2:map";
      accessServices.publishServiceType(serviceType);

      for (final MapProducerInfo producerInfo: this.mapProducers.producersByName.values())
        accessServices.publishService(serviceType + ":" + producerInfo.name, false);
    }

    // Publish current WMS producers.
    if (this.wmsProducers != null) {
      final String serviceType = "map2:wms";
      accessServices.publishServiceType(serviceType);

      for (final String producerName: this.wmsProducers.getNames())
        accessServices.publishService(serviceType + ":" + producerName, false);
    }

    // Publish current tile producers.
    if (this.tiling.tileLoader != null) {
      final String serviceType = "map2:tileproducer";
      accessServices.publishServiceType(serviceType);

      for (final TileProducerInfo producerInfo: this.tiling.tileLoader.getInfos())
        accessServices.publishService(serviceType + ":" + producerInfo.name, false);
    }

    // Publish current tile cacher producers.
    if (this.tiling.tileGenerator != null) {
      final String serviceType = "map2:tilecacher";
      accessServices.publishServiceType(serviceType);

      for (final TileCacherInfo cacherInfo: this.tiling.tileGenerator.cachers.values())
        accessServices.publishService(serviceType + ":" + cacherInfo.name, false);
    }

    // Called once, after all four groups have been published.
    accessServices.refresh();
  }

  @SuppressWarnings("null")
  @Override
  public void configureService(final @NonNull String configTag, final MetaMap.@NonNull ServiceChange serviceChange) throws Exception {
    assert ( this.resources != null );

    // For each tag, when the matching registry exists, the change is applied as an add or a
    // removal. Otherwise control falls past the if block to `rejectUnlicensed`, which flags the
    // service. Every case ends the method, and unknown tags are ignored.
    switch (configTag) {
      case "map": if (this.mapProducers != null) {
        final ClassLoader loader = getServer().moduleClassLoader;
        final MetaService service = serviceChange.service;
        final String name = service.getName();
        if (serviceChange.added) {
          // The producer is built before the duplicate check. On a name clash the new one is
          // stopped and an exception is thrown, while the existing entry stays registered.
          final MapProducerInfo producerInfo = new MapProducerInfo(service.config, loader, this.resources, name);
          if (this.mapProducers.producersByName.putIfAbsent(producerInfo.name, producerInfo) != null) {
            producerInfo.stop();
            throw new RaveException("Producer with name '" + producerInfo.name + "' already exists");
          }
          break;
        }
        // Removing a name that is not registered does nothing.
        final MapProducerInfo removed = this.mapProducers.producersByName.remove(name);
        if (removed != null)
          removed.stop();
        return;
      }

      // Mark the service as unlicensed.
      rejectUnlicensed(Collections.singletonList(serviceChange.service), "map producer");
      return;

      case "tileproducer": if (this.tiling.tileLoader != null) {
        final TileProducerRegistry tileLoader = this.tiling.tileLoader;
        if (serviceChange.added) {
          tileLoader.addProducer(serviceChange.service, this.resources);
          break;
        }
        // Removal looks up the producer by service name and shuts it down only if it was present.
        final LocalTileProducer removed = tileLoader.producers.remove(serviceChange.service.getName());
        if (removed != null)
          removed.shutdown();
        return;
      }

      // Mark the service as unlicensed.
      rejectUnlicensed(Collections.singletonList(serviceChange.service), "tiling");
      return;

      // Both an add and a removal end by repopulating the progress window, if one is open, from
      // the module's tile cacher list.
      case "tilecacher": if (this.tiling.tileGenerator != null) {
        final TileCacheManager tileGenerator = this.tiling.tileGenerator;
        final MetaService service = serviceChange.service;
        if (serviceChange.added) {
          final XmlConfig config = service.config;
          // A cacher with no config fails with an exception, whereas the WMS case below records an
          // error on the service instead.
          if (config == null)
            throw new RaveException("Tile cacher producer service '" + service.getName() + "' has null config.");

          final TileCacherInfo cacherInfo = new TileCacherInfo(config, this.tiling, service.getName(), this.resources);
          // As with map producers, a duplicate name closes the newly built cacher and keeps the
          // existing one.
          if (tileGenerator.cachers.putIfAbsent(cacherInfo.name, cacherInfo) != null) {
            cacherInfo.close();
            throw new RaveException("Tile cacher producer with the name '" + service.getName() + "' already exists.");
          }
        }
        else
          tileGenerator.removeCacher(service.getName());

        // Refresh the tile cacher view.
        if (this.moduleContext.progressWindow != null)
          this.moduleContext.progressWindow.populate(this.moduleContext.tileCachers);
        return;
      }

      // Mark the service as unlicensed.
      rejectUnlicensed(Collections.singletonList(serviceChange.service), "tiling");
      return;

      case "wms": if (this.wmsProducers != null) {
        final ClassLoader loader = getServer().moduleClassLoader;
        final MetaService service = serviceChange.service;
        final String name = service.getName();
        if (serviceChange.added) {
          final XmlConfig config = service.config;
          // With a null config, nothing is registered and the error text is stored on the service,
          // without throwing.
          if (config != null) {
            final WmsProducer producer = new WmsProducer(name, config, this.maxImageSide, this.resources, loader);
            // On a duplicate name the new producer is stopped and an exception is thrown, leaving
            // the existing producer in place.
            if (this.wmsProducers.producersByName.putIfAbsent(producer.name, producer) != null) {
              producer.stop();
              throw new RaveException("WMS producer with name '" + name + "' already exists");
            }
            break;
          }
          service.error = "ERROR: Config is null.";
        }
        else {
          final WmsProducer removed = this.wmsProducers.producersByName.remove(name);
          if (removed != null)
            removed.stop();
        }
        return;
      }

      // Mark the service as unlicensed.
      rejectUnlicensed(Collections.singletonList(serviceChange.service), "wms");
      break;

      default:
        break;
    }
  }

  /**
   * Adds an admin servlet for the alias cursor under the given name. A null cursor, meaning the
   * service is not allowed, adds nothing.
   */
  private void registerAliases(final @Nullable Cursor<AliasConfig> aliases, final @NonNull String servletName) throws ServletException {
    if (aliases == null)
      return;

    addAdminServlet(servletName, new AliasServlet(aliases));
  }

  private static boolean hasAliases(final @NonNull Cursor<AliasConfig> cursor) {
    // True when the value from the cursor's `next()` lists at least one alias name.
    return ( !cursor.next().getAliasNames().isEmpty() );
  }

  @Override public @NonNull String getModuleKey() {
    return "Map Module 2.4";
  }

  /**
   * Matches the `map2` prefix used in `getServiceConfigs` and in the published service types.
   */
  @Override public @NonNull String getName2() { return "map2"; }

  /**
   * Shutdown runs in this order: map and WMS producers are stopped, then tiling, then the shared
   * pool is closed, and the access log is stopped last. Each step is skipped if `init` did not get
   * far enough to create its object.
   */
  @Override public void onShutdown() {
    if (this.mapProducers != null) for (final MapProducerInfo producerInfo: this.mapProducers.producersByName.values())
      producerInfo.stop();

    if (this.wmsProducers != null) for (final WmsProducer producer: this.wmsProducers.producersByName.values())
      producer.stop();

    if (this.tiling != null)
      this.tiling.stop();

    if (this.resources != null)
      this.resources.close(true);

    if (this.accessLog != null)
      this.accessLog.stop();
  }

  public static @NonNull ServerUtils getDefaults() { return VersionInfo3.VERSION; }

  @Override
  public @NonNull WindowFactory2 getDefaultList() {
    // Returns the windows created in the GUI step of `init`.
    return this.moduleContext;
  }
}
