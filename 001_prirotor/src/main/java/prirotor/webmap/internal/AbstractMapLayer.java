/*
 * Holds the display settings of one map layer, read from a config node (name, visibility, scale
 * range, pickability, CRS, synchronous flag), and works out each frame whether the layer and its
 * labels show. Both update and updateState take the current scale from coordinateTransformer and
 * pass it to updateVisibility, which writes visibleNow and labelsVisible. Subclasses supply
 * drawing and data readiness, and they read or override the package-visible flags.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

public abstract class AbstractMapLayer {

	public String name = "";
	public boolean visible = true;
	boolean intermediateVisible = true;
	boolean pickable = true;
	int minScale = 0;
	int maxScale = Integer.MAX_VALUE;

	boolean interacting = false;
	public boolean visibleNow = true;
	private boolean suppressed = false;
	boolean labelsVisible = true;
	public boolean synchronous = true;

	String crs = "";
	public CoordinateTransformer coordinateTransformer;
	boolean alwaysPickable = false;

	double horizonFactor = 4.0;
	protected double[] extent = new double[] { 0, 0 };

	protected AbstractMapLayer(ConfigNode l) {
		name = l.getValue("name", name);
		visible = l.getValue("visible", visible);
		// When "visible" is set but "intermediateVisible" is not, the layer shows during
		// interaction exactly when it shows normally. For example, visible=false alone also makes
		// intermediateVisible false. Without "visible", intermediateVisible stays true unless it
		// is set itself.
		if (l.hasValue("visible")) {
			intermediateVisible = l.getValue("intermediateVisible", visible);
		} else {
			intermediateVisible = l.getValue("intermediateVisible", intermediateVisible);
		}
		minScale = l.getValue("minScale", minScale);
		maxScale = l.getValue("maxScale", maxScale);
		pickable = l.getValue("pickable", pickable);
		alwaysPickable = l.getValue("alwaysPickable", alwaysPickable);
		horizonFactor = l.getValue("horizonFactor", horizonFactor);
		// The lower-case "crs" key wins over "CRS". With neither key, the value stays empty.
		crs = l.getValue("crs", l.getValue("CRS", crs));
		synchronous = l.getValue("synchronous", synchronous);
	}

	protected AbstractMapLayer() {

	}

    /**
     * Sets both flags together, so the layer hides or shows the same way while interacting and at
     * rest.
     */
    public final void setVisible(boolean v) {
        visible = v;
        intermediateVisible = v;
    }

    protected abstract void draw(Graphics g) throws RaveException;

    public void refresh() {
	}

	protected void update(boolean isInteracting, boolean instantZoom, MapContainer container)
			throws WebMapException {
		// The transformer is read without a null check here, so it must be set before update is
		// called. updateState, by contrast, returns early when it is null.
		updateVisibility(isInteracting, instantZoom, coordinateTransformer.getScale());
	}

	void updateState(boolean isInteracting, boolean wasInteracting) throws RaveException {
	    if (coordinateTransformer == null)
	        return;

	    updateVisibility(isInteracting, wasInteracting, coordinateTransformer.getScale());
	}

	private void updateVisibility(boolean isInteracting, boolean instantZoom, int scale) {
		// An ongoing interaction is handled the same way as an instant zoom: both use the
		// intermediate flag.
		instantZoom = instantZoom || isInteracting;

		// Example: with visible=true and intermediateVisible=false, visibleNow is true at rest but
		// false while zooming or interacting.
		visibleNow = !instantZoom && visible || instantZoom && intermediateVisible;
		labelsVisible = (visible || intermediateVisible) || alwaysPickable;

		// The allowed scale range is half-open, [minScale, maxScale). A scale equal to maxScale
		// hides both the layer and its labels.
		if (scale < minScale || scale >= maxScale) {
			visibleNow = false;
			labelsVisible = false;
		}
	}

	protected abstract boolean isDataReady();

	String getDescription() {
		return null;
	}

	void reset() {
	}

	final double[] getExtent() {
        return extent;
    }
}
