/*
 * Base for asynchronous background raster layers that draw no pickable features. It reads the
 * interpolation mode used for image scaling and can report it back. prepare records the map
 * component and update checks whether new data is needed; either way, needsRefresh only marks a
 * repaint as pending. When a load completes, repaintListener marks the map dirty, repaints the
 * component, and keeps the pending flag set while the subclass's isReady still returns false.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.RenderingHints;

import prirotor.map.Layer;
import prirotor.map.MapComponent;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.ObjectArray;

public abstract class RasterLayerBase extends Layer
{
    private static final Logger LOG =
        Logger.get("prirotor.map.RasterLayerBase");

    private MapComponent component = null;
    /**
     * Holds one of the RenderingHints interpolation constants; BILINEAR unless configuration says
     * otherwise.
     */
    protected Object interpolationMode =
        RenderingHints.VALUE_INTERPOLATION_BILINEAR;

    public RasterLayerBase(ConfigNode el, MapResources resources) throws ConfigException2
    {
        super(el);

        setSynchronous(false);

        applyConfig(el);
    }

    private void applyConfig(ConfigNode el)
    {
        // The mode changes only when the key is present, so setProperties without it keeps the
        // current mode.
        if (el.hasValue("interpolationMode"))
        {
            interpolationMode = parseInterpolation(el.getValue("interpolationMode", "BILINEAR"));
        } // if
    }

    @Override
    public String getProperty(String key)
    {
        if ("interpolationMode".equals(key))
        {
            // Identity comparison works because only the RenderingHints constants are ever stored;
            // anything else is reported as BILINEAR.
            if (interpolationMode == RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            {
                return "BICUBIC";
            }
            else if (interpolationMode == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
            {
                return "NEAREST_NEIGHBOR";
            }
            else
            {
                return "BILINEAR";
            }
        }
        else
        {
            return super.getProperty(key);
        }
    }

    /** <p>Applies all configuration paramaters in <i>node</i> (also super classes inspected).</p>
     */
    @Override
    public void setProperties(ConfigNode node) throws ConfigException2
    {
        applyConfig(node);

        super.setProperties(node);
    }

    /**
     * Only the exact names "BICUBIC" and "NEAREST_NEIGHBOR" are recognised; any other text,
     * including lowercase forms, gives BILINEAR.
     */
    private static Object parseInterpolation(String str)
    {
        if (str.equals("BICUBIC"))
        {
            return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
        }
        else if (str.equals("NEAREST_NEIGHBOR"))
        {
            return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
        }
        else
        {
            return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
        }
    }

    protected final synchronized DoubleBounds getProjection()
    {
        return GeoUtils.boundsOf(getTransformer());
    }

    @Override
    public final void pick(int mouse_x, int mouse_y, int radius,
        int ptol, int ltol, final ObjectArray objectlist)
    {
        // empty implementation
    }

    /**
     * Runs when a subclass reports loaded data; without a remembered component only the pending
     * flag is updated.
     */
    protected final LoadCallback repaintListener = new LoadCallback()
    {
        @Override
        public final void onLoaded()
        {
            MapComponent c;

            if ((c = getComponent2()) != null)
            {
                c.getMap().setDirty(true);

                c.repaint(0L); // immediate
            }

            // Repaint stays pending while the layer reports it is not ready, matching refreshIfNeeded.
            setRepaintPending(!isReady());
        }
    };

    @Override
    public void prepare(boolean immediate, boolean forceSync, MapComponent component) throws Exception
    {
        super.prepare(immediate, forceSync, component);

        try
        {
            setComponent(component);
            // forceSync is passed on as the needsRefresh argument; load errors are logged and not
            // rethrown.
            refreshIfNeeded(forceSync);
        }
        catch (Exception e)
        {
            LOG.error("Error while loading layer", e);
        }
    }

    private void setComponent(MapComponent component)
    {
        synchronized (this)
        {
            // A null component leaves the previously stored one in place, so repaintListener can
            // still reach the last known component.
            if (component != null)
            {
                this.component = component;
            }
        }
    }

    protected final MapComponent getComponent2()
    {
        synchronized (this)
        {
            return component;
        }
    }

    @Override
    public final void update(boolean postpone, boolean async) throws Exception
    {
        // Without a transformer there is no view to update, so neither the base update nor the
        // refresh check runs.
        if (getTransformer() == null)
        {
            return;
        }

        super.update(postpone, async);

        refreshIfNeeded(async);
    }

    private void refreshIfNeeded(boolean forceNoAsync)
    {
        // Only ever sets the pending flag; it is cleared by repaintListener once isReady returns
        // true.
        if (needsRefresh(forceNoAsync))
        {
            setRepaintPending(true);
        }
    }

    @Override
    public final boolean isBackground()
    {
        return true;
    }

    protected abstract boolean needsRefresh(boolean forceNoAsync);

    protected abstract boolean isReady();
}
