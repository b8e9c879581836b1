package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

/**
 * Map of meta services, an index of which services are available for which modules and which modules are available.
 *
 */
public final class MetaMap extends ServiceMapBase implements ConfigLoader
{
    private final Logger logger = Logger.get("prirotor.server.MetaMap");

    /**
     * Helper structure for the services changes.
     *
     */
    public final static class ServiceChange
    {
        /**
         * Meta service corresponding to change.
         */
        @NonNull
        public final MetaService service;

        /**
         * Flag to indicate if service was deleted or added.
         */
        public final boolean added;

        public ServiceChange(@NonNull MetaService service, boolean added)
        {
            this.service = service;
            this.added = added;
        }
    }

    /**
     * Registered modules.
     */
    // Modules are keyed by module name
    private final ConcurrentHashMap<String, ServerModule> modules;
    
    /**
     * Settings of the registered modules, keyed by module name.
     */
    public final ConcurrentHashMap<String, Map<String, String>> moduleConfigs;

    /**
     * Complete list of all meta services loaded.
     */
    // Map key is MetaService.getId()
    public final ConcurrentHashMap<String, MetaService> services = new ConcurrentHashMap<>();

    // Creates empty module maps
    public MetaMap()
    {
        this.modules = new ConcurrentHashMap<>();
        this.moduleConfigs = new ConcurrentHashMap<>();
    }

    @Override
    @NonNull
    public final ConfigNode getConfig()
    {
        ConfigBuilder n = ConfigBuilder.create("PriroTorServices");
        for (MetaService ms : services.values()) {
            n.setNode(ms.getConfig());
        }

        return n.getNode();
    }

    @Override
    public final void load(@NonNull ConfigNode config) throws ConfigException2
    {
        ArrayList<ServiceChange> changes = new ArrayList<>();
        try {
            // Parsing is lazy here, so a service whose file cannot be loaded comes back as a
            // broken entry instead of aborting the whole load. A null access manager makes any
            // nested alias node fail.
            for (MetaService ms : parseServices(config, null, false)) {
                try {
                    registerService(ms, changes);
                }
                catch (DuplicateAliasException ex) {
                    ms.error = ex.getMessage();
                    logger.warning(ex.getMessage());
                }
            }
        }
        catch (WrappedServerException ex) {
            // With a null access manager no alias is registered, so this exception is not expected
            // from this load path and is only logged.
            logger.error("Impossible SaveException.", ex);
        }

        // All collected additions are sent in one batch after every service is registered, so each
        // module receives its services grouped together.
        notifyModules(changes);
    }

    /**
     * Parse all service nodes from a config file. Parsing can be done eagerly or lazily.
     *
     * @param config the XML whose service nodes should be parsed.
     * @param accessManager The accessManager to register aliases in, or null if aliases are not allowed.
     * @param eager if all files should be parsed eagerly or not.
     * @return a service list containing all nested MetaService nodes in this node.
     * @throws ConfigException2 if the parsing fails.
     */
    @NonNull
    public static List<MetaService> parseServices(@NonNull ConfigNode config, @Nullable AccessManager accessManager, boolean eager) throws ConfigException2,
        WrappedServerException
    {
        ArrayList<MetaService> ret = new ArrayList<>();

        switch (config.getName()) {
            case "PriroTorServices":
                for (ConfigNode sc : config.getSubNodes("ServiceFile")) {
                    try {
                        // Nested service files are parsed recursively with the same access manager
                        // and eagerness, so a file may itself contain further file references or
                        // aliases.
                        ret.addAll(parseServices(new XmlConfig(sc.getAbsolutePathValue("file"), null), accessManager, eager));
                    }
                    catch (XmlParseException | IOException | ConfigException2 ex) {
                        // Errors from a nested file are rethrown tied to the referring node, so
                        // the report points at the entry that named the file.
                        throw new LocatedConfigException(sc, ex.getMessage());
                    }
                }
                for (ConfigNode sc : config.getSubNodes("Service")) {
                    if (eager) {
                        try {
                            ret.add(new MetaService(sc));
                        }
                        catch (XmlParseException | IOException | ConfigException2 ex) {
                            throw new LocatedConfigException(sc, ex.getMessage());
                        }
                    }
                    else {
                        // Lazy mode keeps unreadable services as broken entries so they can still
                        // be listed and saved back.
                        ret.add(MetaService.fromConfig(sc));
                    }
                }
                break;
            case "MultiAlias":
            case "ServiceAlias":
                if (accessManager != null) {
                    // Register the alias in the service registry
                    ServiceMap sm = accessManager.serviceRegistry.next();
                    sm.loadAlias(config);
                    accessManager.serviceRegistry.close();
                }
                else {
                    throw new LocatedConfigException(config, "Nested MultiAliases not allowed in module base configs.");
                }
        }

        return ret;
    }

    /**
     * Adds a new service to the map.
     *
     * @param service the service to add.
     * @param changes list collecting the changes that should be notified.
     * @throws DuplicateAliasException if name/alias of service conflicts with an earlier registered one.
     */
    public void registerService(@NonNull MetaService service, @NonNull ArrayList<ServiceChange> changes) throws DuplicateAliasException
    {
        String key = service.getId();
        // The putIfAbsent call checks for the id and inserts it in one atomic step, so two
        // concurrent registrations of the same id cannot both succeed.
        MetaService existing = services.putIfAbsent(key, service);
        if (existing != null) {
            throw new DuplicateAliasException("Meta service with id '" + key + "' already exists");
        }
        
        // Disabled or broken services are stored but produce no change, so modules never see them.
        if (service.enabled && service.isValid()) {
            changes.add(new ServiceChange(service, true));
        }
    }

    /**
     * Replace an old service with a new one.
     *
     * @param oldService old service that was changed
     * @param newService new service replacing it.
     * @throws DuplicateAliasException if the id of the new service is taken by another service.
     */
    public final void replaceService(@NonNull MetaService oldService, @NonNull MetaService newService) throws DuplicateAliasException
    {
        ArrayList<ServiceChange> changes = new ArrayList<>();
        // With an unchanged id the entry is simply overwritten; no uniqueness check is needed.
        if (oldService.getId().equals(newService.getId())) {
            services.put(newService.getId(), newService);
        }
        else {
            // The new id is claimed before the old one is removed, so a clash leaves the map
            // unchanged and the old service still registered.
            synchronized (services) {
                MetaService existing = services.putIfAbsent(newService.getId(), newService);
                if (existing != null) {
                    throw new DuplicateAliasException("Another meta service with id '" + newService.getId() + "' already exists");
                }
                
                services.remove(oldService.getId());
            }
        }

        // Removal is reported before addition, so a module receiving both in one batch sees the
        // old entry go first.
        if (oldService.enabled && oldService.isValid()) {
            changes.add(new ServiceChange(oldService, false));
        }
        if (newService.enabled && newService.isValid()) {
            changes.add(new ServiceChange(newService, true));
        }

        notifyModules(changes);
    }

    /**
     * Build a map of all enabled and valid services for a specific module.
     *
     * @param module The module name for which to retrieve services.
     * @return a service -> meta services Map
     */
    @NonNull
    public final Map<String, ArrayList<MetaService>> groupServicesByModule(@NonNull String module)
    {
        HashMap<String, ArrayList<MetaService>> ret = new HashMap<>();
        for (MetaService ms : services.values()) {
            if (module.equals(ms.getModule()) && ms.enabled && ms.isValid()) {
                // Several meta services can share one service name within a module, so each name
                // maps to a list.
                ret.computeIfAbsent(ms.getService(), k -> new ArrayList<>()).add(ms);
            }
        }

        return ret;
    }

    /**
     * Notify the registered modules of service changes, grouped by module and service. Broken services are skipped.
     *
     * @param changes the changes to notify.
     */
    public void notifyModules(@NonNull Collection<ServiceChange> changes)
    {
        // Map bundles all changes for one {module,service} pair in an ArrayList.
        HashMap<String, HashMap<String, ArrayList<ServiceChange>>> notify = new HashMap<>();
        for (ServiceChange sc : changes) {
            // A change for a broken service is dropped with a warning, including a removal, so the
            // module gets no notice about it.
            if (!sc.service.isValid()) {
                logger.warning("MetaConfig '" + sc.service.getId() + "' is broken, skipping (" + sc.service.error + ").");
                continue;
            }

            // Changes are grouped by module, then by service name, so each module gets a single
            // call listing all its affected services.
            HashMap<String, ArrayList<ServiceChange>> module = notify.computeIfAbsent(sc.service.getModule(), k -> new HashMap<>());
            module.computeIfAbsent(sc.service.getService(), k -> new ArrayList<>()).add(sc);
        }

        // Notify each module that has changed services.
        for (Map.Entry<String, HashMap<String, ArrayList<ServiceChange>>> entry : notify.entrySet()) {
            ServerModule l = modules.get(entry.getKey());
            // Changes for modules that are not registered are dropped silently.
            if (l != null) {
                try {
                    l.configureServices(entry.getValue());
                }
                catch (RuntimeException ex) {
                    logger.error("Unexpected exception in listening module", ex);
                }
            }
        }
        
        // The general change notification runs even when the changes list is empty.
        refresh();
    }

    /**
     * Registers a module implementation with the service map.
     *
     * @param module module to register
     */
    public final void addModule(@NonNull ServerModule module)
    {
        // Modules are keyed by name, so adding a second module with the same name replaces the
        // first.
        modules.put(module.getName2(), module);
        
        Map<String, String> settings = module.getSettings();
        // Modules without settings get no entry in the module configs map.
        if (settings != null) {
            moduleConfigs.put(module.getName2(), settings);
        }
    }

    public final void removeModule(@NonNull ServerModule module)
    {
        modules.remove(module.getName2());
        moduleConfigs.remove(module.getName2());
    }
}
