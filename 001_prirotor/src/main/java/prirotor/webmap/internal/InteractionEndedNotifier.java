/*
 * Signals a listener when the map's view has moved. On each front paint pass, once no redraw is
 * pending and the map is ready, it compares the model's center, width and height with the values
 * seen last. It calls signal on any difference. The back pass, reset and error hooks do nothing.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Graphics;

final class InteractionEndedNotifier
        implements LayerRenderer
{
    private static final Logger logger;
    
    private final MapView map;
    private final Notifier listener;
    /**
     * NaN never equals any value, so the first ready paint always signals.
     */
    private double lastX0 = Double.NaN,
                   lastY0 = Double.NaN,
                   lastX1 = Double.NaN,
                   lastY1 = Double.NaN;
    
    static
    {
        logger = Logger.get(
                "prirotor.webmap.InteractionEndedNotifier");
    }
    
    public InteractionEndedNotifier
            (MapView map, Notifier listener)
    {
        this.map = map;
        this.listener = listener;
    }

    public final void paintBack(Graphics g, int priority)
    {
    }
    
    public final void paintFront(Graphics g, int priority)
    {
        if (map.isRedrawRequested())
        {
            // skip while a redraw is still pending
            return;
        }
        if (!map.isReady())
        {
            return;
        }
        GeoMap model = map.getModel();
        if (model.geoCenter[0] != lastX0
                || model.geoCenter[1] != lastY0
                || model.geoWidth != lastX1
                || model.geoHeight != lastY1)
        {
            model = map.getModel();
            lastX0 = model.geoCenter[0];
            lastY0 = model.geoCenter[1];
            lastX1 = model.geoWidth;
            lastY1 = model.geoHeight;
            logger.debug("After buffer switch, map bounds has changed.");
            listener.signal();
        }
    }
    
    public final void reset()
    {
    }
    
    public final void onError(Throwable err)
    {
    }
}
