/*
 * When a host is set, reset asks it to repaint with delay argument 10.
 */
package prirotor.webmap.internal;

public final class RepaintingLayer extends SpatialBlock {
    public final void reset() {
        if (host != null)
            host.repaint(10L);
    }

    MapComponent host;
}
