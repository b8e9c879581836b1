/*
 * Represents one script-created map layer: it parses a settings string into a symbol layer and its
 * LayerSettings, registers the symbol layer with the shared GeoMap, and creates a heatmap layer
 * beside it on first demand. layerType decides which of the two setVisible may show. The MapCanvas
 * controller is shared with WebMap, which reads settings and the heatmap when answering queries.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Enumeration;

public final class WebMapLayer 
{
	static final Logger logger = Logger.get ("prirotor.webmap.internal.hf");
	
	public final ArrangedSymbolLayer settings;
	public final LayerSettings renderer;
	public final MapCanvas controller;

	public HeatmapRenderer heatmapOptions;
	public int layerType;
	public static final int
		LAYER_TYPE_GEOOBJECTS = 0,
		LAYER_TYPE_HEATMAP = 1,
		LAYER_TYPE_HEATMAP_AND_GEOOBJECTS = 2;

	/**
	 * Reads eleven values in a fixed order from the settings string, then hands the same source to
	 * LayerSettings after the prefix, so whatever LayerSettings reads comes after these values and
	 * reordering any read shifts every later value.
	 */
	public WebMapLayer (final int layerId, final String settings, final MapCanvas controller)
	{
		this.controller = controller;
		
		ConfigSource src = new ConfigSource (settings);
		boolean hasObjectsLayer = src.readBoolean ();
		int showLabelsMinScale = src.readInt ();
		int showLabelsMaxScale = src.readInt ();
		int bufferX = src.readInt ();
		int bufferY = src.readInt ();
		boolean icon = src.readBoolean ();
		boolean debugTrace = src.readBoolean ();
		int showSymbolsMinScale = src.readInt ();
		int showSymbolsMaxScale = src.readInt ();
		int miniIconsMinScale = src.readInt ();
		String prefix = src.readString ();
		
		ImageObserver observer = new ImageObserver ()
			{
				// Each image update resizes the label grid to the reported image size plus 2, so a
				// 16x16 image gives an 18x18 grid; returning true keeps further updates coming.
				public boolean imageUpdate (final Image img, final int flags, final int x, final int y, 
						final int width, final int height)
				{
					ArrangedSymbolLayer labels = getSettings (WebMapLayer.this);
					labels.gridWidth = width + 2;
					labels.gridHeight = height + 2;
					return true;
				}
			};
		renderer = new LayerSettings (layerId, src, prefix, controller.context, observer);
		this.settings = new ArrangedSymbolLayer (bufferX, bufferY);
		this.settings.visible = hasObjectsLayer;
		this.settings.grid.drawConnectors = icon;
		this.settings.grid.debug = debugTrace;
		
		// A positive label scale bound makes the layer visible even when the settings turned the
		// objects layer off.
		if (showLabelsMinScale > 0)
		{
			this.settings.visible = true;
			this.settings.arrangeMinScale = showLabelsMinScale;
		}
		else
			this.settings.arrangeMinScale = 0;
		if (showLabelsMaxScale > 0)
		{
			this.settings.visible = true;
			this.settings.arrangeMaxScale = showLabelsMaxScale;
		}
		else
			this.settings.arrangeMaxScale = Integer.MAX_VALUE;
		
		// Non-positive bounds mean unlimited: 0 for a minimum, Integer.MAX_VALUE for a maximum.
		if (showSymbolsMinScale > 0)
			this.settings.labelMinScale = showSymbolsMinScale;
		else
			this.settings.labelMinScale = 0;
		if (showSymbolsMaxScale > 0)
			this.settings.labelMaxScale = showSymbolsMaxScale;
		else
			this.settings.labelMaxScale = Integer.MAX_VALUE;
		
		// Unlike the other minimums, a non-positive value here becomes Integer.MAX_VALUE rather
		// than 0.
		if (miniIconsMinScale > 0)
			this.settings.miniSymbolMinScale = miniIconsMinScale;
		else
			this.settings.miniSymbolMinScale = Integer.MAX_VALUE;
		
		this.settings.name = "PriroTorWebMapLayer" + layerId;
		controller.transformer.addLayer (this.settings);
		controller.host.addListener (new LayerRenderer ()
		{
			public void reset ()
			{	
				getController (WebMapLayer.this).host.removeAll ();
			}
			public void paintBack (Graphics g, int affected) {;}
			public void paintFront (Graphics g, int affected) {;}
			public void onError (Throwable e) {;}
		});
	}
	
	public boolean hasGeoObjects ()
	{
		return layerType == LAYER_TYPE_GEOOBJECTS
			|| layerType == LAYER_TYPE_HEATMAP_AND_GEOOBJECTS;
	}

	public boolean hasHeatmap ()
	{
		return layerType == LAYER_TYPE_HEATMAP
			|| layerType == LAYER_TYPE_HEATMAP_AND_GEOOBJECTS;
	}

	/**
	 * The symbol layer is shown only for types with geo objects. The heatmap is touched when the
	 * type has one, which creates it through getHeatmap, or when one already exists, so it gets
	 * hidden after a type change.
	 */
	public final void setVisible (boolean visible)
	{
		settings.setVisible (visible && hasGeoObjects ());
		boolean heatmapVisible = hasHeatmap ();
		if (heatmapVisible || heatmapOptions != null)
			getHeatmap ().setVisible (visible && heatmapVisible);
		controller.host.repaint ();
	}

	/**
	 * Linear search returning the first symbol whose id equals name; a null name throws.
	 */
	public final MapFeature findObjectByName (final String name)
	{
		for (Enumeration symbols = WebMapUtils.enumerate (settings); symbols.hasMoreElements ();)
		{
			MapFeature obj = (MapFeature) symbols.nextElement ();
			if (name.equals (obj.getSymbolId ()))
				return obj;
		}
		return null;
	}

	/**
	 * Bounds start at opposite extremes so expandBounds can only narrow them; bounds (0,0) to
	 * (10,4) center the animation on (5,2) at the current scale. If expandBounds adds nothing, the
	 * center becomes (0,0).
	 */
	public void zoomToObject (final MapFeature obj)
	{
		double min[] = {Double.MAX_VALUE, Double.MAX_VALUE};
		double max[] = {-Double.MAX_VALUE, -Double.MAX_VALUE};
		obj.expandBounds (min, max);
		double centerX = (min[0] + max[0]) / 2;
		double centerY = (min[1] + max[1]) / 2;
		int scale = controller.transformer.transformer.getScale ();
		controller.host.core.getAnimator ().animateTo (
				centerX, centerY, scale);
	}

	/**
	 * When the symbol layer is not found, index ends equal to the layer count, so the heatmap is
	 * appended at the end. A new heatmap starts hidden and marks the map dirty.
	 */
	public HeatmapRenderer getHeatmap ()
	{
		if (heatmapOptions == null)
		{
			heatmapOptions = new HeatmapRenderer (settings);
			GeoMap transformer = this.controller.transformer;
			ArrangedSymbolLayer layer = this.settings;
			int count = controller.transformer.getLayerCount ();
			int index;
			for (index = 0; index < count; index++)
			{
				if (controller.transformer.getLayer (index) == layer)
					break;
			}
			// insert the heatmap directly below the symbol layer
			transformer.dirty = true;
			transformer.layers.insert (index, heatmapOptions);
			heatmapOptions.setVisible (false);
		}
		return heatmapOptions;
	}
	
	/**
	 * Keeps the heatmap in place and only recomputes its maximum intensity and invalidates it.
	 */
	public void disposeHeatmap ()
	{
		if (heatmapOptions != null)
		{
			heatmapOptions.updateMaxIntensity ();
			heatmapOptions.invalidate ();
		}
	}

	/**
	 * getRGB packs ARGB, and toHexString drops leading zeros, so a fully transparent color loses
	 * digits; padding restores eight, turning "ff0000" into "00ff0000".
	 */
	static String colorToHex (final Color c)
	{
		String hex = Integer.toHexString (c.getRGB ());
		
		if (hex.length () < 8)
			hex = "00000000".substring (0, 8 - hex.length ()) + hex;
		return hex;
	}

	/**
	 * Static accessors let the anonymous observer and renderer reach this layer's fields.
	 */
	static ArrangedSymbolLayer getSettings (WebMapLayer webMapLayer)
	{
		return webMapLayer.settings;
	}

	static MapCanvas getController (WebMapLayer webMapLayer)
	{
		return webMapLayer.controller;
	}
}
