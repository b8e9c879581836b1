package prirotor.server.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Manages currently loaded modules. 
 * 
 * NOTE: Every server module is only allowed to be present once. The identifier of a module is the class name of
 * the module, not the module name as defined in the XML module configuration.
 * 
 * So when loading, starting, stopping or removing modules, use the class name for this purpose, not the module name. 
 *
 */
public final class ModuleManager {
  public static final Logger logger = LogManager.getLogger("prirotor.server.ModuleManager");

  private final PriroTorServer server;

  /** Map of currently active modules, indexed by class name. Only one module per class is allowed. */
  public final Map<String, ModuleHolder> modules;

  public ModuleManager(@NonNull final PriroTorServer server) {
    this.server = server;

    listeners = new CopyOnWriteArrayList<>();
    modules = new HashMap<>();
  }

  /**
   * Codes passed to notifyListeners; any other value notifies no one.
   */
  static final class ModuleEvent {
    static final int LOADED = 1;
    static final int UNLOADED = 2;
    static final int STOPPED = 3;
    static final int STARTED = 4;
  }
  
  /**
   * Adds a PriroTorServer module to the server.
   * 
   * @param clazz Class name of the module to be loaded.
   * @param config Configuration for the module.
   */
  final void addModule(@NonNull final String clazz, @NonNull final ConfigNode config) {
    // A duplicate class only produces a warning. A mount point clash or a constructor failure is
    // logged and swallowed, so callers never see an exception and the module is simply absent. The
    // module is put in the map only after the mount check passes, so a failed add leaves no entry.
    try {
      if (modules.containsKey(clazz)) {
        logger.warn("Trying to add module for clazz " + clazz + " that is already added.");
        return;
      }
      
      final ModuleHolder mod = new ModuleHolder(clazz, server, config);
      final String mountPoint = mod.getName();

      ensureMountPointFree(mountPoint);
      modules.put(clazz, mod);
      notifyListeners(mod, ModuleEvent.LOADED);
      logger.info("Module " + mod.getId() + " loaded.");
    } catch (final Exception e) {
      logger.error("Error loading module for class " + clazz + ".", e);
    }
  }

  /**
   * The mount point is the module name, so two classes that report the same name cannot both be
   * loaded.
   */
  private void ensureMountPointFree(@NonNull final String mountPoint) {
    for (final ModuleHolder mod : modules.values()) {
      if (mod.getName().equals(mountPoint))
        throw new IllegalStateException("A module already exists at the specified mount point.");
    }
  }

  @Nullable
  private ConfigNode loadModuleState(@NonNull final String clazz) {
    final File configDir = new File(server.dataDir, "config");
    final File modStates = new File(configDir, "ModuleStates.xml");
    if (modStates.exists()) {
      try {
        final XmlConfig node = new XmlConfig(modStates.getAbsolutePath(), "ModuleStates");
        final ConfigNode[] mods = node.getSubNodes("Module");
        for (final ConfigNode mod : mods) {
          if (mod.getValue("clazz").equals(clazz))
            return mod.getSubNode("State");
        }
      } catch (final Exception e) {
        logger.error("Failure getting module state for " + clazz + ".", e);
      }
    }
    return null;
  }
  
  final CopyOnWriteArrayList<ModuleListener> listeners;
  
  @NonNull
  public final Collection<ModuleHolder> getModules() {
    // A read-only view, so it reflects later additions and removals.
    return Collections.unmodifiableCollection(modules.values());
  }

  @Nullable 
  public final ModuleHolder getModule(@NonNull final String name) {
    return modules.get(name);
  }
  
  /** Saves the current state of the modules. */
  final void saveModuleStates() throws ConfigException2, IOException {
    // Overwrites the whole file with one entry per currently loaded module; the saved state of any
    // module not loaded is dropped.
    final ConfigBuilder states = ConfigBuilder.create("ModuleStates");
    for (final ModuleHolder mod : modules.values()) {
      final ConfigBuilder state = states.createChild("Module");
      state.setProperty("clazz", mod.className).setNode(mod.toStateConfig());
    }
    
    final File configDir = new File(server.dataDir, "config");
    final File moduleStates = new File(configDir, "ModuleStates.xml");
    
    try (FileOutputStream out = new FileOutputStream(moduleStates)) {
      final XmlConfigWriter xcw = new XmlConfigWriter(states.getNode());
      xcw.writeTo(out);
    }
  }

  /**
   * Remove the module for the specified class. Should always be the class name (not a name from module configuration).
   * 
   * @param clazz Class name of the class of the module to be removed. 
   */
  public final void removeModule(@NonNull final String clazz) {
    final ModuleHolder mh = modules.get(clazz); 
    if (mh == null)
      return;

    // The module is removed and listeners are notified before destroy runs.
    modules.remove(clazz);
    notifyListeners(mh, ModuleEvent.UNLOADED); 
    mh.destroy();
  }
    
  public final void restoreModuleStates() {
    // A saved "started" value takes precedence; without one, the server's auto-start setting
    // decides. parseBoolean treats anything other than "true" (in any case), including a missing
    // value, as stopped. A failure is logged per module and the other modules are still restored.
    for (final ModuleHolder mod: modules.values()) {
      final ConfigNode state = loadModuleState(mod.className);
      try {
        if (state != null) {
          final String isStarted = state.getValue("started");
          mod.setStarted(Boolean.parseBoolean(isStarted));
        } else {
          mod.setStarted(mod.host.getServerSettings().isAutoStartModules());
        }
        server.moduleListenerHub.refreshWindows(mod);
      } catch (final Throwable t) {
        logger.error("Failure restoring state for module " + mod.className + ".", t);
      }
    }
  }

  /**
   * Stops the module matching the specified class name. Should always be the class name (not a name from module configuration).
   * 
   * @param clazz Class name of the module to be stopped. 
   */
  public final void stopModule(@NonNull final String clazz) throws Exception {
    final ModuleHolder mh = modules.get(clazz); 
    if (mh != null) {
      // An unknown class is ignored. If stop throws, listeners are not notified.
      mh.stop(); // Stop the module
      notifyListeners(mh, ModuleEvent.STOPPED); // Notify the listeners about a stopped module
    }
  }
  
  /**
   * Starts the module matching the specified class name. Should always be the class name (not a name from module configuration).
   * 
   * @param clazz Class name of the module to be started. 
   */
  public final void startModule(@NonNull final String clazz) throws Exception {
    final ModuleHolder mh = modules.get(clazz); 
    if (mh != null) {
      mh.start(); // Start the module
      notifyListeners(mh, ModuleEvent.STARTED); // Notify the listeners about a started module
    }
  }

  /**
   * Null entries are skipped, and an exception from one listener does not stop the others from
   * being notified.
   */
  private void notifyListeners(@NonNull final ModuleHolder module, @NonNull final int event) {
    for (final ModuleListener l : listeners) {
      if (l == null)
        continue;
      try {
        switch (event) {
          case ModuleEvent.LOADED:
            l.onModuleLoaded(module); // Notify all listeners of a new loaded module
            break;
          case ModuleEvent.UNLOADED:
            l.onModuleUnloaded(module); // Notify all listeners of an unloaded module
            break;
          case ModuleEvent.STOPPED:
            l.onModuleStopped(module); // Notify all listeners of a stopped module 
            break;
          case ModuleEvent.STARTED:
            l.onModuleStarted(module); // Notify all listeners of a started module
            break;
        }
      } catch (final Exception e) {
        logger.error("Exception when notifying module listener", e);
      }
    }
  }

  public final void addListener(@NonNull final ModuleListener listener) {
    listeners.add(listener);
  }
}
