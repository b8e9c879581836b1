package prirotor;

/**
 * Defines calls that are made in callbacks from the RouteFactory.
 */
public interface RouteCreationCallback {

    /**
     * Called from a worker thread of the factory's shared resources.
     */
    public void routeCreated(Route route);

    /**
     * Also called from that worker thread. It receives the IO failure or the NoSuchRouteException
     * from the server.
     */
    public void exceptionWhileCreatingRoute(Exception e);
}
