/*
 * Abstract base for raster layers that load asynchronously. It reads an interpolation mode, stores
 * the latest view under the object's lock, and raises the interacting flag whenever the subclass
 * reports that a repaint is needed. updateView marks the view's model dirty, repaints it, and
 * resets the flag from hasContent.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.RenderingHints;

import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public abstract class RasterLayer extends AbstractMapLayer {

    private static final Logger LOGGER = Logger.get("prirotor.map.RasterLayerBase");
    private MapContainer view;
    
    public RasterLayer(ConfigNode node, MapResources resources) {
        super(node);
        
        this.synchronous = false;
        
        // interpolation mode
        if (node.hasValue("interpolationMode")) {
            String interpolationMode = node.getValue("interpolationMode",
                    "BILINEAR");
            // Field initializers run before this body, so this assignment is not overwritten by
            // the declaration below. Any unrecognized name falls back to BILINEAR.
            this.interpolation =
                    interpolationMode.equals("BICUBIC")
                    ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
                    : interpolationMode.equals("NEAREST_NEIGHBOR")
                    ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                    : RenderingHints.VALUE_INTERPOLATION_BILINEAR;
        }
    }

    /** The interpolation method to use. One of NEAREST_NEIGHBOR, BILINEAR
     * or BICUBIC. The default is BILINEAR. */
    public Object interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    
    public final ResourceHolder tileLoader = new ResourceHolder(this);

    public synchronized final DoubleRect getCurrentTile() {
        // Read under the same lock that guards view.
        return WebMapUtils.getTransformedBounds(this.coordinateTransformer);
    }
    
    @Override
    protected void update(boolean isInteracting, boolean wasInteracting, MapContainer view)
            throws WebMapException {
        super.update(isInteracting, wasInteracting, view);
        
        try {
            synchronized(this) {
                // A null view keeps the previously stored one.
                if (view != null)
                    this.view = view;
            }
            repaintIfNeeded(wasInteracting);
        } catch (Exception e) {
            // Errors are logged and swallowed, so update never propagates them.
            LOGGER.error("Error while loading layer", e);
            return;
        }
    }
    
    public final MapContainer getView() {
        synchronized(this) {
            return view;
        }
    }
    
    @Override
    final void updateState(boolean isInteracting, boolean wasInteracting)
            throws RaveException {
        // Nothing to update before the coordinate transformer is set.
        if (this.coordinateTransformer == null)
            return;

        super.updateState(isInteracting, wasInteracting);
        repaintIfNeeded(wasInteracting);
    }
    
    private void repaintIfNeeded(boolean wasInteracting) {
        // This only ever sets interacting; clearing happens in updateView.
        if (needsRepaint(wasInteracting))
            this.interacting = true;
    }
    
    protected abstract boolean needsRepaint(boolean wasInteracting);
    
    protected final boolean isDataReady() {
        return true;
    }

    protected abstract boolean hasContent();
    
    public static void updateView(RasterLayer currentMap) {
        MapContainer view = currentMap.getView();
        if (view != null) {
            GeoMap geoMap = view.getModel();
            geoMap.dirty = true;
            view.repaint(0);
        }
        // After an update, the flag reflects whether the layer has content.
        currentMap.interacting = currentMap.hasContent();
    }
}
