/*
 * Wraps one map layer. The constructor parses a tokenized option string into an
 * ArrangedSymbolLayer style and a LayerSettings source, adds the style to the registry's GeoMap
 * and hooks a LayerEventAdapter onto the canvas. layerType then decides whether the layer shows
 * its geo objects, a lazily created HeatmapLayer, or both, and setVisible applies that choice.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.util.Enumeration;

public final class MapLayer {

	public final ArrangedSymbolLayer style;
	public final LayerSettings source;
	public final MapView3 registry;
	/**
	 * The constructor does not set this, so it starts at 0 (TYPE_STATIC) until a caller changes
	 * it.
	 */
	public int layerType;

	public static final int TYPE_HEATMAP = 1;
	public static final int TYPE_STATIC = 0;
	public static final int TYPE_HEATMAP_AND_STATIC = 2;
	public HeatmapLayer heatmapStyle;
	
	private static final Logger log = Logger.get("prirotor.webmap.internal.ia");

	//Create static layer
	public MapLayer(int id, String styleOptions, MapView3 registry) {
		this.registry = registry;
		// Tokens are read in a fixed order: a boolean, four ints, two booleans, three ints and the
		// data URL string. The tokenizer, with its remaining tokens, then goes to LayerSettings,
		// so reordering any read shifts every later value.
		CommandTokenizer t = new CommandTokenizer (styleOptions);
		final boolean geoObjectsVisible = t.nextBoolean();
		final int placementEnabled = t.nextInt();
		final int placementDisabled = t.nextInt();
		final int leadWidth = t.nextInt();
		final int leadHeight = t.nextInt();
		final boolean leadsVisible = t.nextBoolean();
		final boolean drawLeader = t.nextBoolean();
		final int labelZoomMin = t.nextInt();
		final int labelZoomMax = t.nextInt();
		final int placementZoomMin = t.nextInt();
		final String dataUrl = t.nextString();
		
		this.source = new LayerSettings(id, t, dataUrl, registry.eventHandler, new LayerImageObserver(this));

        //Setup style.
		{
	        this.style = new ArrangedSymbolLayer (leadWidth, leadHeight);
	        this.style.enabled2 = geoObjectsVisible;
	        this.style.grid.drawLeaders = leadsVisible;
	        this.style.grid.placementFlag = drawLeader;
	    	// A zero or negative scale option means no bound, so minimums fall back to 0 and
	    	// maximums to Integer.MAX_VALUE. A positive placement bound also forces enabled2 on,
	    	// even when geoObjectsVisible was false.
	    	if (placementEnabled > 0) {
	    		style.enabled2 = true;
	        	style.arrangeMinScale = placementEnabled;
	        } else {
	        	style.arrangeMinScale = 0;
	        }
	    	if (placementDisabled > 0) {
	    		style.enabled2 = true;
	    		style.arrangeMaxScale = placementDisabled; 
	    	} else {
	    		style.arrangeMaxScale = Integer.MAX_VALUE; 
	    	}
	    	if (labelZoomMin > 0){
	    		style.labelMinScale = labelZoomMin; 
	    	} else {
	    		style.labelMinScale = 0; 
	    	}
	    	if (labelZoomMax > 0) {
	    		style.labelMaxScale = labelZoomMax; 
	    	} else {
	    		style.labelMaxScale = Integer.MAX_VALUE; 
	    	}
	    	if (placementZoomMin > 0) {
	    		style.miniSymbolMinScale = placementZoomMin; 
	    	} else {
	    		// Unlike the other minimums, a non-positive value here becomes Integer.MAX_VALUE
	    		// rather than 0.
	    		style.miniSymbolMinScale = Integer.MAX_VALUE;
	    	}
            style.layerName = "PriroTorWebMapLayer" + id;
		}
		
        //Add layer to the map.
		this.registry.transformer.addLayer(style);
		
        registry.canvas.addListener(new LayerEventAdapter(this));
	}

	
	/**
	 * TYPE_HEATMAP_AND_STATIC answers true both here and in hasHeatmap.
	 */
	public boolean hasGeoObjects(){
		return this.layerType == TYPE_STATIC || this.layerType == TYPE_HEATMAP_AND_STATIC;
	}

	public boolean hasHeatmap(){
		return this.layerType == TYPE_HEATMAP || this.layerType == TYPE_HEATMAP_AND_STATIC;
	}

	public final void setVisible (boolean visible) {
		// Geo objects show only when requested and the type includes them. The heatmap is created
		// for heatmap types, or updated if one already exists, so that it is hidden after the type
		// stops including it.
		this.style.setVisible(visible && this.hasGeoObjects());
		if(hasHeatmap() || heatmapStyle != null){
			getOrCreateHeatmap().setVisible(visible && hasHeatmap());
		}
		this.registry.canvas.repaint();
	}

	public final MapItem findGeoObject(String objectId){
		// Scans in enumeration order and returns the first item whose id equals objectId, or null
		// when none does; objectId must be non-null.
		for (Enumeration e = WebMapUtils.enumerate(style); e.hasMoreElements(); ){
			MapItem mapItem = (MapItem)e.nextElement();
			if(objectId.equals(mapItem.getId())){
				return mapItem;
			}
		}
		return null;
	}

	public void zoomToObject(MapItem item){
		double[] from = new double[2];
		double[] to = new double[2];
		item.getGeoBounds(from, to);
		// Centers the view on the midpoint of the item's geo bounds at the current scale; bounds
		// (0,0) to (10,4) move the view to (5,2).
		double x = (from[0] + to[0])/2;
		double y = (from[1] + to[1])/2;
		int scale = this.registry.transformer.transformer.getScale();
		MapPanel controller = this.registry.canvas.engine;
		controller.getNavigator().moveTo(x, y, scale);
	}
	
	public HeatmapLayer getOrCreateHeatmap() {
		if(heatmapStyle == null){
			heatmapStyle = new HeatmapLayer(style);
			GeoMap grid = this.registry.transformer;
			// Place the heatmap at the position of this layer's style.
			int idx = grid.getLayerCount();
			for(int i = 0, s = grid.getLayerCount(); i < s; i++){
				if(grid.getLayer(i) == style){
					idx = i;
					break;
				}
			}
			grid.insertLayer(idx, true, heatmapStyle);
			// New heatmaps start hidden, and setVisible turns them on.
			heatmapStyle.setVisible(false);
		}
		return heatmapStyle;
	}
	
	public void disposeHeatmap() {
		if (heatmapStyle != null) {
			// Keeps the heatmap in the map; it only recomputes its maximum intensity and
			// invalidates it.
			heatmapStyle.computeMaxIntensity();
			heatmapStyle.invalidate();
		}
	}

	static String toHexColor(Color color) {
		// getRGB puts alpha in the top byte, and toHexString drops leading zeros, so short results
		// are left-padded to 8 digits: fully transparent blue, 0x000000ff, gives "ff", padded to
		// "000000ff".
		String hex = Integer.toHexString(color.getRGB());
		if (hex.length() < 8) {
			hex = new StringBuffer("00000000".substring(0, 8-hex.length())).append(hex).toString();
		}
		return hex;
	}
	
	/**
	 * Package accessors through which LayerImageObserver and LayerEventAdapter reach a layer's
	 * style and registry.
	 */
	static ArrangedSymbolLayer getStyle(MapLayer layer) {
		return layer.style;
	}
	
	static MapView3 getRegistry(MapLayer layer) {
		return layer.registry;
	}
	
}
