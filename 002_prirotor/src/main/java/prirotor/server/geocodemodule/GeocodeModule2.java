/*
 * Loads geocoding schemes and serves them through the Geocode and BatchGeocode servlets. init
 * creates shared resources, makes sure the index cache folder exists, loads Aliases.xml, builds a
 * GeocodingSchemes set and fills it in configureSchemes, and then wires up the request handler,
 * the alias access controller, admin entries, servlets and the access log. onStart publishes one
 * service per scheme name, configureService adds or removes a single scheme, and onShutdown
 * releases schemes, connection pools, shared resources and search index instances. onShutdown sets
 * geocodeSchemes back to null, so code that uses it asserts or checks it first.
 */
package prirotor.server.geocodemodule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
import prirotor.server.impl.ArtifactUtil;
import prirotor.server.impl.BaseAccessController;
import prirotor.server.impl.BatchGeocodeServlet;
import prirotor.server.impl.BuildInfo2;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.ConnectionPool;
import prirotor.server.impl.Cursor;
import prirotor.server.impl.DocumentLink;
import prirotor.server.impl.GeocodeServlet;
import prirotor.server.impl.GeocodeWindowProvider;
import prirotor.server.impl.GeocodingScheme;
import prirotor.server.impl.GeocodingSchemes;
import prirotor.server.impl.GeoSearchIndex;
import prirotor.server.impl.LocatedConfigException;
import prirotor.server.impl.MetaMap;
import prirotor.server.impl.MetaService;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.ServerUtils2;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.WindowFactory2;
import prirotor.server.impl.WrappedServerException;

/** Server module that provides the geocoding services. */
public final class GeocodeModule2 extends AbstractServerModule {
  private static final Logger log = LogManager.getLogger("prirotor.server.geocodemodule.GeocodeModule2");

  /** The geocoding schemes defined on this server. */
  @Nullable public GeocodingSchemes geocodeSchemes = null;
  /**
   * Built in init from the scheme names known at that point, and returned by getDefaultList.
   */
  private GeocodeWindowProvider requestHandler;

  /** Shared resources of this module. */
  @Nullable private SharedResources sharedResources;

  /** Writes access log information. */
  private AbstractLogWriter accessLog;
  /** Set to {@code true} if access logging is enabled. */
  private boolean accessLogging;

  /** Handles the configured aliases for the geocode servlets. */
  private BaseAccessController aliasHandler;

  /** Initialises this module.
  *
  * @param server the server that this module is loading into
  * @param config the configuration of this module */
  @Override public final void init(PriroTorServer server, ConfigNode config) throws Exception {
    super.init(server, "GeocodeModule", "/prirotor/server/geocodemodule/skeleton.zip");

    this.sharedResources = SharedResources.create("GeocodeModule");
    // Defaults to the module directory plus "/indexCache".
    String indexCacheParent = getConfig().getValue("indexCacheFolder", this.getModuleDir() + "/indexCache");
    File indexCacheDir = new File(indexCacheParent);
    // A path that exists but is not a directory aborts init. A missing folder is created together
    // with any missing parents.
    if (indexCacheDir.exists()) {
      if (!indexCacheDir.isDirectory()) throw new Exception("Cache folder exists but is not a directory!");
    } else indexCacheDir.mkdirs();

    // This single aliases cursor is shared by the scheme set, the request handler and the alias
    // controller.
    final Cursor aliasesRoot = ServerUtils2.loadConfig(getConfigFile("Aliases.xml"));
    this.geocodeSchemes = new GeocodingSchemes(indexCacheParent, aliasesRoot, server.moduleClassLoader, this.sharedResources);
    // This runs before requestHandler is built so that getSchemeNames already includes the loaded
    // schemes.
    this.configureSchemes();

    this.requestHandler = new GeocodeWindowProvider(this, this.geocodeSchemes.getSchemeNames(), aliasesRoot);
    // The cursor's next element is cast to AliasConfig; any other type throws ClassCastException
    // and aborts init.
    this.aliasHandler = new BaseAccessController((AliasConfig) aliasesRoot.next());

    assert this.geocodeSchemes != null;

    this.entries.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
    this.entries.add(new DocumentLink("Documentation", "docs/index.html", "shared/images/help.png"));

    // The alias configuration entry is added only when at least one alias name exists.
    if (this.geocodeSchemes.aliases.next().getAliasNames().size() > 0)
      this.entries.add(new VaadinResource("Configure Aliases", "configure_aliases", "shared/images/users.png"));

    this.addAdminResource("*", "prirotor.server.geocodemodule.admin");
    this.addAdminResource("shared/*", "prirotor.server.resources");

    if (server.developmentMode) {
      this.addFileMapping("*", new File("build/resources/main/prirotor/server/geocodemodule/admin"));
      this.addFileMapping("shared/*", new File("build/resources/main/prirotor/server/resources"));
    }

    this.addServlet("Geocode", new GeocodeServlet(this, server.getAccessServices(), this.aliasHandler));
    this.addServlet("BatchGeocode", new BatchGeocodeServlet(this, server.getAccessServices(), this.aliasHandler));

    // The log is created whatever this flag says, but logAccess writes to it only when the flag is
    // true.
    this.accessLogging = this.getConfig().getValue("logAccess", false);
    this.accessLog = this.createCsvLog("access.log", this.getConfig().getValue("accessLogFile", ""));
  }

  /**
   * The set is reset, then filled first from the module config and then from the "geocode2"
   * service configs. A ConfigException2 from the module config is logged with its location and not
   * rethrown. A failure in a per-service config is stored in that config's error field.
   */
  private synchronized void configureSchemes() {
    assert this.geocodeSchemes != null;

    // Both the scheme set and its schemes map are emptied, so a repeated call starts from nothing.
    this.geocodeSchemes.clearSchemes();
    this.geocodeSchemes.schemes.clear();
    try {
      this.geocodeSchemes.loadSchemes(this.getConfig());
    } catch (ConfigException2 e) {
      GeocodeModule2.log.error("Failed to configure schemes from module config", new LocatedConfigException(this.getConfig(),e.getMessage()));
    }

    final ArrayList<MetaService> configs;
    Map<String, ArrayList<MetaService>> configServices = this.getServer().getServiceConfigs("geocode2");

    if ((configs = configServices.get("geocode")) != null) {
      for (MetaService config : configs) {
        if (this.geocodeSchemes == null) throw new RuntimeException("Schemes is null.");
        try {
          XmlConfig cursor;
          // A config with no XML records an error and is skipped without throwing.
          if ((cursor = config.config) == null) {
            config.error = "ERROR: Config is null.";
          } else this.geocodeSchemes.loadScheme(cursor, config.getName());
        } catch (Exception e) {
          config.error = e.getMessage();
        }
      }
    }
    try {
      // Closing the aliases is the step that saves them. A WrappedServerException is only logged,
      // while other exceptions propagate.
      this.geocodeSchemes.aliases.close();
    } catch (WrappedServerException e) {
      GeocodingSchemes.LOG.error(e.getMessage(), e);
      GeocodingSchemes.LOG.error("Failed to save map producers' aliases.");
    }
  }

  /** Publishes the geocoding schemes of this module to the access manager. */
  @Override public final void onStart() {
    PriroTorServer server;
    AccessManager manager;
    // The server, the schemes and the access manager must all be present; otherwise nothing is
    // published.
    if ((server = this.getServer()) != null && this.geocodeSchemes != null && (manager = server.getAccessServices()) != null) {
      manager.publishServiceType("geocode2:geocode");
      manager.refresh();
      for (String schemeName : this.geocodeSchemes.getSchemeNames())
        manager.publishService(ArtifactUtil.toCoordinate("geocode2", "geocode", schemeName), true);
    }
  }

  /** Returns the service types of this module mapped to their configuration keys. */
  @Override public final Map<String, String> getSettings() {
    HashMap<String, String> result = new HashMap<>();
    result.put("GeocodingScheme", "geocode");
    return result;
  }

  /** Returns the display name of the module. This is the name that is displayed on the module's UI. */
  @Override public final String getModuleKey() {
    return "Geocode Module 2.5";
  }

  /** Returns the key of this module. */
  @Override public final String getName2() {
    return "geocode2";
  }

  // = = = = = = = = = = = = = = = = Hot Swap = = = = = = = = = = = = = = = = =
  @Override public final void configureService(@NonNull String serviceType, final MetaMap.@NonNull ServiceChange changeSet) throws Exception {
    // Changes for any other service type are ignored.
    if ("geocode".equals(serviceType)) {
      assert this.geocodeSchemes != null;
      // An added service loads its scheme. Otherwise the scheme is removed by name and released,
      // and an unknown name does nothing.
      if (changeSet.added) {
        XmlConfig config;
        // Unlike configureSchemes, a null config here is thrown to the caller rather than recorded
        // on the service.
        if ((config = changeSet.service.config) == null) throw new RaveException("ERROR: Config is null.");
        this.geocodeSchemes.loadScheme(config, changeSet.service.getName());
      } else {
        @Nullable GeocodingScheme remove;
        if ((remove = this.geocodeSchemes.schemes.remove(changeSet.service.getName())) != null) {
          remove.release();
        }
      }
    }
  }

  public final void logAccess(final String user, final String ip, final String info) {
    // Writes user, ip and info as one record, and only when "logAccess" was true at init.
    if (this.accessLogging) this.accessLog.log(user, ip, info);
  }

  public static ServerUtils getDefaultSettings() {
    return BuildInfo2.VERSION;
  }

  @Override @NonNull public final WindowFactory2 getDefaultList() {
    return this.requestHandler;
  }

  /**
   * Schemes are cleared before the connection pools and shared resources are closed. Fields are
   * nulled afterwards so later calls see the module as shut down.
   */
  @Override public final void onShutdown() {
    if (this.geocodeSchemes != null) this.geocodeSchemes.clearSchemes();
    this.geocodeSchemes = null;
    ConnectionPool.closeAll();
    if (this.sharedResources != null) this.sharedResources.close(true);
    this.sharedResources = null;
    // This static call clears every GeoSearchIndex instance, not just those created by this
    // module.
    GeoSearchIndex.clearInstances();
    if (this.accessLog != null) this.accessLog.stop();
    this.accessLog = null;
  }
}
