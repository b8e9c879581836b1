package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.RenderingHints;

import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
  * Base class of raster layers.
  * <p>
  * Subclasses implement <code>computeReady</code> and <code>hasContent</code>.
  * <code>refreshLayer</code> marks the view of the layer's canvas as dirty and repaints it.
  * </p>
  */
public abstract class RasterLayerBase extends AbstractMapLayer {
	private static final Logger logger = Logger.get("prirotor.map.RasterLayerBase");
	private MapComponent component;
	/**
	 * The interpolation mode used to display the grid images.
	 * The value can be VALUE_INTERPOLATION_NEAREST_NEIGHBOR, VALUE_INTERPOLATION_BILINEAR,
     *  or VALUE_INTERPOLATION_BICUBIC.
    */
    public Object interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    /**
     * Resource holder bound to this layer.
     */
    public final ResourceHolder renderer;

    /**
     * Constructs an instance of this class.
     * @param c  The configuration node of the layer.
     * @param e  The map resources.
     */
    public RasterLayerBase(ConfigNode c, MapResources e) {
        super(c);
        renderer = new ResourceHolder(this);
        // Raster layers always start asynchronous, whatever the base constructor set.
        synchronous = false;

        // Only an explicit interpolationMode overrides the default; any value other than BICUBIC
        // or NEAREST_NEIGHBOR, including a misspelt one, falls back to bilinear, and the match is
        // case sensitive.
        if (c.hasValue("interpolationMode")) {
			String str = c.getValue("interpolationMode", "BILINEAR");
			
			if (str.equals("BICUBIC"))
				interpolation = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
			else if (str.equals("NEAREST_NEIGHBOR"))
				interpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
			else
				interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
        }
    }

    /**
     * Returns the bounds of the current map view.
     */
    public final synchronized DoubleRect getLayerState()  {
    	return WebMapUtils.getBoundsOf(coordinateTransformer);
	}

	/**
	 * Failures while computing readiness are logged and swallowed, so one layer cannot abort the
	 * update of the whole map.
	 */
	@Override protected void update(boolean clipChanged, boolean scaleChanged, MapComponent src) 
	  throws MapException2 {
		super.update(clipChanged, scaleChanged, src);
		try {
			// The canvas reference is guarded by this object's lock so getCanvas sees the latest
			// component; a null src keeps the previous canvas.
			synchronized(this) {
				if(null != src)
					component = src;
			}
			updateReady(scaleChanged);
		}
		catch(Exception e) {
			logger.error("Error while loading layer", e);
		}
	}

	public final MapComponent getCanvas() {
		synchronized(this) {return(component);}
	}

	@Override final void refresh(boolean clipChanged, boolean scaleChanged) throws RaveException {
		// Before a transformer is set there is no view to refresh, so readiness is not computed.
		if (coordinateTransformer == null)
			return;

		super.refresh(clipChanged, scaleChanged);
		updateReady(scaleChanged);
	}

	/**
	 * Readiness only ever sets hasContent to true here; clearing it is left to refreshLayer.
	 */
	private void updateReady(boolean scaleChanged) {
		if(computeReady(scaleChanged))
			hasContent = true;
	}

    // Compute whether or not this layer has content to display.
	public abstract boolean computeReady(boolean scaleChanged);
	
    /**
     * @return always true.
     */
    protected final boolean isReady() {
    	return true;
    }
    
    /**
     * @return true if this layer has content to display, false otherwise.
     */
    public abstract boolean hasContent();

    /**
     * Marking the view dirty before repaint makes the canvas redraw the layer instead of reusing
     * the previous image. With no canvas yet, only hasContent is updated.
     */
    public static void refreshLayer(RasterLayerBase layer) {
        MapComponent c = layer.getCanvas();
        if ( c != null){
            GeoMap m = c.getView();
            m.dirty = true;
            c.repaint(0);
        }
        layer.hasContent = layer.hasContent();
    }
}
