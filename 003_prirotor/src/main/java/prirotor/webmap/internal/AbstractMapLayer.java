package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

/**
 * A map layer adds features to a map.
 */
public abstract class AbstractMapLayer {

    //----------------------------------------------------------------
    // Fields
    //----------------------------------------------------------------

    /**
     * Name of the layer.
     */
    public String layerName = "";

    /**
     * Defines whether the layer draws itself or not.
     */
    public boolean visible = true;

    /**
     * Actual visibility during interaction.
     */
    boolean intermediateVisible = true;

    /**
     * Whether features of this layer can be picked.
     */
    boolean pickable = true;

    /**
     * Minimum scale valid for this layer.
     */
    int minScale = 0;

    /** Scale from which on this layer is no longer valid. */
    int maxScale = Integer.MAX_VALUE;

    /**
     * Defines whether the layer has geometry
     */
    boolean hasContent = false;

    /**
     * gets initialized every update, it states if the layer will be drawn
     */
    public boolean visibleNow = true;

    private boolean enabled = false;

    /**
     * Computed on every update from the visibility flags, alwaysPickable and the scale range.
     */
    boolean labelsVisible = true;

    /**
     * Whether the layer is updated synchronously.
     */
    public boolean synchronous = true;

    /** Name of the CRS for this layer. */
    String crs = "";

    /** CoordinateTransformer that transforms between viewport and screen. */
    public CoordinateTransformer coordinateTransformer;

    /**
     * Defines whether the layer allows picking under any circumstance (true) or only visible layers.
     */
    boolean alwaysPickable = false;

    /**
     * Horizon factor of the layer.
     */
    double horizonFactor = 4.0;

    /**
     * Position contains offsets for each direction from screen, in pixels.
     */
    protected double[] position;
    {
        position = new double[] { 0.0, 0.0 };
    }

    //----------------------------------------------------------------
    // Construction
    //----------------------------------------------------------------

    /** Superconstructor that initializes the map layer properties. */
    protected AbstractMapLayer(ConfigNode config) {

        this.layerName = config.getValue("name", layerName);

        this.visible = config.getValue("visible", visible);

        // When "visible" is given, a missing "intermediateVisible" defaults to it, so hiding a
        // layer hides it during interaction too.
        if (config.hasValue("visible"))
            this.intermediateVisible = config.getValue("intermediateVisible", visible);
        else
            this.intermediateVisible = config.getValue("intermediateVisible", intermediateVisible);

        this.minScale = config.getValue("minScale", minScale);

        this.maxScale = config.getValue("maxScale", maxScale);

        this.pickable = config.getValue("pickable", pickable);

        this.alwaysPickable = config.getValue("alwaysPickable", alwaysPickable);

        this.horizonFactor = config.getValue("horizonFactor", horizonFactor);

        // The lowercase key wins over "CRS".
        this.crs = config.getValue("crs", config.getValue("CRS", crs));

        this.synchronous = config.getValue("synchronous", synchronous);
    }

    /**
     * Superconstructor constructs the layer not considering any configuration.
     * 
     */
    protected AbstractMapLayer() {
    }

    //----------------------------------------------------------------
    // Other
    //----------------------------------------------------------------

    public final void setVisible(boolean visible) {

        this.visible = visible;
        // Visibility during interaction always follows the explicit setting.
        this.intermediateVisible = visible;
    }

    //----------------------------------------------------------------
    // Misc
    //----------------------------------------------------------------

    /**
     * Draw the whole layer with all its features.
     * 
     */
    public abstract void draw(Graphics g) throws RaveException;

    //--------------------------------------------------

    /**
     * Update the layer.
     * 
     * @param boxChanged
     *            whether the visible box changed
     * @param dataChanged
     *            whether the data changed
     * @param map
     *            the map component
     */
    public void update(boolean boxChanged, boolean dataChanged, MapComponent map) throws LayerConfigException {

        // Use default visibility logic
        computeVisibility(boxChanged, dataChanged, coordinateTransformer.getScale());
    }

    //--------------------------------------------------

    /** Handler for extension layers. */
    public void onUpdate() {
    }

    /** Returns a string identifying the type of the instance or <tt>null</tt> */
    String getType() {
        return null;
    }

    /** Is ready. */
    protected abstract boolean isReady();

    /** Recomputes the visibility flags from the current scale. */
    void refresh(boolean boxChanged, boolean dataChanged) throws RaveException {

        CoordinateTransformer ct = coordinateTransformer;
        // Before a transformer is attached, the visibility flags keep their previous values.
        if (ct == null) return;
        computeVisibility(boxChanged, dataChanged, ct.getScale());
    }

    /** Helper: computes visibleNow and labelsVisible. */
    private void computeVisibility(boolean boxChanged, boolean dataChanged, int sc) {

        final boolean changed = boxChanged || dataChanged;

        // During a change only intermediateVisible matters; otherwise the static visible flag
        // applies.
        visibleNow = changed ? (changed && intermediateVisible) : visible;
        // A layer hidden both normally and during interaction keeps its labels only if
        // alwaysPickable is set.
        labelsVisible = !visible && !intermediateVisible ? alwaysPickable : true;

        // The scale range is half-open: minScale is included and maxScale is excluded, and scales
        // outside it hide both the layer and its labels.
        if (sc < minScale || sc >= maxScale) {
            visibleNow = labelsVisible = false;
        }
    }

    //--------------------------------------------------

    /**
     * Hook for subclasses; does nothing by default.
     */
    void onDetach() {
    }

    //--------------------------------------------------

    /** Returns the (internal) position of this layer. */
    final double[] getPosition() {
        return position;
    }

}
