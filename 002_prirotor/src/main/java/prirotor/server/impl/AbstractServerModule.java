package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;
import prirotor.server.accessmodule.AccessModule;

/**
 * Base class for server modules.
 */
public abstract class AbstractServerModule extends ServiceMapBase implements ServerModule {
  /**
   * Logs under a fixed category name that differs from this class's name, so log configuration has
   * to target that name.
   */
  private static final Logger logger = LogManager.getLogger("prirotor.server.PriroTorNormalServerModule");

  /** Server that the module is running in. */
  public PriroTorServer server;
  
  /** Root directory of module. This contains all the files of the module. */
  public File moduleDir;
  
  /** The configuration for the module. */
  public ConfigNode config;
  
  /**
   * Shared by every module that does not override getDefaultList; it yields
   * Collections.emptyList(), which is immutable, so callers must not add to the result.
   */
  private static final WindowFactory2 emptyListSupplier = Collections::emptyList;

  @Override
  public WindowFactory2 getDefaultList() {
    return emptyListSupplier;
  }
  
  /**
   * Both routers stay null until init runs, so the add* helpers below throw NullPointerException
   * if called before init.
   */
  private HandlerRouter servletMappings;
  private HandlerRouter fileMappings;
  
  /**
   * The log goes to logs/<logName> under the module folder unless folder is non-blank, in which
   * case folder replaces it. The log is named "<module name>.<logName>" (for example "geo.access")
   * and rolls over monthly.
   */
  protected final AbstractLogWriter createCsvLog(@NonNull final String logName, @Nullable final String folder) {
    File folder2 = getLogFile(logName);
    if (!StringUtils.isBlank(folder))
      folder2 = new File(folder);
    
    return AbstractLogWriter.create(LogFormat.CSV, getName2() + "." + logName, folder2, AbstractLogWriter.RolloverMode.MONTHLY, true, null);
  }

  /**
   * Adds a servlet to the servlet mappings.
   * 
   * @param path The path to map the servlet to.
   * @param servlet The servlet to execute.
   */
  protected final void addServlet(final String path, final Servlet servlet) throws ServletException {
    servletMappings.addServlet(path, servlet, null, null);
  }
  
  /**
   * Adds a resource mapping to the servlet mappings.
   * 
   * @param from Filter.
   * @param to Resource path.
   */
  protected final void addResourceMapping(final String from, final String to) {
    servletMappings.addResource(from, to, server.resources);
  }

  /**
   * Admin servlets and resources go into fileMappings, not servletMappings.
   */
  protected final void addAdminServlet(final String path, final Servlet servlet) throws ServletException {
    fileMappings.addServlet(path, servlet, null, null);
  }
  
  /**
   * Adds a resource mapping to the list of admin file paths.
   * @param file Filter.
   * @param resource Resource path.
   */
  protected final void addAdminResource(final String file, final String resource) {
    fileMappings.addResource(file, resource, server.resources);
  }
  
  /**
   * Adds a file mapping to the list of admin file paths.
   * @param path Filter.
   * @param file Local folder.
   */
  protected final void addFileMapping(final String path, final File file) {
    fileMappings.addFolder(path, file, server.resources, false);
  }
  
  @Override
  public final HandlerRouter getServletMappings() {
    return servletMappings;
  }
  
  @Override
  public final HandlerRouter getFileMappings() {
    return fileMappings;
  }

  @Override
  public void onStart() {
    // Do nothing for basic classes
  }

  /** List of pages on the entry page. */
  protected final ArrayList<DocumentLink> entries = new ArrayList<>();
 
  /** Returns the list of operations that will be shown on the main page. */
  @Override
  public final List<DocumentLink> getEntries() {
    return entries;
  }

  public final PriroTorServer getServer() {
    return server;
  }

  public final File getModuleDir() {
    return moduleDir;
  }

  public final ConfigNode getConfig() {
    return config;
  }

  /** Returns a file in the log folder of the module. */
  public final File getLogFile(final String name) {
    return new File(new File(moduleDir, "logs"), name);
  }

  /** Returns a file in the config folder of the module. */
  public final File getConfigFile(final String name) {
    return new File(new File(moduleDir, "config"), name);
  }

  public abstract void configureService(@NonNull String service, MetaMap.@NonNull ServiceChange change) throws Exception;
  
  @Override
  public void configureServices(final HashMap<String, ArrayList<MetaMap.ServiceChange>> services) {
    // With no changes, neither the access manager nor this module is refreshed.
    if (services.isEmpty())
      return;
    
    final AccessModule acs = server.getAccessModule();
    
    final AccessManager am = acs.accessManager;
    
    // Iterate through all services
    for (final Map.Entry<String, ArrayList<MetaMap.ServiceChange>> servicesEntry : services.entrySet()) {
      final String layerName = servicesEntry.getKey();

      for (final MetaMap.ServiceChange sc : servicesEntry.getValue()) {
        final String id = sc.service.getId();
        try {
          // For a change that is not an addition, an existing FixedService entry is removed from
          // the registry before the module reconfigures the service.
          if (!sc.added) {
            final ServiceIdentity current = am.getServices().get(id);
            if (current instanceof FixedService)
              am.serviceRegistry.next().removeService(id);
          }
          configureService(layerName, sc);
          // Only added services are published, and only after configureService returns; if it
          // throws, publishing is skipped.
          if (sc.added)
            am.publishService(id, false);
        } catch (final Exception ex) {
          logger.error("Failed to configure the service '" + id + "'", ex);
          sc.service.error = ex.getMessage();
        }
      }
    }
    
    // Refresh once after all changes, the access manager first and then this module.
    am.refresh();
    
    refresh();
  }

  /**
   * Reads config/<configName>.xml under the module folder and replaces the current config.
   */
  protected final void loadConfig(String configName) throws XmlParseException, IOException {
    final File configDir = new File(moduleDir, "config");
    final File configFile = new File(configDir, configName + ".xml");
    config = new XmlConfig(configFile.getAbsolutePath(), configName);
  }

  /**
   * The module folder is data/modules/<getName2()>, so getName2 must already return a stable,
   * folder-safe name. The folder has to exist before the skeleton is extracted and the config is
   * loaded from it; the routers are created last.
   */
  public final void init(final PriroTorServer server, final String configName, final String skeleton) throws IOException, XmlParseException  {
    this.server = server;
    final File serverDir = server.dataDir;
    final File modulesDir = new File(serverDir, "modules");
    moduleDir = new File(modulesDir, getName2()); // Get Module folder from data directory
    moduleDir.mkdirs();
    ServerUtils.checkFolderAccess(moduleDir);

    ServerUtils2.extractSkeleton(skeleton, moduleDir, server.developmentMode);
    loadConfig(configName);
    
    servletMappings = new HandlerRouter(server.servletContext);
    fileMappings = new HandlerRouter(server.servletContext);
  }
}
