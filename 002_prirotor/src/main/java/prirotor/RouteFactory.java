/*
 * Builds Route objects from a route server over HTTP(S), always asynchronously. Each
 * createRouteAsync call checks its arguments and queues a task on the shared runService_ executor.
 * The result or failure reaches the caller only through the RouteCreationCallback. A route is
 * requested either by points or free parameters, which QueryTask posts to the server's
 * GenerateRoute endpoint to get a route id, or directly by an existing id. Both paths end in
 * createRoute, which downloads the route bytes and passes them to the Route constructor with the
 * factory's coordinate factors.
 */
package prirotor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import prirotor.server.impl.ByteLoader;
import prirotor.server.impl.Response;
import prirotor.server.impl.LineReader;
import prirotor.server.impl.NullArgumentException;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.Url;

public final class RouteFactory {
    private final SharedResources resources;
    /**
     * True only when a constructor created its own SharedResources; resources passed in by the
     * caller are left open by close.
     */
    private final boolean closeResources;
    private final Url server;
    private final String scheme;
    private final double xFactor;
    private final double yFactor;
    public RouteFactory(String serverUrl, String scheme) {
        this(serverUrl, scheme, SharedResources.create("RouteFactory"), true);
    }
    public RouteFactory(String serverUrl, String scheme, SharedResources resources) {
        this(serverUrl, scheme, resources, false);
    }
    private RouteFactory(String serverUrl, String scheme, SharedResources resources, boolean close) {
        this(serverUrl, scheme, Route.DEFAULT_FACTOR_X, Route.DEFAULT_FACTOR_Y, resources, close);
    }
    public RouteFactory(String serverUrl, String scheme, double factorX, double factorY) {
        this(serverUrl, scheme, factorX, factorY, SharedResources.create(1, "RouteFactory"), true);
    }
    public RouteFactory(String serverUrl, String scheme, double factorX, double factorY, SharedResources resources) {
        this(serverUrl, scheme, factorX, factorY, resources, false);
    }
    private RouteFactory(String serverUrl, String scheme, double factorX, double factorY, SharedResources resources,
                         boolean close) {
        if(serverUrl == null)
        {
            throw new NullArgumentException("serverUrl");
        }
        server = Url.parse(serverUrl);
        // Only http and https URLs are accepted, so a wrong scheme fails at construction rather
        // than when a route is first requested.
        if(!server.scheme.equals("http") && !server.scheme.equals("https"))
        {
            throw new IllegalArgumentException("Route server URL most be HTTP(S).");
        }
        this.scheme = scheme;
        checkFactor(factorX);
        checkFactor(factorY);
        xFactor = factorX;
        yFactor = factorY;
        this.resources = resources;
        closeResources = close;
    }
    /**
     * Rejects only NaN and infinite values; zero and negative factors pass.
     */
    private static void checkFactor(double factor) {
        if(Double.isInfinite(factor) || Double.isNaN(factor))
        {
            throw new IllegalArgumentException(Double.toString(factor) + " is not a valid factor.");
        }
    }
    public final void createRouteAsync(double fromX, double fromY, double toX, double toY,
            RouteCreationCallback callback) {
        // Each point is sent as x;y, so (10.5, 59.25) becomes 10.5;59.25, which is URL-encoded
        // later along with the other values.
        String from = Double.toString(fromX) + ";" + Double.toString(fromY);
        String to = Double.toString(toX) + ";" + Double.toString(toY);
        Hashtable parameters = new Hashtable();
        parameters.put("startPoint", from);
        parameters.put("endPoint", to);
        createRouteAsync(parameters, callback);
    }
    public final void createRouteAsync(Hashtable parameters, RouteCreationCallback callback) {
        if(parameters == null)
        {
            throw new NullArgumentException("parameters");
        }
        if(callback == null)
        {
            throw new NullArgumentException("callback");
        }
        StringBuffer query = new StringBuffer();
        boolean first = true;
        // Keys are appended in the Hashtable's enumeration order, which need not match insertion
        // order, and are joined by '&'. Only values are encoded, so keys must already be URL-safe.
        for (Enumeration e = parameters.keys(); e.hasMoreElements();) {
            if(first) {
               first = false;
            }
            else {
               query.append('&');
            }
            String key = (String) e.nextElement();
            String value = (String) parameters.get(key);
            query.append(key);
            query.append('=');
            query.append(ServerUtils.urlEncode(value)); // Needed, since value may contain equals etc.
        }
        // The factory's scheme is added only when the caller did not set one. For an empty
        // parameter table, first is still true, so no leading '&' is written.
        if(!parameters.containsKey("scheme") && scheme != null)
         {
            if (!first)
               query.append('&');
            query.append("scheme=");
            query.append(ServerUtils.urlEncode(scheme));
         }
        Runnable task = new QueryTask(server.resolve("GenerateRoute"), query.toString(), callback);
        resources.runService_.execute(task);
    }
    public final void createRouteAsync(String routeId, RouteCreationCallback callback) {
        if(routeId == null)
        {
            throw new NullArgumentException("routeId");
        }
        // IDs shorter than six characters are refused here, before any task is queued.
        if(routeId.length() < 6)
        {
            throw new IllegalArgumentException("Invalid route ID.");
        }
        if(callback == null)
        {
            throw new NullArgumentException("callback");
        }
        Runnable task = new RouteIdTask(routeId, callback);
        resources.runService_.execute(task);
    }
    private void createRoute(String routeId, RouteCreationCallback callback) {
        Url url = ServerUtils.buildRouteUrl(server, routeId, -1);
        try {
            byte[] result = ByteLoader.fromSource(url).readBytes();
            // Only IOException reaches the callback from this method; other exceptions leave
            // createRoute. QueryTask's catch reports them, but RouteIdTask does not catch them.
            callback.routeCreated(new Route(server, routeId, xFactor, yFactor, result, resources.runService_));
        }
        catch(IOException ie)
        {
            callback.exceptionWhileCreatingRoute(ie);
        }
    }
    public final String serverUrl() {
        return server.toString();
    }
    public final String scheme() {
        return scheme;
    }
    public final double xFactor() {
        return xFactor;
    }
    public final double yFactor() {
        return yFactor;
    }
    public final void close() {
        if(closeResources)
        {
            // Runs only for resources this factory created, so a SharedResources supplied by the
            // caller stays usable after this factory is closed.
            resources.close(true);
        }
    }
    final class QueryTask implements Runnable {
        /**
         * Holds the resolved GenerateRoute URL and hides the factory's server field, which
         * createRoute still uses to fetch the route data.
         */
        private final Url server;
        private final String query;
        private final RouteCreationCallback callback;
        private QueryTask(Url server, String query, RouteCreationCallback callback) {
            this.server = server;
            this.query = query;
            this.callback = callback;
        }
        @Override
        public final void run() {
            try {
                // The query is posted as the request body.
                Response request = Response.open(server, query, true, false, null);
                try {
                    InputStream in = request.getStream();
                    LineReader reader = new LineReader(new InputStreamReader(in, "UTF-8"));
                    // The first response line is the route id. On failure it is the marker
                    // !ERROR!, followed by a line that is skipped and then the error message.
                    String id = reader.readLine();
                    if("!ERROR!".equals(id)) {
                        reader.readLine();
                        String message = reader.readLine();
                        // Thrown so that the catch below passes it to the callback like any other
                        // failure.
                        throw new NoSuchRouteException(message);
                    }
                    createRoute(id, callback);
                }
                finally {
                    // Closes the response stream whether createRoute succeeded or failed.
                    request.stream.close();
                }
            }
            catch(Exception ie)
            {
                callback.exceptionWhileCreatingRoute(ie);
            }
        }
    }
    final class RouteIdTask implements Runnable {
        private RouteIdTask(String routeId, RouteCreationCallback callback) {
            this.routeId = routeId;
            this.callback = callback;
        }
        private final String routeId;
        private final RouteCreationCallback callback;
        @Override
        public final void run() {
            createRoute(routeId, callback);
        }
    }
}
