/*
 * The constructor builds the map in a fixed order. It first tells JavaScript "_appletLoaded", then
 * loads the GeoMap XML config from the server, merges the style options and installs the image
 * loader. After that it creates the GeoMap, canvas, tools and listeners, and finally the MapView3
 * registry that the query methods read. Query methods wrap their work in try/catch, send failures
 * to reportError and return a fallback value instead of throwing. Layers get ids from a counter
 * and are stored in the registry. Size changes come back through ControllerSizeListener, and the
 * canvas's end-of-interaction events go to the DelayedNotifier.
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

/**
 * 
 * Sets up the web map inside the applet and answers the map queries made through the JavaScript bridge.
 * 
 */
public final class WebMapController {

	
	/**
	 * Assigned last in the constructor, because it is built from the canvas, event handler and
	 * tools created before it.
	 */
	public final MapView3 registry;
	public final DelayedNotifier taskQueue;
	
	private final Notifiable sizeListener;
	/**
	 * Layer id counter. Ids start at 0 and are never reused, because addLayer increments this
	 * before construction can fail.
	 */
	private int nextId = 0;
	public MapView2 eventHandler;
	private static final Logger log = Logger.get("prirotor.webmap.internal.hw");
	
	public ExceptionReporter errorReporter = new ExceptionReporter();
	
	public WebMapController(Applet applet, WebMapParameters config,
			JavaScriptBridge bridge) throws IOException, MapException2,
			ConfigException {
		
		// Sent first, before any config is loaded, so the page learns that the applet exists even
		// if setup then throws.
		bridge.invokeMapMethod ("_appletLoaded", "");

		// Fetches the config through the server's GetWebMapConfig request for this map name and
		// reads it as an XmlConfigNode.
		Url configUrl = config.resolve ("GetWebMapConfig?name=" + config.mapName);
		XmlConfigNode root = new XmlConfigNode (configUrl.toString(), "GeoMap");
		
		// Options must go into the root's variables before the GeoMap is built from that root.
		if (config.style != null)
			applyOptions (root, config.style);
		
		WebMapImageLoader imageLoader = new WebMapImageLoader (config, applet);
		ImageCache.setLoader(imageLoader);
        
		UrlKeyGenerator keyGenerator = new UrlKeyGenerator(config, applet.getDocumentBase());
		DatasetOpener dsCache = new DatasetOpener();
        RunServiceHandle runService = RunServiceHandle.create ("WebMap");
		GeoMap map = new GeoMap (root, keyGenerator, dsCache, runService);

		//Set initial view area if specified.
		if (config.initialViewArea != null) {
			InitialView v = config.initialViewArea;
			map.setGeoCenter(v.centerX, v.centerY);
			map.setGeoHeight(v.height);
		}

		this.taskQueue = new DelayedNotifier (new Condition(this), config.interactionDelay);

		this.sizeListener = new ControllerSizeListener(this);

		MapView canvas = new MapView (map);
		MapPanel engine = canvas.engine;
		engine.resizeOnMove = true;
		engine.cachedImage = null;
		engine.cachedGraphics = null;
		engine.autoRepaint = false;
		
		PanTool panTool = new PanTool (canvas);
		ZoomTool zoomTool = new ZoomTool (canvas);
		zoomTool.setZoomEnabled(true, true);
		new BannerTool (canvas, root.getValue ("copyright", ""), 10, 2);
		applet.setLayout(new BorderLayout());
		applet.add(canvas, BorderLayout.CENTER);
		canvas.setCursor (new Cursor (Cursor.MOVE_CURSOR));
		
        //Monitor display changes.
        canvas.addComponentListener (new DisplayBoundsChangedNotifier (sizeListener));
        
        //Report "_interactionEnded" through the delayed task queue.
        canvas.addListener (new InteractionEndedNotifier (canvas, taskQueue));

		//Init event handler.
		this.eventHandler = new MapView2(applet, config, canvas, bridge);

		//Build webmap context registry.
		this.registry = new MapView3(canvas, this.eventHandler, bridge, panTool, zoomTool);
		
		new MapMouseListener (this.registry);
		
		engine.applet = applet;
		
		// Lays out the applet after the canvas was added so the canvas receives its size.
		applet.validate();
	}
	
	/**
	 * Style options are pipe-separated key|value pairs. Keys are upper-cased, a trailing key
	 * without a value is ignored and the variables table is created on first use. For example,
	 * "color|red|size" stores only COLOR=red.
	 */
	private static void applyOptions(XmlConfigNode root, String style) {
		if (style == null)
			return;
		String[] parts = style.split("[|]");
		for (int i=1; i<parts.length; i+=2) {
			String key = parts[i-1].toUpperCase();
			String value = parts[i];
			if (root.variables == null)
				root.variables = new Hashtable();
			root.variables.put(key, value);
		}		
	}

	public final double getCenterX() {
		try {
			return registry.transformer.geoCenter[0];
		} catch (Exception e) {
			reportError (e);
			return 0;
		}
	}

	public final double getCenterY() {
		try {
			return registry.transformer.geoCenter[1];
		} catch (Exception e) {
			reportError (e);
			return 0;
		}
	}

	public final int getScale() {
		try {
			return registry.transformer.transformer.getScale();
		} catch (Exception e) {
			reportError (e);
			return 1;
		}
	}
	
	/**
	 * Builds [[minX,minY],[maxX,maxY]] from the view center and geo size: center (10,20) with
	 * width 4 and height 2 gives "[[8.0,19.0],[12.0,21.0]]".
	 */
	public final String getBoundsJson() {
		try {
			double x0 = registry.transformer.geoCenter[0];
			double y0 = registry.transformer.geoCenter[1];
			double w = registry.transformer.geoWidth;
			double h = registry.transformer.geoHeight;
			return "[["+(x0-w/2)+','+(y0-h/2)+"],["+(x0+w/2)+','+(y0+h/2)+"]]";
		} catch (Exception e) {
			reportError (e);
			return "";
		}
	}

	/**
	 * A non-positive scale returns 101 and leaves the view unchanged. Otherwise the center is set,
	 * zoomBy applies the scale and the canvas repaints. The method returns 0 even when an
	 * exception was reported.
	 */
	public final int setView(double x, double y, int scale) {

		if (scale <= 0)
			return 101;
		
		try {	
			registry.transformer.setGeoCenter(x, y);
			registry.transformer.zoomBy (scale);
			registry.canvas.repaint();
		} catch (Exception e) {
			reportError (e);
		}
		return 0;
	}

	public final int addLayer(String layerParams) {
		try {
			int id = nextId++;
			MapLayer mapLayer = new MapLayer(id, layerParams, registry);
			// The layer is stored under the same id returned to the caller, which the id-based
			// methods look up through getLayer.
			registry.addShapeLayer(id, mapLayer);
			registry.canvas.repaint();
			return id;
		} catch (Exception e) {
			reportError (e);
			return 0;
		}
	}

	public MapLayer getLayer(int id) {
		MapLayer layer = registry.getLayer(id);
		// The assert only runs when assertions are enabled. Without them, an unknown id yields
		// null, and the caller's first use throws inside its catch block, which reports the error.
		assert layer != null;
		return layer;
	}

	/**
	 * Returns a JSON array of double-quoted object ids, such as ["a","b"], or "[]" for an empty
	 * layer. With isVisibleAreaOnly set, only items intersecting the current view rectangle are
	 * listed.
	 */
	public final String listObjectIds(int id, boolean isVisibleAreaOnly) {
		try {
			MapLayer layer = getLayer(id);
			StringBuffer ids = new StringBuffer();
			ids.append('[');
			boolean first = true;

			if (isVisibleAreaOnly) {

				double centX = layer.registry.transformer.geoCenter[0];
				double centY = layer.registry.transformer.geoCenter[1];
				double width = layer.registry.transformer.geoWidth;
				double height = layer.registry.transformer.geoHeight;
				// The view rectangle is the center plus or minus half the geo width and height,
				// the same rectangle getBoundsJson reports.
				double[][] area = new double[][] { 
						{ centX - width / 2, centY - height / 2 },
						{ centX + width / 2, centY + height / 2 } };

				for (Enumeration e = WebMapUtils.enumerate(layer.style); e.hasMoreElements();) {
					MapItem mapItem = (MapItem) e.nextElement();
					if (!mapItem.intersects(area[0][0], area[0][1], area[1][0], area[1][1]))
						continue;
					// The first flag puts commas only between entries.
					if (first)
						first = false;
					else
						ids.append(',');
					ids.append('"');
					ids.append(mapItem.getId());
					ids.append('"');
				}
			} else {
				for (Enumeration e = WebMapUtils.enumerate(layer.style); e.hasMoreElements();) {
					MapItem mapItem = (MapItem) e.nextElement();
					if (first)
						first = false;
					else
						ids.append(',');
					ids.append('"');
					ids.append(mapItem.getId());
					ids.append('"');
				}
			}
			ids.append(']');
			return ids.toString();
		} catch (Exception e) {
			reportError (e);
			return "";
		}
	}

	/**
	 * Returns the item's toJson, the text "null" when no object has that id, or "" when an error
	 * was reported.
	 */
	public final String getObjectProperty(int id, String objectId) {
		try {
			MapLayer layer = getLayer(id);
			MapItem item = layer.findGeoObject(objectId);
			if (item != null)
				return item.toJson();
		} catch (Exception e) {
			reportError (e);
			return "";
		}
		return "null";
	}

	/**
	 * Lists doubling scales from the minimum up to just below the maximum. A minimum of 1 or less
	 * becomes 1000 and an unbounded maximum becomes 10,000,000, which gives 1000,2000,4000 and so
	 * on up to 8192000. If the minimum is not below the maximum, the result is "[]".
	 */
	public final String getZoomLevels() {
		try {
			StringBuffer zoomLevels = new StringBuffer ("[");
			
			int minLevel = registry.transformer.minScale;
			if (minLevel <= 1)
				minLevel = 1000;
			
			int maxLevel = registry.transformer.maxScale;
			if (maxLevel == Integer.MAX_VALUE)
				maxLevel = 10*1000*1000;
			
			for (int v = minLevel;v < maxLevel; v = v << 1){
				// v equals minLevel only on the first pass, so commas appear only between values.
				if (v > minLevel)
					zoomLevels.append(",");
				zoomLevels.append(v);
			}
			zoomLevels.append(']');
			return zoomLevels.toString();
		} catch (Exception e) {
			reportError (e);
			return "";
		}
	}
	
	/**
	 * Produces an object literal with unquoted keys, for example "{x:120,y:45}", holding integer
	 * display coordinates; displayToGeo returns the same shape with double values.
	 */
	public final String geoToDisplay(double x, double y) {
		try {			
			StringBuffer point = new StringBuffer ("{x:");
			int[] result = new int[2];
			registry.transformer.transformer.geo2display(new double[]{x,y}, result);
			point.append(result[0]);
			point.append(",y:").append(result[1]).append('}');
			return point.toString();
		} catch (Exception e) {
			reportError (e);
			return "";
		}
	}
	
	public final String displayToGeo(int x, int y) {
		try {	
			StringBuffer point = new StringBuffer ("{x:");
			double[] result = new double[2];
			registry.transformer.displayToGeo(new int[]{x,y}, result);
			point.append(result[0]);
			point.append(",y:").append(result[1]).append('}');
			return point.toString();
		} catch (Exception e) {
			reportError (e);
			return "";
		}
	}
	
	/**
	 * Converts the geo point to display pixels and lists the ids of items touching a 5-pixel box
	 * around it: a point at (100,50) tests the box (95,45) to (105,55). Ids here are
	 * single-quoted, unlike in listObjectIds.
	 */
	public final String getObjectsAt(int id, double x, double y) {
		try {
			MapLayer layer = getLayer(id);
			double[] point = new double[] {x, y};
			int[] disp = new int[2];
			CoordinateTransformer transf = layer.registry.transformer.getTransformer();
			transf.geo2display(point, disp);
			
			//Define boundary near the center.
			int radius = 5;
			int[] bMin = new int[] { disp[0] - radius, disp[1] - radius };
			int[] bMax = new int[] { disp[0] + radius, disp[1] + radius };
			
			//Select & concatenate objects intersecting with boundary.
			MapFeature[] objects = layer.style.getElements();
			StringBuffer list = new StringBuffer ("[");
			boolean first = true;
			for (int i = 0; i < objects.length; i++) {
				// Every element of the style must be a MapItem; otherwise the cast throws and ""
				// is returned.
				MapItem mapItem = (MapItem) objects[i];
				if (!mapItem.intersectsDisplay(bMin, bMax, transf))
					continue;
				if (first) 
					first = false;
				else
					list.append(',');
				list.append('\'');
				list.append(mapItem.getId());
				list.append('\'');
			}
			
			list.append(']');
			return list.toString();
			
		} catch (Exception e) {
			reportError (e);
			return "";
		}
	}

	public final int getDisplayWidth() {
		try {
			return registry.transformer.rotation;
		} catch (Exception e) {
			reportError (e);
			return 0;
		}
	}

	public final double getDisplayHeight() {
		try {
			return registry.transformer.viewTilt;
		} catch (Exception e) {
			reportError (e);
			return 0;
		}
	}
	
	public final String getLayerType(int id) {
		try {
			MapLayer mapLayer = getLayer(id);

			final String layerType;
			// Returns the type name wrapped in double quotes. An unknown type trips the assert,
			// or, without assertions, yields an empty quoted string.
			if (mapLayer.layerType == MapLayer.TYPE_STATIC){
				layerType = "GeoObjects";
			} else if (mapLayer.layerType == MapLayer.TYPE_HEATMAP) {
				layerType = "Heatmap";
			} else if (mapLayer.layerType == MapLayer.TYPE_HEATMAP_AND_STATIC) {
				layerType = "HeatmapAndGeoObjects";
			} else {
				assert false;
				layerType = "";
			}
			return new StringBuffer ("\"").append(layerType).append("\"").toString();
			
		} catch (Exception e) {
			reportError (e);
			return "";
		}
	}

	public final String getHeatmapStyle(int id) {
		try {
			MapLayer mapLayer = getLayer(id);
			// Reading the style creates and inserts a hidden heatmap layer when none exists yet.
			HeatmapLayer heatmap = mapLayer.getOrCreateHeatmap();

			// radius, mode, colors, colorGradient, alpha, autoScale,
			// normalizeWeights, commonWeight
			final int radius = heatmap.radius;
			final int mode = heatmap.mode;
			final Color[] colors = heatmap.colors;
			final float[] colorDistribution = heatmap.colorDistribution;
			final float alpha = heatmap.intensity;
			final boolean autoScale = heatmap.smoothing;
			final boolean normalizeWeights = heatmap.relativeIntensity;
			final float commonWeight = heatmap.intensityScale;

			final String modeString;
			// Mode 0 is reported as "pixels" and 1 as "meters"; any other value trips the assert
			// or gives "".
			if (mode == 0) {
				modeString = "pixels";
			} else if (mode == 1) {
				modeString = "meters";
			} else {
				assert false;
				modeString = "";
			}

			StringBuffer colorsString = new StringBuffer("[");
			// A null colors array, like a null distribution below, yields "[]".
			if (colors != null) {
				for (int i = 0; i < colors.length; i++) {
					// Each color becomes "#" plus 8 hex digits with alpha first, so opaque red is
					// written "#ffff0000".
					colorsString.append("\"#")
							.append(MapLayer.toHexColor(colors[i])).append('"');
					if (i < colors.length - 1)
						colorsString.append(',');
				}
			}
			colorsString.append(']');

			StringBuffer colorGradient = new StringBuffer("[");
			if (colorDistribution != null) {
				for (int i = 0; i < colorDistribution.length; i++) {
					colorGradient.append(colorDistribution[i]);
					if (i < colorDistribution.length - 1)
						colorGradient.append(',');
				}
			}
			colorGradient.append(']');

			// The result uses unquoted keys, and several names differ from the fields: alpha comes
			// from intensity, autoScale from smoothing, normalizeWeights from relativeIntensity
			// and commonWeight from intensityScale.
			return new StringBuffer("{radius : ").append(radius)
					.append(", radiusUnit : \"").append(modeString)
					.append("\", colors : ").append(colorsString.toString())
					.append(", colorDistribution : ")
					.append(colorGradient.toString()).append(", alpha : ")
					.append(alpha).append(", autoScale : ").append(autoScale)
					.append(", commonWeight : ").append(commonWeight)
					.append(", normalizeWeights : ").append(normalizeWeights)
					.append("}").toString();

		} catch (Exception e) {
			reportError (e);
			return "";
		}
	}

	/**
	 * Passes the failure, together with the registry's JavaScript bridge, to the
	 * ExceptionReporter, so every catch block here relies on registry being set.
	 */
	public final void reportError(Exception e) {
		JavaScriptBridge callback = this.registry.callback;		
		this.errorReporter.handle (e, callback);
	}
	
	/**
	 * Once the canvas is ready and not dirty, sends "_interactionEnded" and returns false.
	 * Otherwise it sends nothing and returns true, so a caller can keep polling until the map
	 * settles.
	 */
	public static boolean checkInteractionEnded (WebMapController ctrl) {
		if (!ctrl.registry.canvas.isDirty() && ctrl.registry.canvas.isReady()) {
			ctrl.registry.callback.invokeMapMethod("_interactionEnded", "");
			return false;
		}
		return true;
	}

	/**
	 * Sends the canvas size as "width,height", for example "640,480", through "_mapSizeSet".
	 * ControllerSizeListener calls this on size changes.
	 */
	static void notifyMapSizeSet(WebMapController ctrl) {
		int width = ctrl.registry.canvas.getWidth();
		int height = ctrl.registry.canvas.getHeight();
		ctrl.registry.callback.invokeMapMethod("_mapSizeSet", new StringBuffer(64).append(width).append(",").append(height).toString());
	}
	
}
