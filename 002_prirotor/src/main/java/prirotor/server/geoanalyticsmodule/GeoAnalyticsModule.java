/*
 * Sets up the geoanalytics server module and registers its configured services. init builds an
 * access policy from the server's access services and module config, shares it with a new
 * OperationService and LocationService, optionally opens a failure log, and then calls
 * configureServices before adding servlets, admin entries and resource mappings. configureServices
 * reads the server's "geoanalytics" service configs by type key and registers each one in
 * serviceRegistry, and geometry and IP lookup services also in serviceManager.lookup. onStart
 * publishes the registered names to the access manager, and a hot-swap change set restarts the
 * whole module.
 */
package prirotor.server.geoanalyticsmodule;

import com.mivalor.debug.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.AbstractLogWriter;
import prirotor.server.impl.AbstractServerModule;
import prirotor.server.impl.AccessManager;
import prirotor.server.impl.AccessPolicy2;
import prirotor.server.impl.ConnectorServlet;
import prirotor.server.impl.GeocodingServiceFactory;
import prirotor.server.impl.GeometryService;
import prirotor.server.impl.GlobalSettings;
import prirotor.server.impl.IpLookupService;
import prirotor.server.impl.LocationService;
import prirotor.server.impl.LocationServlet;
import prirotor.server.impl.LookupFailureListener;
import prirotor.server.impl.MetaMap;
import prirotor.server.impl.MetaService;
import prirotor.server.impl.ModuleWindowProvider;
import prirotor.server.impl.NamedField;
import prirotor.server.impl.OperationService;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.ScopedResolver;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.DocumentLink;
import prirotor.server.impl.VersionInfo2;
import prirotor.server.impl.WindowFactory2;

public class GeoAnalyticsModule extends AbstractServerModule {
  private static final Logger log = Logger.get("prirotor.server.geoanalyticsmodule.GeoAnalyticsModule");

  private ModuleWindowProvider moduleResources;
  /**
   * The one policy object is shared by the operation service, the location service and every
   * geocoding service factory, so they all work from the same access services and config.
   */
  private AccessPolicy2 cacheStore;
  /**
   * Assigned in init before configureServices runs, and null until then; onStart dereferences it
   * without a check, so onStart depends on init having completed.
   */
  public OperationService serviceRegistry;
  public LocationService serviceManager;
  /**
   * Stays null unless the "logFailures" setting is true. In that case it is still passed as-is to
   * each LookupFailureListener, and onShutdown checks it before stopping it.
   */
  @Nullable private AbstractLogWriter failureLog = null;

  @Override public final void init(PriroTorServer server, ConfigNode configXml) throws Exception {
    // Later steps read getConfig(), so they run only after this base initialisation.
    super.init(server, "GeoAnalyticsModule", "/prirotor/server/geoanalyticsmodule/skeleton.zip");

    this.cacheStore = new AccessPolicy2(server.getAccessServices(), getConfig());
    this.moduleResources = new ModuleWindowProvider(this);
    GlobalSettings.load(getConfig());

    this.serviceRegistry = new OperationService(this.cacheStore, new ScopedResolver("geoanalytics", server.getAccessServices()));
    this.serviceManager = new LocationService(this.cacheStore);

    // When enabled, failures go to "failures.log" with no rollover, in the server's log format,
    // under the columns type, status, name, reason and requestId.
    if (getConfig().getValue("logFailures", false))
      this.failureLog = AbstractLogWriter.create(server.getServerSettings().getLogFormat(),
          "prirotor.server.geoanalyticsmodule.access.failures", getLogFile("failures.log"), AbstractLogWriter.RolloverMode.NONE, true,
          Arrays.asList("type", "status", "name", "reason", "requestId"));

    // This call must come after serviceRegistry, serviceManager and failureLog are set, because
    // configureServices uses all three.
    configureServices();

    addServlet("api/*", new ConnectorServlet(this));
    addServlet("location/*", new LocationServlet(this));

    entries.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
    entries.add(new DocumentLink("Documentation", "docs/index.html", "shared/images/help.png"));

    addAdminResource("*", "prirotor.server.geoanalyticsmodule.admin");
    addAdminResource("shared/*", "prirotor.server.resources");

    // In development mode, admin and shared resources are also mapped to the build output folders
    // on disk.
    if (this.getServer().developmentMode) {
      addFileMapping("*", new File("build/resources/main/prirotor/server/geoanalyticsmodule/admin"));
      addFileMapping("shared/*", new File("build/resources/main/prirotor/server/resources"));
    }
    log.info("Started GeoAnalytics Module!");
  }

  /**
   * Each type key is handled in its own block. An exception for one config is logged and its
   * message stored in that config's error field, so the remaining configs still load. refresh runs
   * once after all types are processed.
   */
  private synchronized void configureServices() throws Exception {
    PriroTorServer server;
    // The type keys looked up below ("geometry", "iplookup", "route", "geocode") are the values
    // returned by getSettings.
    Map<String, ArrayList<MetaService>> configServices = (server = this.getServer()).getServiceConfigs("geoanalytics");
    ArrayList<MetaService> configs;

    // A null list means there are no configs of that type, and the block is skipped.
    if ((configs = configServices.get("geometry")) != null) {
      for (MetaService config : configs) {
        try {
          GeometryService lookupService = new LookupFailureListener(config.config, config.getName(), this.getServer().moduleClassLoader, this.failureLog);
          // A false result means the name is already taken. The new service's pool is cleared
          // before the throw so the rejected instance is discarded.
          if (!this.serviceRegistry.acceptsDataSet(lookupService)) {
            lookupService.pool.clear();
            throw new RaveException("Geometry service with the name '" + config.getName() + "' already exists");
          }

          // The cast holds because the object was constructed as a LookupFailureListener just
          // above.
          if (!this.serviceManager.lookup.addGeometry((LookupFailureListener) lookupService)) {
            lookupService.pool.clear();
            throw new RaveException("Geometry service with the name '" + config.getName() + "' already exists");
          }
        } catch (Exception e) {
          GeoAnalyticsModule.log.error("Failed to configure the map '" + config.getName() + "'", e);

          config.error = e.getMessage();
        }
      }
    }

    if ((configs = configServices.get("iplookup")) != null) {
      for (MetaService config : configs) {
        try {
          IpLookupService lookupService = new IpLookupService(config.config, config.getName());
          if (!this.serviceRegistry.acceptsColumn(lookupService)) {
            lookupService.readerPool.clear();
            throw new RaveException("IP Lookup service with the name '" + config.getName() + "' already exists");
          }

          if (!this.serviceManager.lookup.addIpLookup(lookupService)) {
            lookupService.readerPool.clear();
            throw new RaveException("Geometry service with the name '" + config.getName() + "' already exists");
          }
        } catch (Exception e) {
          GeoAnalyticsModule.log.error("Failed to configure the map '" + config.getName() + "'", e);

          config.error = e.getMessage();
        }
      }
    }

    // Route and geocode services are registered only in serviceRegistry and have no pool to clear
    // on rejection.
    if ((configs = configServices.get("route")) != null) {
      for (MetaService config : configs) {
        try {
          NamedField lookupService = new NamedField(config.config, config.getName());
          if (!this.serviceRegistry.acceptsField(lookupService)) {
            throw new RaveException("Route service with the name '" + config.getName() + "' already exists");
          }
        } catch (Exception e) {
          GeoAnalyticsModule.log.error("Failed to configure the route service '" + config.getName() + "'", e);

          config.error = e.getMessage();
        }
      }
    }

    if ((configs = configServices.get("geocode")) != null) {
      for (MetaService config : configs) {
        try {
          GeocodingServiceFactory lookupService = new GeocodingServiceFactory(config.config, config.getName(), this.cacheStore);
          if (!this.serviceRegistry.acceptsValue(lookupService)) {
            throw new RaveException("Geocode service with the name '" + config.getName() + "' already exists");
          }
        } catch (Exception e) {
          GeoAnalyticsModule.log.error("Failed to configure the geocode service '" + config.getName() + "'", e);

          config.error = e.getMessage();
        }
      }
    }

    this.refresh();
  }

  /** Publishes the operations, datasets and services of this module to the access manager. */
  @Override public final void onStart() {
    PriroTorServer server;
    // With no server attached, nothing is published.
    if ((server = this.getServer()) != null) {
      AccessManager manager;
      (manager = server.getAccessServices()).publishServiceType("geoanalytics:operations");
      manager.publishServiceType("geoanalytics:route");
      for (String operationName : OperationService.getOperationNames()) manager.publishService("geoanalytics:operations:" + operationName, false);
      for (String datasetName : OperationService.getDataSourceNames()) manager.publishService("geoanalytics:datasets:" + datasetName, false);
      for (String geometryName : this.serviceRegistry.getDataSetNames()) manager.publishService("geoanalytics:geometry:" + geometryName, false);
      for (String routeName : this.serviceRegistry.getAllowedNames()) manager.publishService("geoanalytics:route:" + routeName, false);
      for (String ipLookupName : this.serviceRegistry.getFieldNames()) manager.publishService("geoanalytics:iplookup:" + ipLookupName, false);
      // refresh runs once, after all names have been published.
      manager.refresh();
    }
  }

  /** Returns the service types of this module mapped to their configuration keys. */
  @Override
  public final Map<String, String> getSettings() {
    // A new map is built on every call. "GeometryService" and "PointGeometryService" both map to
    // the same "geometry" key.
    HashMap<String, String> result = new HashMap<>();
    result.put("GeometryService", "geometry");
    result.put("PointGeometryService", "geometry");
    result.put("IPLookupService", "iplookup");
    result.put("GaRouteService", "route");
    result.put("GaGeoCodeService", "geocode");
    return result;
  }

  /** The human readable name of this module.*/
  @Override public final String getModuleKey() {
    return "GeoAnalytics Module 1.21";
  }

  /** Returns the key of this module. */
  @Override public final String getName2() {
    return "geoanalytics";
  }

  @Override public final void onShutdown() {
    // The log exists only if "logFailures" was enabled in init.
    if (this.failureLog != null) this.failureLog.stop();
  }

  public static ServerUtils getDefaultProperties() {
    return VersionInfo2.VERSION;
  }

  @Override @NonNull public final WindowFactory2 getDefaultList() {
    return this.moduleResources;
  }

  // = = = = = = = = = = = = = = = = Hot Swap = = = = = = = = = = = = = = = = =
  /** Restarts this module when its service configuration changes.
   *
   * @param changeSet the map of service changes */
  @Override public final void configureServices(final HashMap<String, ArrayList<MetaMap.ServiceChange>> changeSet) {
    try {
      // The module is stopped and then started by its class name, so services are rebuilt from the
      // current configs and changeSet itself is not read. A failure is logged and not rethrown.
      this.getServer().moduleManager.stopModule(this.getClass().getName());
      this.getServer().moduleManager.startModule(this.getClass().getName());
    } catch (Exception e) {
      GeoAnalyticsModule.log.error("Failed to restart module " + this.getModuleKey(), e);
    }
  }

  @Override public final void configureService(@NonNull String serviceType, final MetaMap.@NonNull ServiceChange changeSet) throws Exception {
  }
}
