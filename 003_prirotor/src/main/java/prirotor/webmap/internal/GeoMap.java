package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import prirotor.RaveException;
import prirotor.crs.CrsManager;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

public final class GeoMap {
	private static final Logger log = Logger.get("prirotor.map.GeoMap");

	//Width of one display pixel in meters.
	public double displayPixelWidth = 0.0003;

	//The geo-X position (left-right) that is now at the center of the view.
	//The geo-Y position (up-down) that is now at the center of the view.
	public final double [] geoCenter = { 0, 0 };

	//The geo-vertical size of the area to be drawn.
	public double geoHeight = 0;
	//The geo-horizontal size of the area to be drawn.
	public double geoWidth  = 0;

	//The pixel width of the output map.
	public int width = 100;
	//The pixel height of the output map.
	public int height = 100;

	//Rotation in degrees.
	public int rotation = 0;

	//Tilt in degrees, where 90 is completely top-down; other values use a
	//pitched transformer.
	public double tilt = 90;

	//The background color of the drawing board.
	public Color background = new Color(255, 255, 255);

	//The layers of the map.
	public final ObjectList layers = new ObjectList();

	//When set, widthHeightRatio adapts itself to the latitude of the view.
	public boolean adaptiveProjection = false;

	//geoWidth = geoHeight * width / height * widthHeightRatio
	public double widthHeightRatio = 1;

	//The range of scales allowed for this map.
	public int minScale = 1;
	public int maxScale = Integer.MAX_VALUE;

	//Set whenever the view or the layers of the map change.
	public boolean dirty = true;

	private String name = "Unnamed";

	public MapResources resources;
	public boolean ownsResources = false;

	//Length unit settings of the map.
	public LengthUnit scaleSettings;

	public CoordinateTransformer transformer;

	//The coordinate reference system of the map's geo-units. If it is set
	//and differs from the requested one, the optional minPoint and maxPoint
	//values are used as the transformer's projection bounds.
	public String crs = "";
	private double	minPointX = Double.NEGATIVE_INFINITY,
					minPointY = Double.NEGATIVE_INFINITY,
					maxPointX = Double.MAX_VALUE,
					maxPointY = Double.MAX_VALUE;

	//Set when the configuration gives a scale attribute; setCrs then takes
	//the geo height from the transformer's scale.
	private boolean scaleAttributeSet = false;

	//An eighth of the geo size of a display pixel, used as the transformer's
	//resolution.
	private double transformPixelSize = 1;

	//Creates an empty map that uses the given resources.
	private GeoMap(MapResources resources) {
		transformer = new LinearTransformer();
		scaleSettings = new LengthUnit();
		// The resources field is still null while this constructor runs, so this reset never takes
		// place.
		if (!ownsResources && this.resources != null) {
			this.resources.reset();
		}
		this.resources = resources;
		// Set to true here; each public constructor resets it to false after delegating.
		ownsResources = true;
	}

	private GeoMap(ConfigNode conf, MapResources resources) throws MapException2 {
		this(resources);
		applyMapParameters(conf);

		ConfigNode c;
		ConfigNode[] subnodes;
		String name;

		// The labeler is configured before the other subnodes, whatever its position among them.
		if ((c = conf.getSubNode("Labeler")) != null) {
			resources.labelerName = c.getValue("class", resources.labelerName);
			resources.getLabeler().configure(c);
		}

		subnodes = conf.getSubNodes();
		for (int i = 0; i < subnodes.length; i++) {
			c = subnodes[i];
			name = c.getName();
			if (    name.equals("Labeler")) {
				//Already handled above.
			} else if (name.equals("MapParameters")) {
				// Applies the parameters of this subnode.
				applyMapParameters(c);
			} else if (name.equals("GeoDatabase")) {
				try {
					resources.engine.loadDatabase(c);
				} catch (RaveException e) {
					throw new MapException2(e.toString());
				}
				// A database may give the map's background; a later one overrides an earlier one.
				background = ConfigStyles.getColor(c, "background", background);
			} else if (name.equals("GeoDataset")) {
				try {
					resources.engine.loadDataset(c);
				} catch (RaveException e) {
					throw new MapException2(e.toString());
				}
			} else if (name.equals("CRS") || name.equals("Crs")) {
				try {
					CrsManager.getInstance().installCustomCrs(c);
				} catch (RaveException e) {
					throw new MapException2(e.toString());
				}
			} else if (name.equals("ResourceColor")) {
				Color color;
				String colorName;
				NamedColor namedColor;

				if ((color = ConfigStyles.getColor(c, "value", (Color) null)) == null) {
					throw new MapException2("Color tag must have a color value definied.");
				}
				if ((colorName = c.getValue("name", (String) null)) == null) {
					throw new MapException2("Color tag must have a name attribute.");
				}
				namedColor = new NamedColor(colorName, color);
				// Colors go to the first table of the state tracker; a repeated name replaces the
				// earlier entry.
				resources.stateTracker.first.put(namedColor.name, namedColor);
			} else if (name.equals("ResourceSymbol")) {
				NamedSymbol symbol;
				String symbolName, out, in;
				if (    !c.hasValue("value")) {
					throw new MapException2(
						"Symbol tag must have a path or URL value definied.");
				}
				in = c.getAbsolutePathValue("value");
				// The symbol is kept by the string form of its URL.
				out = Url.fromUrl(in).toString();
				if ((symbolName = c.getValue("name", (String) null)) == null) {
					throw new MapException2("Symbol tag must have a name attribute.");
				}
				symbol = new NamedSymbol(symbolName, out);
				if (c.hasValue("anchorX")) {
					symbol.setOffsetX(c.getValue("anchorX", 0));
				}
				if (c.hasValue("anchorY")) {
					symbol.setOffsetY(c.getValue("anchorY", 0));
				}
				// Symbols go to the second table of the state tracker; a repeated name replaces
				// the earlier entry.
				resources.stateTracker.second.put(symbol.name, symbol);
			} else if (name.equals("ResourceFont")) {
				Font font;
				String fontName;
				NamedFont namedFont;

				if ((font = ConfigStyles.getFont(c, "value", (Font) null)) == null) {
					throw new MapException2(
						"Font tag must have a font-description value definied.");
				}
				if ((fontName = c.getValue("name", (String) null)) == null) {
					throw new MapException2("Font tag must have a name attribute.");
				}
				namedFont = new NamedFont(fontName, font);
				// Fonts go to the third table of the state tracker; a repeated name replaces the
				// earlier entry.
				resources.stateTracker.third.put(namedFont.name, namedFont);
			} else {
				AbstractMapLayer l;
				try {
					// createLayer returns null for an element name with no layer class, and that
					// element is skipped.
					if ((l = createLayer(name, c)) != null) {
						addLayer(l);
					}
				} catch (MapException e) {
					//Layers failing with a MapException are skipped.
				}
			}
		}

		String crsLabel;
		// A lowercase crs attribute wins over an uppercase CRS attribute; with neither given, the
		// current crs is kept.
		if((crsLabel = conf.getValue("crs", conf.getValue("CRS", crs))).length() > 0) {
			try {
				crs = crsLabel;
				if(crs.length() > 0) {
					try {
						setCrs(CrsManager.getInstance().getLengthUnit(crs));
					} catch(RaveException e) {
						// Turned into an IllegalArgumentException so that the catch below reports
						// every failure as an unknown CRS.
						throw new IllegalArgumentException(e.toString());
					}
				}
			} catch(IllegalArgumentException e) {
				throw new MapException2("Unknown CRS: "+crsLabel);
			}
		}
	}

	public GeoMap(
		ConfigNode conf,
		NameResolver resolver,
		DatasetOpener opener,
		RunServiceHandle handle) throws MapException2 {

		this(conf, new MapResources(resolver, opener, handle));
		// Resources created for this map are marked as not owned, after the constructor chain has
		// set the flag to true.
		ownsResources = false;
	}

	private AbstractMapLayer createLayer(String name, ConfigNode c) throws MapException, MapException2 {
		AbstractMapLayer l = null;
		try {
			if (name.equals("CustomLayer")) {
				l = new ElementGroup(c, resources);
			} else if (name.equals("ArrangingCustomLayer")) {
				l = new ArrangedSymbolLayer(c, resources);
			} else if (name.equals("LineLayer") || name.equals("FatLineLayer")) {
				l = AbstractLineLayer.create(c, resources);
			} else if (name.equals("PolygonLayer")) {
				l = new PolygonLayer(c, resources);
			} else if (name.equals("LabelLayer") || name.equals("LabelLayer2")) {
				l = AbstractLabelLayer.create(c, resources);
			} else if (name.equals("SymbolLayer")) {
				l = new PointLayer(c, resources);
			} else if (name.equals("TextLayer")) {
				l = new TextLayer(c, resources);
			} else if (name.equals("HouseNumberLayer")) {
				l = new HouseNumberLayer(c, resources);
			} else if (name.equals("WMSLayer")) {
				l = new WmsLayer(c, resources);
			} else {
				//Other element names are looked up as layer classes in
				//prirotor.map.
				l = instantiateLayer(name, c, resources);
			}
		} catch (MapException e) {
			// Passed on unchanged so that the caller can skip the layer; any other failure is
			// wrapped in a MapException2 and stops the map.
			throw e;
		} catch (Exception ex) {
			throw new MapException2(ex.getMessage());
		}
		return l;
	}

	private AbstractMapLayer instantiateLayer(String name, ConfigNode conf, MapResources resources) throws Exception {
		try {
			String pack = "prirotor.map.";
			// Only classes in prirotor.map are tried, found through the name of the configuration
			// element.
			Class<?> cl = getClass().getClassLoader().loadClass(pack + name);
			// The parameter classes are loaded once and cached in static fields; a missing class
			// becomes a NoClassDefFoundError.
			Class<?>[] declaration = {
				configNodeClass == null ? (configNodeClass = loadClass2("prirotor.misc.ConfigNode")) : configNodeClass,
				mapResourcesClass == null ? (mapResourcesClass = loadClass2("prirotor.map.MapResources")) : mapResourcesClass,
			};
			Constructor<?> constr = cl.getConstructor(declaration);
			Object [] attrs = { conf, resources };
			return (AbstractMapLayer) constr.newInstance(attrs);
		} catch (ClassNotFoundException ex) {
			// An unknown element is logged and yields null instead of failing the map.
			log.error("Warning: Unknown element in configuration: " + name);
		} catch (InvocationTargetException ex) {
			if (ex.getTargetException() instanceof Exception) {
				// Passes on the exception thrown by the layer constructor itself, so a
				// MapException still reaches the skip in the constructor.
				throw (Exception) ex.getTargetException();
			}
			throw ex;
		}
		return null;
	}

	private static Class<?> configNodeClass, mapResourcesClass;

	private void applyMapParameters(ConfigNode span) throws MapException2 {
		name = span.getValue("name", name);
		width = span.getValue("width", width);
		height = span.getValue("height", height);
		displayPixelWidth = span.getValue("displayPixelWidthM", (double) displayPixelWidth);
		geoCenter[0] = span.getValue("geoCenterX", (double) geoCenter[0]);
		geoCenter[1] = span.getValue("geoCenterY", (double) geoCenter[1]);
		if(span.hasValue("widthHeightRatio")) {
			// The value "adaptive" turns on the adaptive projection; any other value is read as a
			// fixed ratio.
			if(span.getValue("widthHeightRatio").equals("adaptive")) {
				adaptiveProjection = true;
			} else {
				widthHeightRatio = (double)span.getValue("widthHeightRatio", (double) widthHeightRatio);
			}
		}
		// loLaCenterProjection, when given, overrides the adaptive setting from widthHeightRatio;
		// the projection attribute below can only turn it on.
		adaptiveProjection = span.getValue("loLaCenterProjection", adaptiveProjection);
		minScale = (int) span.getValue("minScale", (int) minScale);
		maxScale = (int) span.getValue("maxScale", (int) maxScale);

		String[] ll;
		ll = span.getValue("minPoint", (String[]) null);
		if(ll != null) {
			// A point needs at least two values, X first and then Y.
			minPointX = WebMapUtils.parseLocaleDouble(ll[0]);
			minPointY = WebMapUtils.parseLocaleDouble(ll[1]);
		}
		ll = span.getValue("maxPoint", (String[]) null);
		if(ll != null) {
			maxPointX = WebMapUtils.parseLocaleDouble(ll[0]);
			maxPointY = WebMapUtils.parseLocaleDouble(ll[1]);
		}

		//projection="adaptive" also turns on the adaptive projection.
		if(span.getValue("projection", "").equalsIgnoreCase("adaptive")) {
			adaptiveProjection = true;
		}
		// With both sizes given they are taken as they are and may disagree with the pixel aspect
		// ratio.
		if(span.hasValue("geoWidth") && span.hasValue("geoHeight")) {
			//Both sizes given: take them as they are.
			geoWidth = span.getValue("geoWidth", geoWidth);
			geoHeight = span.getValue("geoHeight", geoHeight);
		} else {
			//A single size: derive the other one from the pixel size.
			if(span.hasValue("geoWidth")) {
				setGeoWidth(span.getValue("geoWidth", geoWidth));
			}
			if(span.hasValue("geoHeight")) {
				setGeoHeight(span.getValue("geoHeight", geoHeight));
			}
		}
		scaleSettings = new LengthUnit(span);
		if(scaleSettings.explicit) {
			refreshTransformer();
		}
		background = ConfigStyles.getColor(span, "background", background);

		//A scale attribute sets the geo height directly.
		if(span.hasValue("scale")) {
			scaleAttributeSet = true;
			// The default is the transformer's current scale, which then becomes the geo height.
			setGeoHeight(span.getValue("scale", (double) transformer.getScale()));
		}
	}

	//Creates an empty map with default resources.
	public GeoMap() {
		this(new MapResources());
		ownsResources = false;
	}

	//Moves the center of the map.
	public final void setGeoCenter(double x, double y) {
		if (geoCenter[0] != x || geoCenter[1] != y) {
			dirty = true;
			geoCenter[0] = x;
			geoCenter[1] = y;
			updateGeoWidth();
			refreshTransformer();
		}
	}

	public final void setGeoHeight(double s) {
		if (geoHeight != s) {
			dirty = true;
			geoHeight = s;
			// A width of zero makes the view square in geo units and avoids a division by zero.
			if (width == 0) {
				geoWidth = geoHeight;
			} else {
				updateGeoWidth();
			}
			refreshTransformer();
		}
	}

	public final void setGeoWidth(double w) {
		if (geoWidth != w) {
			dirty = true;
			geoWidth = w;
			if (width == 0) {
				geoHeight = geoWidth;
			} else {
				updateRatioForLatitude(geoWidth);
				// For example, geoWidth 200 with 100x50 pixels and ratio 1 gives geoHeight 100.
				geoHeight = geoWidth*height/width/widthHeightRatio;
			}
			refreshTransformer();
		}
	}

	private void updateGeoWidth() {
		updateRatioForLatitude(geoHeight);
		// For example, geoHeight 100 with 200x100 pixels and ratio 2 gives geoWidth 400.
		geoWidth = geoHeight*width/height*widthHeightRatio;
	}

	//With the adaptive projection, sets widthHeightRatio for the latitude of
	//the view that lies nearest to the equator.
	private void updateRatioForLatitude(double axis1) {
		if (adaptiveProjection) {
			double loLa;
			double la = geoCenter[1];
			double lattitudeRange2 = axis1/2;
			//Zero if the view spans the equator, else the edge nearest to it.
			if ((la-lattitudeRange2)*(la+lattitudeRange2) < 0) {
				loLa = 0;
			} else if (la < 0) {
				loLa = la + lattitudeRange2;
			} else {
				loLa = la - lattitudeRange2;
			}
			//Limited to 65 degrees.
			if (Math.abs(loLa) >  65)
			{
				// The limit also turns a southern latitude positive, and cos gives the same value
				// either way.
				loLa = 65;
			}
			// At 60 degrees the ratio is 2, so a geo-X unit covers half the ground of a geo-Y
			// unit.
			widthHeightRatio = 1 / Math.cos(loLa * Math.PI / 180);
		}
	}

	public final void zoomBy(int zoom) {
		double dif;

		// For example, 0.0003 m per pixel, 100 pixels and zoom 5 give 0.15 m.
		dif = (double)displayPixelWidth*height*zoom;

		setGeoHeight(dif/scaleSettings.nominalToMeter);
	}

	public final double getScale() {
		return scaleSettings.nominalToMeter;
	}

	public final void addLayer(AbstractMapLayer layer) {
		dirty = true;
		layers.add(layer);
		if (scaleSettings.explicit == false) {
			// Without an explicit length unit, each added layer resets the geo height from its
			// type.
			zoomBy(layer.getType());
		}
	}

	public final void removeLayer(AbstractMapLayer layer) {
		dirty = true;
		layers.remove(layer);
	}

	public final AbstractMapLayer getLayer(int index) {
		// Reads the backing array directly; an index at or above getLayerCount() can return a
		// stale or null entry.
		return (AbstractMapLayer)layers.elements[index];
	}

	public final int getLayerCount() {
		return layers.size;
	}

	private void setCrs(String crs) {
		if (crs != null) {
			scaleSettings.setLengthUnitCode(crs);

			if (scaleAttributeSet) {
				setGeoHeight(transformer.getScale());
			} else {
				// These locals equal the fields, so the branch below never runs.
				double geoWidth=this.geoWidth, geoHeight=this.geoHeight;
				if (this.geoHeight != geoHeight || this.geoWidth != geoWidth) {
					this.dirty = true;
					this.geoWidth = geoWidth;
					this.geoHeight = geoHeight;
					refreshTransformer();
				}
			}
			refreshTransformer();
		}
	}

	public final void displayToGeo(int[] display, double[] geo) {
		transformer.display2geo(display, geo);
	}

	public void refreshTransformer() {
		// One eighth of a display pixel's geo width; for example, geoWidth 800 over 100 pixels
		// gives 1.
		transformPixelSize = geoWidth/width/8;
		try {
			transformer = createTransformer(transformer, transformPixelSize, transformPixelSize, "");
		} catch (RaveException e) {
			log.error("Could not create coordinate transformer", e);
			throw PlatformSpecifics.wrapException(e);
		}
	}

	final CoordinateTransformer createTransformer(CoordinateTransformer transformer, double pX, double pY, String crs) throws RaveException {
		// With an empty crs on either side, or equal ones, the transformer kind is chosen from
		// tilt first and then rotation.
		if (crs.length() <= 0 || this.crs.length() <= 0 || crs.equals(this.crs)) {
			//No differing crs: use a plain transformer, reusing the given one
			//if it has the right kind.
			if (tilt != 90) {
				if (transformer == null || !(transformer instanceof PitchedTransformer)) {
					transformer = new PitchedTransformer();
				}
			} else if(rotation % 360 == 0) {
				if (transformer == null || !(transformer instanceof LinearTransformer)) {
					transformer = new LinearTransformer();
				}
			} else {
				if (transformer == null || !(transformer instanceof RotatingTransformer)) {
					transformer = new RotatingTransformer();
				}
			}
		} else {
			transformer = CrsManager.getInstance().getTransformer(transformer, crs, this.crs);
			// The minPoint and maxPoint bounds apply only to a transformer between differing crs.
			transformer.setProjectionBounds(minPointX, minPointY, maxPointX, maxPointY);
		}

		// A zero resolution is taken from transformPixelSize, converted to the transformer's
		// nominal units.
		if(pX == 0) {
			pX = transformPixelSize / transformer.nominalLengthFactor();
			pY = pX;
		}
		transformer.setTransform(geoCenter[0], geoCenter[1], geoWidth,geoHeight,
				width,height, pX, pY, rotation, tilt,
				displayPixelWidth / scaleSettings.nominalToMeter);
		return transformer;
	}

	public final CoordinateTransformer getTransformer() {
		try {
			// Always builds a new transformer toward the map's crs, leaving the transformer field
			// unchanged.
			return createTransformer(null, 0, 0, crs);
		} catch (RaveException e) {
			log.error("GeoMap.getTransformer() failed, " + e);
			throw new RuntimeException(e.getMessage());
		}
	}

	/** Loads a class by name; a missing class becomes a NoClassDefFoundError.
	 */
	private static Class<?> loadClass2(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)
			new NoClassDefFoundError().initCause(e);
		}
	}
}
