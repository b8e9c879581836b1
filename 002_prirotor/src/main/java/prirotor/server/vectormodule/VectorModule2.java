/*
 * Sets up a server module that serves vector databases. init registers admin pages and servlets,
 * builds request handlers from those servlet mappings, checks the processor limit, and then calls
 * loadConfig to fill the shared ServiceState. That state object holds the databases, aliases,
 * default key, access controller, access log and limits. loadConfig rebuilds it, reload repeats
 * that under the same lock, and configureService adds or removes single databases on it as the
 * server reports service changes. Databases come both from Database nodes in the module config and
 * from server-supplied service configs of type vector.
 */
package prirotor.server.vectormodule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.AbstractServerModule;
import prirotor.server.impl.Base64Codec;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.CreateClientKeyServlet;
import prirotor.server.impl.CreateDatabaseKeyServlet;
import prirotor.server.impl.CreateKeyServlet;
import prirotor.server.impl.DatabaseInfo;
import prirotor.server.impl.DocumentLink;
import prirotor.server.impl.MetaMap;
import prirotor.server.impl.MetaService;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.ServerInfoServlet;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.ServiceState;
import prirotor.server.impl.UserListServlet;
import prirotor.server.impl.UserTracker;
import prirotor.server.impl.VectorModuleUtils;
import prirotor.server.impl.VersionInfo;

/**
 * PriroTor server module for hosting vector based web map services.
 */
public final class VectorModule2 extends AbstractServerModule {
    private static final Logger logger = LogManager.getLogger("prirotor.server.vectormodule.VectorModule2");

    public int maxUsers;
    /**
     * Final, so the request handlers built from it in init and every later reload use the same
     * object; loadConfig rewrites its fields instead of replacing it.
     */
    public final ServiceState state = new ServiceState();
    public String whoisUrl;
    /**
     * Holds the raw Base64 text; the decoded bytes go to state.defaultKey, which is handed to
     * every DatabaseInfo.
     */
    public String defaultDatabaseKey;

    @Override
    public final void init(PriroTorServer server, ConfigNode baseConfig) throws Exception {
        super.init(server, "VectorModule", "/prirotor/server/vectormodule/skeleton.zip");

        entries.add(new DocumentLink("Module Status", "ModuleStatus", "shared/images/messagebox_info.png"));
        entries.add(new DocumentLink("Documentation", "docs/index.html", "shared/images/help.png"));

        entries.add(new DocumentLink("Current Users", "ServerUsers", "shared/images/users.png"));
        entries.add(new DocumentLink("Past Users", "ServerUsers?old=true", "shared/images/users.png"));

        entries.add(new DocumentLink("Create Client Key", "CreateKey", "shared/images/lock.png"));
        entries.add(new DocumentLink("Create Database Key", "CreateDatabaseKey", "shared/images/lock.png"));

        addAdminServlet("ModuleStatus", new ServerInfoServlet(this));
        addAdminServlet("ServerUsers", new UserListServlet(this));
        addAdminServlet("CreateClientKey", new CreateClientKeyServlet(this));
        addAdminServlet("CreateKey", new CreateKeyServlet(this));
        addAdminServlet("CreateDatabaseKey", new CreateDatabaseKeyServlet());
        addAdminResource("*", "prirotor.server.vectormodule.admin");
        addAdminResource("shared/*", "prirotor.server.resources");
        // In development mode, the resources are loaded directly from the build folders
        if (this.getServer().developmentMode) {
            addFileMapping("*", new File("build/resources/main/prirotor/server/vectormodule/admin"));
            addFileMapping("shared/*", new File("build/resources/main/prirotor/server/resources"));
        }

        // Runs after all addAdminServlet calls above because it takes the servlet mappings as they
        // stand at this point.
        state.createRequestHandlers(getServletMappings(), "");
        // Defaults to 1 and must be read before loadConfig, which passes it to createAccessLog.
        maxUsers = baseConfig.getValue("maxUsers", 1);

        // Refuse to run on servers with more processors than the license allows.
        int maxProcessors = baseConfig.getValue("maxProcessors", -1);
        // The default of -1 turns the check off. For example, with maxProcessors 4 on an 8-core
        // host init throws, and loadConfig never runs.
        if (maxProcessors > 0 && Runtime.getRuntime().availableProcessors() > maxProcessors) {
            throw new Exception("License not valid for the current amount of processors on the server.");
        }
        loadConfig();

        if(logger.isInfoEnabled()) {
            logger.info("PriroTor Vector Module enabled for "+String.valueOf(maxUsers)+" concurrent users.");
        }
    }

    @Override
    public final Map<String,String> getSettings() {
        Map<String,String> mapping = new HashMap<>();
        // The value "vector" is the only type string that configureService acts on.
        mapping.put("Database", "vector");
        return mapping;
    }

    @Override
    public final void onShutdown() {
        state.close();
    }

    @Override
    public final String getModuleKey() {
        return "Vector Module 2.3";
    }

    @Override
    public final String getName2() {
        return "PriroTorServer2_0";
    }

    public static ServerUtils getDefaults() {
        return VersionInfo.version;
    }

    @Override
    public final void configureService(@NonNull String type, MetaMap.@NonNull ServiceChange change)
            throws RaveException, ConfigException2 {
        // Other types are ignored. New databases reuse state.defaultKey and state.sharedResources,
        // so this relies on loadConfig having run; removal looks up the same file path that was
        // used when the database was added.
        if ("vector".equals(type)) {
            MetaService service = change.service;
            if (change.added) {
                state.addDatabase(new DatabaseInfo(service.config, service.getFilePath(), state.defaultKey,
                        state.sharedResources));
                return;
            }
            state.removeDatabase(service.getFilePath());
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void loadConfig() throws Exception {
        loadConfig("VectorModule");
        ConfigNode config = getConfig();
        defaultDatabaseKey = config.getValue("defaultDatabaseKey", (String)null);
        Map<String,ArrayList<MetaService>> dbConfigs = getServer().getServiceConfigs("PriroTorServer2_0");
        ArrayList<MetaService> databases = dbConfigs.get("vector");
        ClassLoader classLoader = getServer().moduleClassLoader;

        String key = config.getValue("defaultDatabaseKey", (String)null);
        // A missing or empty key leaves state.defaultKey unchanged. The key is decoded before any
        // database is created because each DatabaseInfo receives it.
        if (key != null && key.length() != 0) {
            state.defaultKey = Base64Codec.getInstance().decode(key);
        }
        // Defaults to 10,000,000 bytes.
        state.maxBytesPerRequest = config.getValue("maxBytesPerRequest", 10000000);

        // The first access controller node found under either spelling is used
        ConfigNode accessConfig = null;
        for (String name : new String[] {"AccessController", "accessController"}) {
            accessConfig = config.getSubNode(name);
            if (accessConfig != null) {
                break;
            }
        }
        // If neither spelling of the node exists, null is passed to the factory.
        state.attachment = VectorModuleUtils.createAccessController(accessConfig, classLoader);
        state.classLoader = classLoader;
        // A new shared resource set is created on each load, before the databases that are given
        // it.
        state.sharedResources = SharedResources.create("VectorService");
        state.active = true;
        state.worker = VectorModuleUtils.createAccessLog(config, maxUsers);
        // Both collections are emptied so a reload starts from scratch; the loops below then
        // refill them from config nodes and service configs.
        state.databases.clear();
        state.aliases.clear();

        for (ConfigNode dbNode : ServerUtils.getSubNodesOf(config, new String[] {"Database", "database"})) {
            try {
                // Alias nodes only map name to aliasFor in state.aliases and create no
                // DatabaseInfo.
                if (dbNode.hasValue("aliasFor")) {
                    state.aliases.put(dbNode.getValue("name"), dbNode.getValue("aliasFor"));
                } else {
                    state.addDatabase(new DatabaseInfo(dbNode, null, state.defaultKey, state.sharedResources));
                }
            } catch (Exception e) {
                // A bad node is logged and skipped so that the other nodes still load. The
                // service-config loop below has no catch, so an exception there ends loadConfig.
                ServiceState.logger.error("Failed to add database, "+e.getMessage(), e);
            }
        }
        if (databases != null) {
            for (MetaService service : databases) {
                state.addDatabase(new DatabaseInfo(service.config, service.getFilePath(), state.defaultKey,
                        state.sharedResources));
            }
        }

        // Setup speed-low simulation if configured.
        int kbytes = config.getValue("speed", 0);
        // The value is in KB/s; the default of 0 leaves speedLimit untouched.
        if (kbytes > 0) {
            logger.warn("NOTE! Server is running at lower speed for speed simulations! speed="+kbytes+"KB/s");
            state.speedLimit = kbytes;
        }

        // The first value found under either spelling is used, or an empty string if none is set.
        whoisUrl = ServerUtils.getFirstValue(config, new String[] {"whoisUrl", "whoisURL"}, "");
    }

    /**
     * Takes the same monitor as loadConfig, which is reentrant, so the nested synchronized call
     * does not block.
     */
    public final synchronized void reload() throws Exception {
        loadConfig();
    }

    public final UserTracker getVectorService() {
        // The cast throws ClassCastException if the object createAccessLog returned is not a
        // UserTracker.
        return (UserTracker) state.worker;
    }
}
