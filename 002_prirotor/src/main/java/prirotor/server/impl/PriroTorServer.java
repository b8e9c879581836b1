package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.commons.transaction.file.ResourceManagerSystemException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.XmlParseException;
import prirotor.server.accessmodule.AccessModule;

/**
 * The GeoAnalytics server: sets up configuration, modules, licenses and web resources.
 */
final public class PriroTorServer {
  final ServletContext servletContext;

  /**
   * The cast only works when log4j-core is the active backend; with any other backend this class
   * fails to initialize.
   */
  public static final org.apache.logging.log4j.Logger LOG = (Logger)LogManager.getLogger("prirotor.server.PriroTorServer");

  public final HandlerRouter servletRegistry;

  /** Static resource mappings */
  public final ServletMappings resources;
  
  /**
   * The version is held by a separate class that is only loaded when getVersion() is first called.
   */
  @NonNull
  public static ServerUtils getVersion() {
    return ServerVersion.VERSION;
  }

  /** Folder where configuration, logs and data is saved. */
  public final File dataDir;

  @NonNull
  public final ServerConfig getServerSettings() {
    return licenseHolder.next();
  }
  
  public final AccessManager getAccessServices() {
    final AccessModule module = getAccessModule();
    return module.accessManager;
  }

  public AccessModule getAccessModule() {
    // Modules are keyed by canonical class name. This throws NullPointerException if the access
    // module failed to load, because addModule only logs failures.
    final ModuleHolder modHost = moduleManager.getModule(AccessModule.class.getCanonicalName()); // Access module's class name
    return (AccessModule)modHost.module;
  }

  public final boolean developmentMode;
  
  private final Cursor<ServerConfig> licenseHolder;
    
  /** License manager. */
  public final LicenseManager licenses;

  /** ModuleManager. */
  public final ModuleManager moduleManager;

  /** Module for logs. */
  private final LogSetup logStore;
  
  public final ClassLoader moduleClassLoader;

  /** Metamap of dynamic configuration. */
  private final Cursor<MetaMap> serviceHolder;
  
  public final @Nullable
  FileResourceManager transactionalManager;
  
  final VaadinApplicationFactory moduleListenerHub;
  
  static final class StatusServlet extends HttpServlet {
    @Override
    protected final void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
      // The status response must not be cached, so that every check reaches the server.
      resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
      
      try (final OutputStream os = resp.getOutputStream()) { 
        os.write("ok".getBytes());
        os.flush();
      }
    }
    
    /**
     * Only the enclosing server creates instances.
     */
    private StatusServlet() { }
  }

  /**
   * Creates a new Server. Configuration is read in this module.
   *
   * @param serverDir Folder where configuration, logs and data is/will be stored.
   */
  public PriroTorServer(final ServletContext servletContext, final File serverDir) throws ConfigException2, XmlParseException, IOException, ServletException {
    this.servletContext = servletContext;
    dataDir = serverDir;
    
    final Boolean devModeAttribute = (Boolean)servletContext.getAttribute("MIVALOR_DEVELOPMENT_MODE");
    // Development mode is on only when the attribute is Boolean true; a missing attribute means
    // production mode.
    this.developmentMode = devModeAttribute != null && devModeAttribute == true;

    final File configDir = new File(dataDir, "config");
    final File configDataDir = new File(configDir, "data");
    final File rollingLogDir = new File(dataDir, "logs");

    // These folders must exist before the settings store, the log setup and the service store open
    // files inside them.
    configDir.mkdirs();
    rollingLogDir.mkdirs();
    configDataDir.mkdirs();

    final File configFile = new File(configDir, "ServerSettings.xml"); // Server configuration
    final File configAuditFile = new File(configDataDir, "Services.xml"); // Service configuration

    licenseHolder = ConfigFileStore.open(configFile, new ServerConfig());

    // Set up logging
    logStore = new LogSetup(rollingLogDir, licenseHolder.next(), developmentMode);

    // If the transactional manager cannot be created, the error is logged, not rethrown, and the
    // service configuration falls back to a plain file store.
    FileResourceManager tResourceManager = null;
    try {
      tResourceManager = TransactionalXmlConfigurator.createResourceManager(configDataDir);
    } catch (ResourceManagerSystemException msException) {
      LOG.error("Error creating transactional configurator.", msException);
    }
    
    transactionalManager = tResourceManager;

    if (transactionalManager != null)
      serviceHolder = TransactionalXmlConfigurator.create(transactionalManager, configAuditFile, new MetaMap());
    else
      serviceHolder = ConfigFileStore.open(configAuditFile, new MetaMap());
    
    //
    // Static resources and skeleton
    //

    ServerUtils2.extractSkeleton("/prirotor/server/skeleton.zip", dataDir, developmentMode);

    //
    // Setup class loader for modules
    //

    moduleClassLoader = new ModuleClassLoader(dataDir);

    //
    // Set up mapping of web resources
    //

    servletRegistry = new HandlerRouter(servletContext);
    // The MIME map must exist before the addResource calls below, which all use it.
    resources = ServerUtils2.createMimeMap();
    
    //
    // Start managers
    //

    // Load and keep track of modules
    moduleManager = new ModuleManager(this);

    // Status servlet - can be used to check status of server
    servletRegistry.addServlet("status", new StatusServlet() , null, null);
    
    // Static resources
    servletRegistry.addResource("admin/resources/*", "prirotor.server.resources", resources);

    // Software itself
    servletRegistry.addResource("admin/server/*", "prirotor.server.admin", resources);

    // Server themes and static resources
    servletRegistry.addResource("admin/vaadin/VAADIN/themes/*", "prirotor.server.admin.vaadin.VAADIN.themes", resources);
    
    // Root page
    servletRegistry.addRedirect("admin", "admin/server/index.html");
    // The relative target resolves against "admin/", so both redirects reach
    // admin/server/index.html.
    servletRegistry.addRedirect("admin/", "server/index.html");

    // Licenses
    servletRegistry.addServlet("admin/server/licenses", new LicenseServlet(this), null, null);

    // Versions and status
    servletRegistry.addServlet("admin/server/modules", new ModulesServlet(moduleManager), null, null);

    // Service configuration operations
    servletRegistry.addServlet("server/api/services/*", new ServiceServlet(serviceHolder), null, null);

    // Log file posting
    servletRegistry.addServlet("admin/server/logfile", new LogFileServlet(this), null, null);
    servletRegistry.addServlet("admin/server/logfiles", new LogFileListServlet(this), null, null);

    // UI module
    moduleListenerHub = new VaadinApplicationFactory(this, licenseHolder, moduleManager, serviceHolder);

    ProvidingApplicationServlet uiModuleServlet = new ProvidingApplicationServlet(moduleListenerHub);

    final HashMap<String, String> vaadinServletParams = new HashMap<>();
    // The Vaadin production mode is the inverse of development mode.
    vaadinServletParams.put("productionMode", Boolean.toString(!developmentMode));
    servletRegistry.addServlet("admin/vaadin*", uiModuleServlet, null, vaadinServletParams);

    servletRegistry.addResource("admin/vaadin/*", "com.mivalor.vaadin.resources", resources);

    // In development mode, static files are also served from build output folders; these relative
    // paths resolve against the process working directory.
    if (developmentMode) {
      servletRegistry.addFolder("admin/server/*", new File("build/resources/main/prirotor/server/admin"), resources, false);
      servletRegistry.addFolder("admin/resources/*", new File("build/resources/main/prirotor/server/resources"), resources, false);
    }

    if (ServerUtils2.isLowMemory())
      LOG.warn("Available memory for the Java VM seems low. Consider increasing it.");

    //
    // Load licenses
    //
    licenses = new LicenseManager(configDir, "MivalorLicenses", moduleManager, licenseHolder);

    // Make sure the access module is loaded
    moduleManager.addModule(AccessModule.class.getCanonicalName(), ConfigBuilder.create("License").getNode());

    // Licenses are reloaded only after the access module is in place, and an invalid license is
    // logged without stopping startup. Module states are restored afterwards, so modules loaded
    // here are covered too.
    try {
      licenses.reload(); // Reload the licenses
    } catch (LefException e) {
      LOG.error("Invalid license.", e);
    }

    // Restore the state of all the modules
    moduleManager.restoreModuleStates();

    LOG.info("Qlik GeoAnalytics Server started");
  }


  /**
   * Registration and removal only change the service meta map held by serviceHolder.
   */
  final void registerModule(@NonNull final ServerModule module) {
    serviceHolder.next().addModule(module);
  }

  final void unregisterModule(@NonNull final ServerModule module) {
    serviceHolder.next().removeModule(module);
  }
  
  /** Group all meta services according to module. */
  @NonNull
  final public Map<String, ArrayList<MetaService>> getServiceConfigs(@NonNull final String moduleKey) {
    return serviceHolder.next().groupServicesByModule(moduleKey);
  }
}
