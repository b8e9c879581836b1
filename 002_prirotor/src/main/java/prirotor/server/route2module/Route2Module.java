/*
 * Runs the route2 server module. On init it registers admin pages, documentation and a request
 * servlet, then builds a RouteService for each configured "route" service and keeps them in a
 * concurrent map keyed by route name. That map is the shared state: loadRoutes and
 * configureService add to it through addRoute, which rejects duplicate names, while removals in
 * configureService and onShutdown take entries out and close their engines. onStart publishes the
 * route type and one coordinate for each route in the map. init must run first, since it clears
 * the map and sets the provider factory that getDefaultList returns.
 */
package prirotor.server.route2module;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.AbstractServerModule;
import prirotor.server.impl.AccessManager;
import prirotor.server.impl.ArtifactUtil;
import prirotor.server.impl.WindowFactory2;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.DocumentLink;
import prirotor.server.impl.MetaMap;
import prirotor.server.impl.MetaService;
import prirotor.server.impl.ModuleStatusPage;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.RouteServlet;
import prirotor.server.impl.RouteService;
import prirotor.server.impl.VaadinResource;

public class Route2Module extends AbstractServerModule
{
    private static final Logger logger4 = LogManager.getLogger("prirotor.server.route2module.Route2Module");
    /**
     * Route name to service; concurrent because configureService and onShutdown may change it
     * while requests read it.
     */
    public final ConcurrentHashMap<String, RouteService> routes = new ConcurrentHashMap<>();

    /**
     * Set in init, so it stays null until init has run.
     */
    @Nullable
    private WindowFactory2 routeProviders;

    public Route2Module()
    {
    }

    @Override
    public final void init(@NonNull final PriroTorServer server, @NonNull final ConfigNode configuration)
            throws Exception {
        super.init(server, "Route2Module", "/prirotor/server/route2module/skeleton.zip");
        // Empties the map so a repeated init cannot trip the duplicate-name check in addRoute for
        // routes loaded earlier.
        this.routes.clear();

        // Expose the providers interface
        this.routeProviders = () -> {
            // Each call of the factory returns a new list holding one status page bound to this
            // module.
            ArrayList arrayList;
            arrayList = new ArrayList<>();
            arrayList.add(new ModuleStatusPage(Route2Module.this));
            return arrayList;
        };
        entries.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
        entries.add(new DocumentLink("Documentation", "docs/index.html", "shared/images/help.png"));
        addAdminResource("*", "prirotor.server.route2module.admin");
        addAdminResource("shared/*", "prirotor.server.resources");

        PriroTorServer currentServer;
        currentServer = getServer();
        // In development mode the admin and shared resources are also mapped to the build output
        // folders.
        if (currentServer.developmentMode) {
            addFileMapping("*", new File("build/resources/main/prirotor/server/route2module/admin"));
            addFileMapping("shared/*", new File("build/resources/main/prirotor/server/resources"));
        }

        // Add requests handler
        addServlet("*", new RouteServlet(this));
        loadRoutes();

        logger4.info("PriroTor Route2 Module enabled.");
    }

    /**
     * Reads the "route" entries of the "route2" service configs; a missing entry loads nothing.
     */
    private synchronized void loadRoutes() {
        PriroTorServer server = this.getServer();

        Map<String, ArrayList<MetaService>> metaServiceMap;

        // Load routes
        ArrayList<MetaService> arrayList;
        metaServiceMap = server.getServiceConfigs("route2");
        arrayList = metaServiceMap.get("route");

        if (arrayList != null)
        {
            for (MetaService service : arrayList)
            {
                try
                {
                    this.addRoute(service);
                }
                catch (final Exception exception)
                {
                    // A failing route is logged and its message stored on the service, while the
                    // remaining routes still load.
                    logger4.error(new StringBuilder("Failed to configure the route service '").append(service.getName()).append("'").toString(), exception);
                    service.error = exception.getMessage();
                }
            }
        }
    }

    @Override
    public final void onStart() {
        PriroTorServer server;

        server = getServer();

        if (server != null)
        {
            // Everything under route2 is unpublished, then republished from the current map, so
            // routes removed since the last publish do not stay visible; refresh applies the
            // changes.
            AccessManager accessManager = server.getAccessServices();

            // Publish all routes
            accessManager.unpublishModule("route2");

            accessManager.publishServiceType(new StringBuilder().append("route2:").append("route").toString());

            for (RouteService route : this.routes.values()) {
                // Each route is published under the coordinate built from "route2", "route" and
                // its name.
                accessManager.publishService(ArtifactUtil.toCoordinate("route2", "route", route.name), false);
            }
            accessManager.refresh();
        }
    }

    @Override
    @NonNull
    public final String getModuleKey() {
        return "Route2 Module 1.0";
    }

    @Override
    @NonNull
    public final String getName2() {
        return "route2";
    }

    @Override
    public final void onShutdown() {
        // Each route is taken out of the map before its engine is closed, so the map is empty
        // afterwards.
        Iterator<String> routeIterator = routes.keySet().iterator();
        while(routeIterator.hasNext())
        {
            String rt = routeIterator.next();
            RouteService route = routes.remove(rt);
            // remove returns null when another thread already took the entry, so each engine is
            // closed only once here.
            if(null != route)
            {
                route.engine.close();
            }
        }
    }

    @Override
    public final void configureService(@NonNull final String serviceType, final MetaMap.@NonNull ServiceChange serviceChange) throws Exception
    {
        // Service types other than "route" are ignored.
        if ("route".equals(serviceType))
        {
            if (serviceChange.added)
            {
                this.addRoute(serviceChange.service);
            }
            else
            {
                // A removed route is taken out of the map and its engine is closed.
                RouteService removed = this.routes.remove(serviceChange.service.getName());
                if (null != removed)
                {
                    removed.engine.close();
                }
            }
        }
    }

    private void addRoute(@NonNull final MetaService service) throws RaveException, ConfigException2 {
        RouteService route = new RouteService(service);
        // putIfAbsent adds and checks in one step, so of two routes with the same name only the
        // first is kept and the second raises a RaveException.
        RouteService existing = this.routes.putIfAbsent(route.name, route);
        if (existing != null) {
            StringBuilder sb = new StringBuilder("Route service with the name '");
            sb.append(route.name);
            sb.append("' already exists");
            throw new RaveException(sb.toString());
        }
    }

    @Override
    @NonNull
    public final Map<String, String> getSettings() {
        // Maps the "RouteService" setting to the "route" service type that configureService
        // handles.
        return Collections.singletonMap("RouteService", "route");
    }

    @Override
    @NonNull
    public final WindowFactory2 getDefaultList() {
        return routeProviders;
    }
}
