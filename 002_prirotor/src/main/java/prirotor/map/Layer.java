package prirotor.map;

import java.awt.Graphics;

import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.ObjectArray;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.SingleValueConfigNode;

/**
 * A renderable map layer.
 */

public abstract class Layer{
    
    // name of the layer
    private String name = "";
    
    private boolean visible = true;
    
    // visibility during intermediate updates
    private boolean intermediateVisible = true;
    
    private boolean pickable = true;
    
    // scale limits for visibility
    private int minScale = 0;    
    /**
     * The default upper limit is Integer.MAX_VALUE, so any int scale lies below it and passes the
     * maxScale check.
     */
    private int maxScale = Integer.MAX_VALUE;
    
    public boolean repaintPending = false;
        
    // active and visible
    private boolean active = true;

    private boolean ready = false;
    private boolean pickEnabled = true;
    
    /**
     * When set true, drawing waits for pending loads
     */
    public boolean synchronous = true;
    
    /**
     * The Coordinate reference system id of the data
     */
    private String crs = "";
    
    /**
     * The transformer that will be used for geo-display transformations
     */
    public CoordinateTransformer transformer;
    
    /**
     * If true, this layer stays pickable even when not visible
     */
    private boolean alwaysPickable = false;
    
    private double horizonFactor = 4;
    
    /**
     * Returned directly by getSourceFactors, so callers share and can change this array.
     */
    protected double[] sourceFactors_ = {0,0};
    
    /**
     * Construct a layer from a configuration node
     */
    public Layer(ConfigNode layerConfig) throws ConfigException2{
        applyConfig(layerConfig);
    }
    
    /**
     * Every key is optional and falls back to the current field value, so a partial node such as a
     * single property changes only the fields it names.
     */
    private void applyConfig(ConfigNode layerConfig) throws ConfigException2{

        name = layerConfig.getValue("name", name);
        visible = layerConfig.getValue("visible", visible);
        // An explicit "visible" setting also becomes the default for "intermediateVisible", so
        // configuring only visible=false hides the layer in intermediate updates too; without it
        // the previous intermediate value is kept.
        if(layerConfig.hasValue("visible"))
            intermediateVisible = layerConfig.getValue("intermediateVisible", visible);
        else
            intermediateVisible = layerConfig.getValue("intermediateVisible", intermediateVisible);
        minScale = layerConfig.getValue("minScale", minScale);
        maxScale = layerConfig.getValue("maxScale", maxScale);
        pickable = layerConfig.getValue("pickable", pickable);
        alwaysPickable = layerConfig.getValue("alwaysPickable", alwaysPickable);

        horizonFactor = layerConfig.getValue("horizonFactor", horizonFactor);
        // "crs" takes precedence over "CRS"; the current value is the fallback only when neither
        // key is present.
        crs = layerConfig.getValue("crs", layerConfig.getValue("CRS", crs));

        synchronous = layerConfig.getValue("synchronous", synchronous);
    }

    /**
     * Get layer property as string.
     */
    public String getProperty(String name){
        if("name".equals(name)){
            return getName();
        }else if("visible".equals(name)){
            return String.valueOf(isVisible());
        }else if("intermediateVisible".equals(name)){
            return String.valueOf(isIntermediateVisible());
        }else if("minScale".equals(name)){
            return String.valueOf(getMinScale());
        }else if("maxScale".equals(name)){
            return String.valueOf(getMaxScale());
        }else if("pickable".equals(name)){
            return String.valueOf(isPickable());
        }else if("alwaysPickable".equals(name)){
            return String.valueOf(isAlwaysPickable());
        }else if("horizonFactor".equals(name)){
            return String.valueOf(getHorizonFactor());
        }else if("CRS".equals(name)){
            return getCrs();
        }else if("synchronous".equals(name)){
            return String.valueOf(synchronous);
        }else
            throw new IllegalArgumentException("Unknown layer property: " + name);
    }
    
    /**
     * Set layer properties.
     */
    public void setProperties(ConfigNode properties) throws ConfigException2{
        applyConfig(properties);
    }
    
    /**
     * Set layer property.
     */
    public final void setProperty(String name, String value){
        
        try{
            SingleValueConfigNode properties = new SingleValueConfigNode(name, value);
            setProperties(properties);
        }catch(ConfigException2 ce){
            throw new IllegalArgumentException(ce.getMessage());
        }
    }
    
    /**
     * Set layer property.
     */
    public final void setProperty(String name, int value){
        setProperty(name, String.valueOf(value));
    }
    
    /**
     * Set layer property.
     */
    public final void setProperty(String name, double value){
        setProperty(name, String.valueOf(value));
    }    
    
    /**
     * Set layer property.
     */
    public final void setProperty(String name, boolean value){
        setProperty(name, String.valueOf(value));
    }
    
    protected Layer(){}
    
    /**
     * Sets the name of the layer
     * @param name The new Name of the Layer
     */
    public final void setName(String name){
        this.name = name;
    }
    
    /**
     * Gets the layer's name
     * @return The current name of the Layer
     */
    public final String getName(){
        return name;
    }   
       
    /**
     * Sets whether the layer will be drawn at all.
     * @param visible whether the layer is drawn
     */
    public final void setVisible(boolean visible){
        // Also resets intermediate visibility, so setIntermediateVisible must be called after this
        // to make the two differ.
        this.visible = visible;
        this.intermediateVisible = visible;
    }
    
    /**
     * Returns whether the layer will be drawn at all.
     * @return the current visibility of the layer
     */
    public final boolean isVisible(){
        return visible;
    }
    
    public final void setIntermediateVisible(boolean intermediateVisible){
        this.intermediateVisible = intermediateVisible;
    }
    
    public final boolean isIntermediateVisible(){
        return intermediateVisible;
    }
    
    
    /**
     * Set wether the layer is pickable.
     * @param pickable The layer will be included in picking, if this parameter is true.
     */
    public final void setPickable(boolean pickable){
        this.pickable = pickable;
    }
    
    /**
     * Returns whether the layer is pickable
     * @return true if the layer will be included in picking
     */
    public final boolean isPickable(){
        return pickable;
    }    
    
    /**
     * Set the minimum scale of visibility.
     * @param scale The minimum denominator of the display/geo scale, where the layer will be drawn.
     */
    public final void setMinScale(int scale){
        minScale = scale;
    }
    
    public final int getMinScale(){
        return minScale;
    }
    
    /**
     * Set the maximum scale of visibility.
     * @param scale The layer will not be drawn in a view with a denominator of the display/geo scale greater than or equal to that given in this parameter.
     */
    public final void setMaxScale(int scale){
        maxScale = scale;
    }
    
    public final int getMaxScale(){
        return maxScale;
    }
    
    /**
     * Geometry (re-) caching and drawing
     */
    public abstract void draw(Graphics g) throws Exception;
    
    protected final void setSynchronous(boolean v){
        synchronous = v;
    }
    
    protected final boolean isSynchronous(){
        return synchronous;
    }
    
    public double getHorizonFactor(){return horizonFactor;}
    public void setHorizonFactor(double h){horizonFactor = h;}
    
    /**
     * Activates the layer if the its visibility attributes suit the situation.
     */
    public void prepare(boolean saveResources, boolean intermediate, MapComponent mapComponent) throws Exception{
	// Unlike update(), this does not check for a null transformer and fails if none has been set.
	updateActive(saveResources, intermediate, getTransformer().getScale());
    }
    
    /**
     * Hook for subclasses to preload resources
     */
    protected void preloadResources(){
    }
    
    /**
     * Activates the layer if the its visibility attributes suit the situation.
     */
    public void update(boolean saveResources, boolean intermediate) throws Exception{
	// Without a transformer there is no scale, so active and pickEnabled keep their previous
	// values.
	if(getTransformer() == null)
	    return;
	updateActive(saveResources, intermediate, getTransformer().getScale());
    }
    
    private void updateActive(boolean saveResources, boolean intermediate, int scale){
	
        // Saving resources is treated like an intermediate update, so intermediateVisible decides
        // activity in both cases.
        intermediate = saveResources || intermediate;
        
        active = (!intermediate && visible) || (intermediate && intermediateVisible);
        // Picking is allowed if the layer is visible in either mode or alwaysPickable is set, even
        // when it is not active right now.
        pickEnabled = visible || intermediateVisible || isAlwaysPickable();
        
        // scale
        if(scale < minScale || scale >= maxScale)
            pickEnabled = active = false;
    }

    public final void setRepaintPending(boolean v){
        repaintPending = v;
    }
    
    /**
     * Returns wether the layer is active.
     */
    public final boolean isActive(){
        return active;
    }
    
    protected final boolean isPickEnabled(){
        return pickEnabled;
    }
    
    /**
     * The flag is ignored; the layer is always deactivated.
     */
    protected final void deactivate(boolean flag){
        active = false;
    }
    
    protected abstract boolean isBackground();
    
    /**
     * Picking; the picked features are collected into the given array
     */
    public abstract void pick(int x, int y, int dx, int dy, int radius, ObjectArray picked);
    
    /**
     * A layer is normally not pickable when it is not visible.
     * Setting this flag true, this layer will be pickable independently of visibility.
     */
    public final void setAlwaysPickable(boolean v){
	alwaysPickable = v;
    }
    
    public final boolean isAlwaysPickable(){
	return alwaysPickable;
    }
    
    /**
     * @return The Coordinate reference system id of the data
     */
    public final String getCrs(){
        return crs;
    }
    
    /**
     * Sets the Coordinate reference system id of the data
     */
    public final void setCrs(String crs){
        this.crs = crs;
    }
    
    public void close(){}
    
    protected String getLabel(){return null;}
    
    public final CoordinateTransformer getTransformer(){
        return transformer;
    }
    
    public final double[] getSourceFactors(){
        return sourceFactors_;
    }
    
}
