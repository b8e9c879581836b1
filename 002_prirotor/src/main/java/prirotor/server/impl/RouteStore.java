package prirotor.server.impl;

import prirotor.SharedResources;

/**
 * Where generated routes are read back from: the folder that holds the route files, the
 * coordinate factors of the routing graph, and the shared resources that load the route parts.
 */
final class RouteStore
{
    final Url baseUri;
    /**
     * Coordinate factors of the routing graph, one per axis; they are stored as given, with no
     * check against zero.
     */
    final double xScale;
    final double yScale;
    final SharedResources resources;

    RouteStore(final Url baseUri, final double xScale, final double yScale, final SharedResources resources)
    {
        this.baseUri = baseUri;
        this.xScale = xScale;
        this.yScale = yScale;
        this.resources = resources;
    }
}
