package prirotor.server.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prirotor.misc.ConfigNode;

/**
 * The contract between the server and a module; AbstractServerModule implements the mappings,
 * entries and service configuration.
 */
public interface ServerModule {

  /** Initializes the module with the server and its configuration. */
  void init(PriroTorServer server, ConfigNode node) throws Exception;

  /** Servlet mapping. */
  public abstract HandlerRouter getServletMappings();
  
  /** File mapping. */
  public abstract HandlerRouter getFileMappings();
  
  /** Links shown on the entry page. */
  public abstract List<DocumentLink> getEntries();
  
  /** Key identifying the module. */
  public abstract String getModuleKey();
  
  // Name for the module, mainly used for file folders and readability.
  public abstract String getName2();
  
  public void onStart();
  
  /**
   * AbstractServerModule returns a factory that yields an empty list unless a module overrides
   * this.
   */
  public WindowFactory2 getDefaultList();
  
  public void onShutdown();

  /** Returns the map of settings of the module. */
  public Map<String, String> getSettings();

  /**
   * Configure the services provided by this module.
   *
   * @param layerGroups Service changes of the services to be configured.
   */
  abstract void configureServices(final HashMap<String, ArrayList<MetaMap.ServiceChange>> layerGroups);
}
