/*
 * Hosts the web map services of the server in four name-keyed concurrent maps: vector tile,
 * resource, geometry and map config. loadServices fills them during init from module-config nodes
 * and server-supplied service configs, and configureService later adds or removes entries as
 * services change. The servlets registered in init are given these same maps (map configs as
 * read-only views), so they see every later change. onStart publishes each service name to the
 * access manager, and onShutdown closes the services, the shared pool and the failure log. API
 * keys come from keys.xml and are read with an AES key derived from a passphrase.
 */
package prirotor.server.webmap5module;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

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
import prirotor.server.impl.ApiKey;
import prirotor.server.impl.ArtifactUtil;
import prirotor.server.impl.BuildInfo;
import prirotor.server.impl.DocumentLink;
import prirotor.server.impl.GeoUtils;
import prirotor.server.impl.GeometryService;
import prirotor.server.impl.GetMapServlet;
import prirotor.server.impl.LocatedConfigException;
import prirotor.server.impl.LocationQueryServlet;
import prirotor.server.impl.LookupFailureListener;
import prirotor.server.impl.MetaMap;
import prirotor.server.impl.MetaService;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.ResourceServlet;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.VectorTileServlet;
import prirotor.server.impl.VectorTileService;
import prirotor.server.impl.WebMapConfigService;
import prirotor.server.impl.WebMapScriptServlet;
import prirotor.server.impl.WebMapService;
import prirotor.server.impl.WindowFactory;

public class WebMap5Module extends AbstractServerModule {
    public static final List<String> emptyTypes = Arrays.asList(
            "empty",
            "emptymeters",
            "emptydegreemercator");

    /** Key for the login service. */
    public static final String loginKey = ArtifactUtil.toCoordinate("webmap5", "login", "wm5");

    private static final Logger logger = LogManager.getLogger("prirotor.server.webmap5module.WebMap5Module");

    /**
     * Services are keyed by service name; the removal code in configureService looks them up by
     * the same name.
     */
    public final ConcurrentHashMap<String, VectorTileService> vectorTileServices = new ConcurrentHashMap<>();
    /**
     * Like the other service maps, this one is handed by reference to the servlets created in
     * init.
     */
    public final ConcurrentHashMap<String, WebMapService> resourceServices = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, GeometryService> geometryServices = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, WebMapConfigService> mapConfigs = new ConcurrentHashMap<>();
    /**
     * Filled by loadServices, keyed by ApiKey.key, and shared by reference with the script
     * servlet; a plain HashMap, so it is only replaced while loadServices holds the module lock.
     */
    private final HashMap<String,ApiKey> userKeys = new HashMap<>();
    /**
     * Points to keys.xml in the module config folder; keys are read only when this file exists.
     */
    private File keysFile;
    /** Failure log (optional). Null if disabled. */
    @Nullable private AbstractLogWriter failureLog = null;
    /** Window factory instance. */
    private WindowFactory windowFactory;
    /** The thread pool shared among web map services. */
    private SharedResources sharedResources;

    @Override
    public final void init(PriroTorServer server, ConfigNode baseConfig) throws Exception {
        super.init(server, "WebMap5Module", "/prirotor/server/webmap5module/skeleton.zip");

        // Must be set before loadServices, which checks this file.
        keysFile = getConfigFile("keys.xml");

        // Setup thread pool used for handling webmap service access
        sharedResources = SharedResources.create(Runtime.getRuntime().availableProcessors() << 1, "WebMap5Module");

        // Setup logging
        if (getConfig().getValue("logFailures", false)) {
            // Created before loadServices because geometry services are built with failureLog; it
            // stays null when logFailures is false.
            failureLog = AbstractLogWriter.create(server.getServerSettings().getLogFormat(),
                    "prirotor.server.webmap5module.failures", getLogFile("failures.log"),
                    AbstractLogWriter.RolloverMode.NONE, true,
                    Arrays.asList("type", "status", "name", "reason", "requestId"));
        }

        // Any failure while loading services or registering servlets closes the pool created above
        // and rethrows, so init fails with the original exception.
        try {

            // Services are loaded before the servlets below, which receive the maps that now hold
            // them.
            loadServices();

            entries.add(new VaadinResource("Module Status", "module_status",
                    "shared/images/messagebox_info.png"));

            entries.add(new DocumentLink("Documentation", "docs/index.html", "shared/images/help.png"));
            entries.add(new VaadinResource("Diagnostics Pages", "diagnostics_pages",
                    "shared/images/diagnostics.png"));

            addAdminResource("*", "prirotor.server.webmap5module.admin");
            addAdminResource("diagnostics_pages/*", "prirotor.server.webmap5module.diagnostics_pages");
            addAdminResource("shared/*", "prirotor.server.resources");
            if (this.getServer().developmentMode) {
                addFileMapping("*", new File("build/resources/main/prirotor/server/webmap5module/admin"));
                addFileMapping("shared/*", new File("build/resources/main/prirotor/server/resources"));
                addFileMapping("diagnostics_pages/*", new File("build/resources/main/prirotor/server/webmap5module/diagnostics_pages"));
            }

            // ---- Setup service handlers -----

            PriroTorServer server2 = getServer();
            // The default of -1 is passed unchanged to the three location-query servlets.
            int maxProcessingTime = getConfig().getValue("logRequestsSlowerThan", -1);
            // Each servlet gets the live map for its service kind; the script and maps servlets
            // get unmodifiable views of mapConfigs, so they see updates but cannot change the map.
            addServlet("vtiles/*",
                    new VectorTileServlet(vectorTileServices, server2));
            addServlet("GetResource",
                    new ResourceServlet(resourceServices, server2, getConfig()));
            addServlet("script/*", new WebMapScriptServlet(userKeys,
                    server2.getAccessServices(),
                    Collections.unmodifiableMap(mapConfigs), getConfig()));
            // The point, area and hierarchy endpoints share geometryServices and differ only in
            // QueryType.
            addServlet("pointgeom/*", new LocationQueryServlet(geometryServices, server2,
                    LocationQueryServlet.QueryType.POINT, maxProcessingTime));
            addServlet("areageom/*", new LocationQueryServlet(geometryServices, server2,
                    LocationQueryServlet.QueryType.AREA, maxProcessingTime));

            addServlet("hierarchy/*", new LocationQueryServlet(geometryServices, server2,
                    LocationQueryServlet.QueryType.HIERARCHY, maxProcessingTime));
            addServlet("maps", new GetMapServlet(server2.getAccessServices(),
                            Collections.unmodifiableMap(mapConfigs)));

            // ---- Create window factory -----
            windowFactory = new WindowFactory(this);
        } catch (Exception e) {
            // Ensure resources are not leaked to background thread pool
            sharedResources.close(true);
            throw e;
        }

        logger.info("PriroTor WebMap5 Module enabled.");
    }

    @Override
    public final void onStart() {
        // Without a server nothing is published, not even the service types.
        PriroTorServer server = getServer();
        if (server != null) {
            AccessManager access = server.getAccessServices();

            // Register service types
            access.publishServiceType("webmap5:login");
            // Types are published first, then the login service with true and every service with
            // false, each as webmap5:<type>:<name>. For example, a map config named city becomes
            // webmap5:map:city.
            access.publishServiceType("webmap5:map");
            access.publishServiceType("webmap5:vectortile");
            access.publishServiceType("webmap5:resource");
            access.publishServiceType("webmap5:geometry");

            // Register login service
            access.publishService("webmap5:login:wm5", true);

            // Register services
            for (String k : mapConfigs.keySet()) {
                access.publishService("webmap5:map:" + k, false);
            }
            for (String k : vectorTileServices.keySet()) {
                access.publishService("webmap5:vectortile:" + k, false);
            }

            for (String k : resourceServices.keySet()) {
                access.publishService("webmap5:resource:" + k, false);
            }

            // Only names present in the maps at start are published here; access.refresh then
            // applies all of them at once.
            for (String k : geometryServices.keySet()) {
                access.publishService("webmap5:geometry:" + k, false);
            }

            // Apply changes
            access.refresh();
        }
    }

    @Override
    public final void configureService(@org.eclipse.jdt.annotation.NonNull String type,
            MetaMap.@org.eclipse.jdt.annotation.NonNull ServiceChange change) {
        // Type strings not listed are ignored. On removal, vector tile services are closed,
        // geometry services have their pool cleared, and resource and map entries are only
        // dropped.
        switch(type) {
        case "vectortile":
            if (change.added) {
                configureMap(change.service, "VectorTileService");
            } else {
                VectorTileService s = vectorTileServices.remove(change.service.getName());
                if (s != null) {
                    s.close();
                }
            }
            break;
        case "resource":
            if (change.added) {
                configureMap(change.service, "WebMapService");
            } else {
                resourceServices.remove(change.service.getName());
            }
            break;
        case "geometry":
            if (change.added) {
                configureMap(change.service, "GeometryService");
            } else {
                GeometryService s = geometryServices.remove(change.service.getName());
                if (s != null) {
                    s.pool.clear();
                }
            }
            break;
        case "map":
            if (change.added) {
                configureMap(change.service, "WebMapConfig");
            } else {
                mapConfigs.remove(change.service.getName());
            }
            break;
        }
    }

    @Override
    public final Map<String,String> getSettings() {
        Map<String,String> mapping = new HashMap<>();
        mapping.put("WebMapConfig", "map");
        mapping.put("GeometryService", "geometry");
        mapping.put("PointGeometryService", "geometry");
        mapping.put("WebMapService", "resource");
        mapping.put("VectorTileService", "vectortile");
        mapping.put("TileService", "vectortile");
        return mapping;
    }

    /**
     * Errors are logged and stored in service.error instead of being thrown, so one bad service
     * config does not stop the others or fail init.
     */
    private void configureMap(MetaService service, String defaultType) {
        try {
            configureService(service.config, service.getName(), defaultType);

        } catch (Exception e) {
            logger.error("Failed to configure the map '"+service.getName()+"'", e);
            service.error = e.getMessage();
        }
    }

    /**
     * An element whose name ends in Ref is replaced by the XmlConfig loaded from its file
     * attribute, with defaultType passed to that loader. The switch then picks the service kind by
     * element name, and an unlisted name registers nothing.
     */
    private void configureService(XmlConfig xmlConf, String serviceId, String defaultType) throws Exception {
        String type = xmlConf.getName();
        if (type.endsWith("Ref")) { // A reference: load the referenced config file instead
            xmlConf = new XmlConfig(xmlConf.getAbsolutePathValue("file"), defaultType);
            type = xmlConf.getName();
        }
        switch (type) {
        case "TileService":
        case "VectorTileService":
            {
                VectorTileService ws = new VectorTileService(
                        serviceId,
                        xmlConf, sharedResources);
                // putIfAbsent keeps the service already registered under that name; the duplicate
                // just built is closed before the exception so it does not hold resources.
                if (null != vectorTileServices.putIfAbsent(ws.getName(), ws)) {
                    ws.close();
                    throw new RaveException("Vector tile service with the name '"+serviceId+"' already exists");
                }
            }
            break;
        case "GeometryService":
        case "PointGeometryService":
            GeometryService ds = new LookupFailureListener(
                    xmlConf, serviceId,
                    getServer().moduleClassLoader, failureLog);
            if (null != geometryServices.putIfAbsent(ds.getName(), ds)) {
                // The duplicate's pool is cleared the same way removal does in configureService.
                ds.pool.clear();
                throw new RaveException("Geometry service with the name '"+serviceId+"' already exists");
            }
            break;
        case "WebMapService":
            {
                WebMapService ws = new WebMapService(xmlConf, serviceId);
                if (null != resourceServices.putIfAbsent(ws.getName(), ws)) {
                    throw new RaveException("Resource with the name '"+serviceId+"' already exists");
                }
            }
            break;
        case "WebMapConfig":
            // Keyed by ws.name, the same name that configureService later removes.
            WebMapConfigService ws = new WebMapConfigService(this, xmlConf, serviceId);
            if (null != mapConfigs.putIfAbsent(ws.name, ws)) {
                throw new RaveException("Map with the name '"+serviceId+"' already exists");
            }
            break;
        }
    }

    /**
     * Loads in a fixed order: TileService nodes, then vector tile refs and configs, resource refs
     * and configs, geometry refs and configs, PointGeometryServiceRef nodes, and finally map
     * config refs and configs. Exceptions from module-config nodes abort init, while
     * server-supplied configs go through configureMap and only record an error.
     */
    private synchronized void loadServices() throws Exception {
        ConfigNode config = getConfig();

        // The passphrase is the encryptionKey setting if present, otherwise the local host name,
        // otherwise a fixed string; it is only used for the keys file below.
        String encryptionKey;
        try {
            encryptionKey = config.getValue("encryptionKey");
        } catch (Exception e) {
            // No explicit encryption key: fall back to the host name
            try {
                encryptionKey = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e1) {
                encryptionKey = "DefaultKey123";
            }
        }

        Map<String,ArrayList<MetaService>> newConfigs = getServer().getServiceConfigs("webmap5");

        // A TileService node's name value may be missing, in which case null is passed as the
        // service id.
        for (ConfigNode node : config.getSubNodes("TileService")) {
            try {
                // The deprecation warning is logged only after the service has been configured
                // successfully.
                configureService((XmlConfig)node, node.getValue("name", (String) null), "TileService");
                logger.warn("Configuration uses deprecated name of service, TileService, use VectorTileServiceRef instead.");
            } catch (Exception e) {
                // Wrapping the error in LocatedConfigException ties the message to the failing
                // config node and ends init.
                throw new LocatedConfigException(node, e.getMessage());
            }
        }

        for (ConfigNode node : config.getSubNodes("VectorTileServiceRef")) {
            try {
                configureService((XmlConfig)node, node.getValue("name", (String) null), "VectorTileService");
            } catch (Exception e) {
                throw new LocatedConfigException(node, e.getMessage());
            }
        }
        ArrayList<MetaService> svcs = newConfigs.get("vectortile");
        if (svcs != null) {
            for (MetaService f : svcs) {
                configureMap(f, "VectorTileService");
            }
        }

        for (ConfigNode node : config.getSubNodes("WebMapServiceRef")) {
            try {
                configureService((XmlConfig)node, node.getValue("name", (String) null), "WebMapService");
            } catch (Exception e) {
                throw new LocatedConfigException(node, e.getMessage());
            }
        }
        svcs = newConfigs.get("resource");
        if (svcs != null) {
            for (MetaService f : svcs) {
                configureMap(f, "WebMapService");
            }
        }

        for (ConfigNode node : config.getSubNodes("GeometryServiceRef")) {
            // Unlike the vector tile and resource refs, these nodes are not wrapped, so their
            // exceptions propagate without node location.
            configureService((XmlConfig)node, node.getValue("name", (String) null), "GeometryService");
        }

        svcs = newConfigs.get("geometry");
        if (svcs != null) {
            for (MetaService f : svcs) {
                configureMap(f, "GeometryService");
            }
        }

        for (ConfigNode node : config.getSubNodes("PointGeometryServiceRef")) {
            configureService((XmlConfig)node, node.getValue("name", (String) null), "PointGeometryService");
            logger.warn("Configuration uses deprecated name of service, PointGeometryServiceRef, use GeometryServiceRef instead.");
        }

        for (ConfigNode node : config.getSubNodes("WebMapConfigRef")) {
            configureService((XmlConfig)node, node.getValue("name", (String) null), "WebMapConfig");
        }

        svcs = newConfigs.get("map");
        if (svcs != null) {
            for (MetaService f : svcs) {
                configureMap(f, "WebMapConfig");
            }
        }

        // The keys are cleared only when the file exists, so without keys.xml any keys already in
        // the map are kept.
        if (keysFile.exists()) {
            userKeys.clear();
            SecretKeySpec sharedKey = GeoUtils.aesKeyFromPassphrase(encryptionKey);
            XmlConfig dictionaryFile = new XmlConfig(keysFile.toString(), "Users");
            for (ConfigNode keyNode : dictionaryFile.getSubNodes("Key")) {
                try {
                    ApiKey ak = new ApiKey(keyNode, sharedKey);
                    // Keys with the same key value overwrite each other; the last one read wins.
                    userKeys.put(ak.key, ak);
                } catch (Exception e) {
                    // A single invalid key does not stop the other keys from loading
                    logger.error(
                            "Failed to read key '"+keyNode.getValue("key", "unknown")+"'",
                            new LocatedConfigException(keyNode, e.getMessage()));
                }
            }
        }
        refresh();
    }

    @Override
    public final void onShutdown() {
        // Vector tile services are closed before the shared pool they were created with, then the
        // failure log is stopped and all maps are emptied.
        for (VectorTileService ws : vectorTileServices.values()) {
            ws.close();
        }
        if (sharedResources != null) {
            sharedResources.close(true);
        }
        if (failureLog != null) {
            failureLog.stop();
        }
        vectorTileServices.clear();
        resourceServices.clear();
        mapConfigs.clear();
        geometryServices.clear();
    }

    @Override
    public final String getModuleKey() {
        return "WebMap5 Module 6.17";
    }

    @Override
    public final String getName2() {
        return "webmap5";
    }

    @Override
    @NonNull public final WindowFactory getDefaultList() {
        // Null until init reaches the end of its try block.
        return windowFactory;
    }

    public static ServerUtils getDefaults() {
        return BuildInfo.version;
    }
}
