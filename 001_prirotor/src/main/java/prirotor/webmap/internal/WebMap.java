/*
 * Builds an applet-hosted map from an XML configuration fetched from the server, and exposes query
 * and control methods that return script-literal strings or status codes to the page. The
 * constructor wires the pieces in order: page notification, configuration and style overrides,
 * image loading, the GeoMap and its MapView host with pan, mouse and banner tools, size and
 * interaction listeners, and finally the MapCanvas controller that every accessor reads through.
 * Most accessors catch any exception, pass it to reportError and return a fallback such as 0, 1 or
 * "". Layers get ids from a per-instance counter and are stored in the controller's index table,
 * where getLayer finds them.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import prirotor.misc.CoordinateTransformer;

public final class WebMap
{
	/**
	 * Used only by notifyMapSize to log the new host dimensions.
	 */
	private static final Logger logger = Logger.get ("prirotor.webmap.internal.hb");
	
	/**
	 * Receives every exception caught by the accessors via reportError, together with the
	 * controller's bridge.
	 */
	public ExceptionHandler errorReporter = new ExceptionHandler ();
	
	public final MapCanvas controller;
	/**
	 * Wraps a StateHolder for this map with the configured interaction delay and is fed by the
	 * InteractionEndedNotifier registered on the host.
	 */
	public final DelayedNotifier view;
	/**
	 * Fired on host bounds changes and forwards to notifyMapSize, so the page learns each new
	 * size.
	 */
	private final Notifier sizeListener;
	/**
	 * Starts at 0 and grows by one per addLayer call, so ids are never reused within one WebMap.
	 */
	private int nextLayerId = 0;
	
	public WebMapContext bridge;
	
	public WebMap (final Applet applet, 
			final WebMapParameters params, 
			final AppletScriptBridge scriptBridge) 
		throws IOException, WebMapException, ConfigException
	{
		// Sent before any configuration is fetched, so the page hears from the applet even when a
		// later step throws out of the constructor.
		scriptBridge.callMapMethod ("_appletLoaded", "");
		
		final ResourceUrl configUrl = params.resolveUrl (
				"GetWebMapConfig?name=" + params.mapName);
		XmlConfig geoMapConfig = new XmlConfig (configUrl.toString (), "GeoMap");
		// The style string only adds variables to the loaded configuration; see parseSettings for
		// its pipe-separated format.
		if (params.style != null)
			parseSettings (geoMapConfig, params.style);
		
		ImageCache.setLoader (new WebMapImageLoader (params, applet));
		MapUrlProvider urlProvider = new MapUrlProvider (
				params, applet.getDocumentBase ());
		DatasetOpener datasetOpener = new DatasetOpener ();
		GeoMap geomap = new GeoMap (
				geoMapConfig, urlProvider, datasetOpener, ServiceHandle.create ("WebMap"));
		
		// An initial view area overrides both the center and the scale taken from the
		// configuration.
		if (params.initialViewArea != null)
		{
			geomap.setGeoCenter (
					params.initialViewArea.geoCenterX, 
					params.initialViewArea.geoCenterY);
			geomap.setScaleFromPixels (params.initialViewArea.scalePixels);
		}
		
		view = new DelayedNotifier (new StateHolder (this), params.interactionDelay);
		sizeListener = new Notifier ()
		{ public void signal () { notifyMapSize (WebMap.this); }};
			
		MapView host = new MapView (geomap);
		MapComponent core = host.core;
		// The core component starts frozen, disabled and with no buffer images before the tools
		// are attached.
		core.frozen = true;
		core.bufferImage = null;
		core.backImage = null;
		core.enabled = false;
		
		PanTool panTool = new PanTool (host);
		MapMouseController mouseController;
		(mouseController = new MapMouseController (host)).setEnabled (true, true);
		new BannerTool (host, geoMapConfig.getValue ("copyright", ""), 
				10, 2);
		if (params.debugOptions.drawTimeEnabled)
			new FpsTool (host);
		applet.setLayout (new BorderLayout ());
		applet.add (host, BorderLayout.CENTER);
		host.setCursor (new Cursor (Cursor.MOVE_CURSOR));
		host.addComponentListener (new DisplayBoundsChangedNotifier (sizeListener));
		host.addListener (new InteractionEndedNotifier (host, view));
		
		bridge = new WebMapContext (applet, params, host, scriptBridge);
		controller = new MapCanvas (host, bridge, scriptBridge, panTool, 
				mouseController);
		new MapMouseHandler (controller);

		// The applet reference is given to the core only after the controller and its mouse
		// handler exist.
		host.core.applet = applet;
		
		// Lays out the applet now that the host has been added in the center of its BorderLayout.
		applet.validate ();
	}
	
	/**
	 * Reads the settings as alternating name and value pieces separated by '|', uppercasing names;
	 * the bracket keeps '|' literal instead of meaning regex alternation. A trailing name without
	 * a value is skipped because the loop pairs index i-1 with i: "color|red|size" stores only
	 * COLOR=red, and since split drops trailing empty strings, "a|" stores nothing. A repeated
	 * name overwrites the earlier value.
	 */
	private static void parseSettings (final XmlConfig config, final String settings)
	{
		if (settings == null)
			return;
		String[] settingsArray = settings.split ("[|]");
		for (int i = 1; i < settingsArray.length; i += 2)
		{
			String name = settingsArray[i-1].toUpperCase ();
			String value = settingsArray[i];
			if (config.variables == null)
				config.variables = new Hashtable ();
			config.variables.put (name, value);
		}
	}
	
	public final double getCenterX ()
	{
		try 
		{ 
			return controller.transformer.geoCenter[0]; 
		} 
		catch (Exception e) 
		{ 
			reportError (e);
			return 0; 
		} 
	}
	
	public final double getCenterY () 
	{
		try { return controller.transformer.geoCenter[1]; } catch (Exception e) { reportError (e); return 0; } 
	}
	
	/**
	 * Falls back to 1 rather than 0 when the scale cannot be read.
	 */
	public final int getScale () 
	{ 
		try 
		{
			return controller.transformer.transformer.getScale (); 
		} 
		catch (Exception e) 
		{ 
			reportError (e); 
			return 1;
		}
	}
	
	/**
	 * Returns the visible rectangle as [[minX,minY],[maxX,maxY]] around the center; a center
	 * (10,20) with width 4 and height 2 gives [[8.0,19.0],[12.0,21.0]].
	 */
	public final String getExtent ()
	{
		try
		{
			double centerX = controller.transformer.geoCenter[0];
			double centerY = controller.transformer.geoCenter[1];
			double width = controller.transformer.geoWidth;
			double height = controller.transformer.geoHeight;
			return "[" +
					"[" + (centerX - width / 2) + "," + (centerY - height / 2) + "]," +
					"[" + (centerX + width / 2) + "," + (centerY + height / 2) + "]" +
					"]";
		}
		catch (Exception e)
		{
			reportError (e);
			return "";
		}
	}
	
	/**
	 * Returns 101 for a non-positive scale without touching the map; otherwise returns 0, also
	 * after a caught exception has been reported.
	 */
	public final int setView (final double geoCenterX, final double geoCenterY, 
			int pixelScale)
	{
		if (pixelScale <= 0)
			return 101;
		try
		{
			controller.transformer.setGeoCenter (geoCenterX, geoCenterY);
			controller.transformer.setScaleFromPixels (pixelScale);
			controller.host.repaint ();
			return 0;
		}
		catch (Exception e)
		{
			reportError (e);
			return 0;
		}
	}
	
	/**
	 * The counter advances before the layer is built, so a layer whose constructor throws still
	 * uses up its id. layerCount is raised to the new id whenever it was lower, so it follows the
	 * highest id handed out rather than counting layers.
	 */
	public final int addLayer (final String settings)
	{
		try
		{
			int id = nextLayerId ++;
			WebMapLayer layer = new WebMapLayer (id, settings, controller);
			Integer key = new Integer (id);
			controller.layersByIndex.put (key, layer);
			if (controller.layerCount < key.intValue ())
				controller.layerCount = key;
			controller.host.repaint ();
			return id;
		}
		catch (Exception e) 
		{ 
			reportError (e);
			return 0; 
		}
	}
	
	public WebMapLayer getLayer (final int layerId)
	{
		WebMapLayer result = controller.getLayer (layerId);
		// The assertion runs only with assertions enabled; otherwise a missing id returns null and
		// the caller's own catch handles the resulting exception.
		assert result != null;
		return result;
	}
	
	/**
	 * Builds a JSON-style array of double-quoted symbol ids, "[]" when none match. With
	 * inExtentOnly, only symbols lying within the current visible rectangle are listed, that
	 * rectangle being computed as in getExtent.
	 */
	public final String getObjectNames (final int layerId, final boolean inExtentOnly)
	{
		try
		{
			WebMapLayer layer = getLayer (layerId);
			StringBuffer buf = new StringBuffer ("[");
			boolean first = true;
			if (inExtentOnly)
			{
				double centerX = layer.controller.transformer.geoCenter[0]; 
				double centerY = layer.controller.transformer.geoCenter[1]; 
				double extentX = layer.controller.transformer.geoWidth; 
				double extentY = layer.controller.transformer.geoHeight; 
				double area[][] = new double[][] 
				{{centerX - extentX / 2, centerY - extentY / 2},
					{centerX + extentX / 2, centerY + extentY / 2}};
				
				for (Enumeration symbols = WebMapUtils.enumerate (layer.settings); symbols.hasMoreElements ();)
				{
					MapFeature obj = (MapFeature) symbols.nextElement ();
					if (obj.isWithin (area[0][0], area[0][1], area[1][0], area[1][1]))
					{
						if (first)
							first = false;
						else
							buf.append (',');
						buf.append ('"');
						buf.append (obj.getSymbolId ());
						buf.append ('"');
					}
				}
			}
			else
			{
				for (Enumeration symbols = WebMapUtils.enumerate (layer.settings); symbols.hasMoreElements ();)
				{
					MapFeature obj = (MapFeature) symbols.nextElement ();
					if (first)
						first = false;
					else
						buf.append (',');
					buf.append ('"');
					buf.append (obj.getSymbolId ());
					buf.append ('"');
				}
			}
			buf.append (']');
			return buf.toString ();
		}
		catch (Exception e)
		{
			reportError (e);
			return "";
		}
	}
	
	/**
	 * Distinguishes a missing object, the literal "null", from a failure, an empty string.
	 */
	public final String getObjectValue (final int layerId, final String objectName)
	{
		try
		{
			WebMapLayer layer = getLayer (layerId);
			MapFeature obj;
			if ((obj = layer.findObjectByName (objectName)) != null)
				return obj.toScript ();
			else
				return "null";
		}
		catch (Exception e)
		{
			reportError (e);
			return "";
		}
	}
	
		/**
		 * Lists scales from the minimum, doubling each step and stopping before the maximum; unset
		 * bounds become 1000 and 10000000. With those defaults the list runs 1000, 2000 up to
		 * 8192000, since the next value, 16384000, is not below the maximum. A minimum at or above
		 * the maximum gives "[]".
		 */
		public final String getZoomLevels ()
		{
			try
			{
				StringBuffer buf = new StringBuffer ("[");
				int minScale = controller.transformer.minScale;
				if (minScale <= 1)
					minScale = 1000;
				int maxScale = controller.transformer.maxScale;
				if (maxScale == Integer.MAX_VALUE)
					maxScale = 10000000;
				int scale = minScale;
				while (scale < maxScale)
				{
					if (scale > minScale)
						buf.append (',');
					buf.append (scale);
					scale <<= 1;
				}
				buf.append (']');
				return buf.toString ();
			}
			catch (Exception e)
			{
				reportError (e);
				return "";
			}
		}
		
	/**
	 * Produces an object literal such as {x:120,y:45} holding integer pixel coordinates from the
	 * inner coordinate transformer.
	 */
	public final String geoToDisplay (final double x, final double y) 
	{
		try
		{
			StringBuffer buf = new StringBuffer ("{x:");
			int[] point = new int[2];
			controller.transformer.transformer.geo2display (new double[] {x, y}, point);
			buf.append (point[0]);
			buf.append (",y:").append (point[1]).append ("}");
			return buf.toString ();
		}
		catch (Exception e)
		{
			reportError (e);
			return "";
		}
	}
	
	/**
	 * The reverse of geoToDisplay, but the result holds double geographic coordinates and goes
	 * through the controller's own display2geo.
	 */
	public final String displayToGeo (final int x, final int y)
	{
		try
		{
			StringBuffer buf = new StringBuffer ("{x:");
			double[] point = new double[2];
			controller.transformer.display2geo (new int[] {x, y}, point);
			buf.append (point[0]);
			buf.append (",y:").append (point[1]).append ("}");
			return buf.toString ();
		}
		catch (Exception e)
		{
			reportError (e);
			return "";
		}
	}

	/**
	 * Hit-testing is done in pixels: the geo point is projected, then a box reaching 5 pixels each
	 * way is tested, so display point (100,50) gives the box (95,45)-(105,55). Matching ids are
	 * single-quoted, unlike the double quotes of getObjectNames.
	 */
	public final String getObjectsNear (final int layerId, final double geoX, 
			final double geoY) 
	{
		try
		{
			WebMapLayer layer = getLayer (layerId);
			double[] point = new double[] {geoX, geoY};
			int[] displayPoint = new int[2];
			CoordinateTransformer transformer = layer.controller.transformer.getTransformer ();
			transformer.geo2display (point, displayPoint);
			int border = 5;
			int[] topLeft = new int[] {displayPoint[0] - border, displayPoint[1] - border};
			int[] bottomRight = new int[] {displayPoint[0] + border, displayPoint[1] + border};
			MapShape[] shapes = layer.settings.getSymbols ();
			StringBuffer buf = new StringBuffer ("[");
			boolean first = true;
			for (int i = 0; i < shapes.length; i++)
			{
				MapFeature obj = (MapFeature) shapes[i];
				if (obj.intersects (topLeft, bottomRight, transformer))
				{
					if (first)
						first = false;
					else
						buf.append (',');
					buf.append ('\'');
					buf.append (obj.getSymbolId ());
					buf.append ('\'');
				}
			}
			buf.append (']');
			return buf.toString ();
		}
		catch (Exception e)
		{
			reportError (e);
			return "";
		}
	}
	
	public final int getRotation ()
	{
		try
		{
			return controller.transformer.rotation;
		}
		catch (Exception e)
		{
			reportError (e);
			return 0;
		}
	}
	
	/**
	 * Returns the transformer's tilt field.
	 */
	public final double getResolution ()
	{
		try
		{
			return controller.transformer.tilt;
		}
		catch (Exception e)
		{
			reportError (e);
			return 0;
		}
	}
	
	/**
	 * An unknown layer type fails the assertion when assertions are enabled, and otherwise yields
	 * an empty quoted name.
	 */
	public final String getLayerType (final int layerId)
	{
		try
		{
			WebMapLayer layer = getLayer (layerId);
			String name;
			if (layer.layerType == WebMapLayer.LAYER_TYPE_GEOOBJECTS)
				name = "GeoObjects";
			else if (layer.layerType == WebMapLayer.LAYER_TYPE_HEATMAP)
				name = "Heatmap";
			else if (layer.layerType == WebMapLayer.LAYER_TYPE_HEATMAP_AND_GEOOBJECTS)
				name = "HeatmapAndGeoObjects";
			else
			{
				assert false;
				name = "";
			}
			return "\"" + name + "\"";
		}
		catch (Exception e)
		{
			reportError (e);
			return "";
		}
	}
	
	/**
	 * Calling getHeatmap creates and inserts a hidden heatmap layer if the layer has none yet, so
	 * this query can change the map's layer list. Colors come out as "#" plus eight ARGB hex
	 * digits, and null color or fraction arrays come out as "[]".
	 */
	public final String getHeatmapOptions (final int layerId) 
	{
		try
		{
			WebMapLayer layer = getLayer (layerId);
			HeatmapRenderer options = layer.getHeatmap ();
			int radius = options.radius;
			String radiusUnits;
			// radius mode 0 is in pixels, 1 in meters
			if (options.radiusMode == 0)
				radiusUnits = "pixels";
			else if (options.radiusMode == 1)
				radiusUnits = "meters";
			else
			{
				assert false;
				radiusUnits = "";
			}
			Color[] colors = options.gradientColors;
			float[] colorDistribution = options.gradientFractions;
			float alpha = options.opacity;
			boolean autoScale = options.smooth;
			boolean normalizeWeights = options.normalized;
			float commonWeight = options.intensityScale;
			StringBuffer colorsTxt = new StringBuffer ("[");
			if (colors != null)
				for (int i = 0; i < colors.length; i ++)
				{
					colorsTxt.append ("\"#");
					colorsTxt.append (WebMapLayer.colorToHex (colors[i]));
					colorsTxt.append ('"');
					if (i < colors.length - 1)
						colorsTxt.append (',');
				}
			colorsTxt.append (']');
			StringBuffer colorDistributionTxt = new StringBuffer ("[");
			if (colorDistribution != null)
				for (int i = 0; i < colorDistribution.length; i ++)
				{
					colorDistributionTxt.append (colorDistribution[i]);
					if (i < colorDistribution.length - 1)
						colorDistributionTxt.append (',');
				}
			colorDistributionTxt.append (']');			
			return "{radius : " + radius 
					+ ", radiusUnit : \"" + radiusUnits
					+ "\", colors : " + colorsTxt.toString () 
					+ ", colorDistribution : " + colorDistributionTxt.toString () 
					+ ", alpha : " + alpha 
					+ ", autoScale : " + autoScale 
					+ ", commonWeight : " + commonWeight 
					+ ", normalizeWeights : " + normalizeWeights + "}";
		}
		catch (Exception e)
		{
			reportError (e);
			return "";
		}
	}
	
	/**
	 * Reads the bridge from controller, so it depends on the constructor having completed.
	 */
	public final void reportError (Exception e)
	{
		errorReporter.handle (e, controller.bridge);
	}

	/**
	 * Tells the page "_interactionEnded" and returns false only when no redraw is pending and the
	 * host is ready; otherwise it returns true without notifying.
	 */
	public static boolean checkInteraction (WebMap webMap)
	{
		if (! webMap.controller.host.isRedrawRequested () && webMap.controller.host.isReady ())
		{
			webMap.controller.bridge.callMapMethod ("_interactionEnded", "");
			return false;
		}
		return true;
	}
	
	/**
	 * Sends the host size as "width,height", for example "640,480".
	 */
	static void notifyMapSize (WebMap webMap)
	{
  	int width = webMap.controller.host.getWidth ();
  	int height = webMap.controller.host.getHeight ();
		logger.debug ("Map size set to " + width + "x" + height);
		webMap.controller.bridge.callMapMethod ("_mapSizeSet", 
				width + "," + height);
	}
}
