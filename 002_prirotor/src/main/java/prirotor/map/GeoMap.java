/*
 * Holds a map definition and keeps a coordinate transformer in step with it. The definition covers
 * view size, geographic center and extent, rotation, pitch, length unit, CRS and an ordered layer
 * list. The configuration constructors read map attributes and register databases, datasets,
 * custom CRSs and named colors, symbols and fonts into the MapResources. They then build layers
 * from the remaining child tags. Setters that move the view recompute the dependent geo size and
 * call updateTransformer, which asks createTransformer for a linear, rotating, perspective or
 * CRS-converting transformer. Picking and info queries walk the layers from the last index down,
 * and resources the map created itself are released by close().
 */
package prirotor.map;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.crs.CrsManager;
import prirotor.labeler.Labeler;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.ObjectArray;
import prirotor.misc.XmlConfig;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.DatasetResolver;
import prirotor.server.impl.LengthUnit;
import prirotor.server.impl.LineLabelLayer;
import prirotor.server.impl.AbstractLabelLayer;
import prirotor.server.impl.AbstractLineLayer;
import prirotor.server.impl.NamedColor;
import prirotor.server.impl.NamedFont;
import prirotor.server.impl.NamedSymbol;
import prirotor.server.impl.LinearCoordinateTransformer;
import prirotor.server.impl.PerspectiveCoordinateTransformer;
import prirotor.server.impl.PlatformFacade;
import prirotor.server.impl.PathResolver;
import prirotor.server.impl.PolygonLayer;
import prirotor.server.impl.PriroTorLayer;
import prirotor.server.impl.RotatingCoordinateTransformer;
import prirotor.server.impl.ServerException;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.StyleParser;
import prirotor.server.impl.SymbolLayer;
import prirotor.server.impl.TextLayer;
import prirotor.server.impl.Url;
import prirotor.server.impl.WmsLayer;

/**
 * GeoMap is a map definition consisting of layers, view parameters and map resources.
 */
public final class GeoMap {
  private static final Logger logger = Logger.get("prirotor.map.GeoMap");

  /** 
   * Position value for createAddLayer() meaning that the layer is appended after all other layers.
   */
  public static final int LAST = Integer.MAX_VALUE;

    // length of a display pixel in meters
  private double displayPixelWidthM = 0.0003;
  // Map center in geo-coordinates
  private final double[] geoCenter = {0, 0};
  // width and height of view bounds in geo-coordinates
  private double geoHeight = 0;
  private double geoWidth = 0;
  // Pixel size of the map
  private int width = 100;
  private int height = 100;
  /**
   * Rotation of the view; when it is a multiple of 360 createTransformer uses the linear
   * transformer, otherwise the rotating one, unless pitch differs from 90.
   */
  private int up;
  /**
   * Viewing angle kept by setPitch within 5..90; any value other than 90 selects the perspective
   * transformer.
   */
  private double pitch = 90;
  private Color background = new Color(255, 255, 255);

    // Map layers
  private final ObjectArray layers = new ObjectArray();

  /**
   * When true, widthHeightRatio is recomputed from the view's latitude on each geo size or center
   * change instead of staying fixed.
   */
  private boolean adaptiveProjection = false;
  /**
   * Extra factor between geo width and geo height on top of the pixel aspect: geoWidth = geoHeight
   * * width / height * widthHeightRatio.
   */
  private double widthHeightRatio = 1;
  private MapResources mapResources;
  private int minScale = 1;
  private int maxScale = Integer.MAX_VALUE;
    // set to true by all methods changing properties of the map
  private boolean dirty = true;
  private String name = "Unnamed";
  /**
   * False when the map created its MapResources itself; setMapResources and close() then close
   * them. True once resources were supplied from outside.
   */
  private boolean resourcesSet = false;
  /**
   * Supplies nominalToMeter and the unit code; its explicit flag stops addLayer from overriding
   * the unit.
   */
  private LengthUnit unitSettings;
  /**
   * Replaced or reused by updateTransformer; getScale, getGeoBounds and the display/geo
   * conversions all read from it.
   */
  private CoordinateTransformer transformer;
    // Empty means currently unset
  private String crs = "";
  /**
   * Projection bounds, set from the minPoint and maxPoint attributes and passed only to
   * CRS-converting transformers in createTransformer.
   */
  private double minX = Double.NEGATIVE_INFINITY, minY = Double.NEGATIVE_INFINITY;
  private double maxX = Double.MAX_VALUE, maxY = Double.MAX_VALUE;
  /**
   * Set once a scale attribute was configured; a unit change then keeps the scale and recomputes
   * geo height instead of keeping the geo size.
   */
  private boolean scaleSet = false;
  /**
   * Pseudo pixel size, one eighth of the geo width of a display pixel, reused by createTransformer
   * when it gets a pixel width of zero.
   */
  private double pixelSize = 1;

  public GeoMap(ConfigNode config) throws ConfigException2, RaveException {
    this(config, new MapResources());
    // The delegated constructor marked the resources as supplied; resetting the flag makes this
    // map own the MapResources it created, so close() releases them.
    resourcesSet = false;
  }

  /**
   * Every other constructor chains here, so a linear transformer and default length unit exist
   * before any configuration is applied.
   */
  public GeoMap(MapResources resources) {
    this.transformer = new LinearCoordinateTransformer();
    this.unitSettings = new LengthUnit();
    setMapResources(resources);
  }

  /**
   * Root attributes are applied first, then the Labeler child, then all children in document
   * order, and the crs attribute last. As a result custom CRS definitions are installed before
   * setCrs runs, and the CRS unit overrides any unit adopted from layers.
   */
  public GeoMap(ConfigNode config, MapResources mapResources) throws ConfigException2, RaveException {
    this(mapResources);

        // Read Config data
    applyConfig(config);

    ConfigNode labelerConf;
    if ((labelerConf = config.getSubNode("Labeler")) != null) {
      MapResources rsc = mapResources;
      // The class attribute, if present, replaces labelerName before getLabeler is called; without
      // it the current name is kept.
      rsc.labelerName = labelerConf.getValue("class", rsc.labelerName);
      Labeler labeler = rsc.getLabeler();
      labeler.configure(labelerConf);
    }

    ConfigNode[] nodes = config.getSubNodes();
    for (int i = 0; i < nodes.length; i++) {
      ConfigNode node;
      String id = (node = nodes[i]).getName();

            // Map parameters:
      if (id.equals("Labeler")) {
                // Handled separately
      }
      else if (id.equals("MapParameters")) {
        // Applies the map-level attributes given on the MapParameters child node.
        applyConfig(node);
      }
      else if (id.equals("GeoDatabase")) {
        try {
          mapResources.dataManager.addDatabase(node);
        } catch (RaveException e) {
          throw new ConfigException2(e.toString());
        }
        // A GeoDatabase tag may also carry a background attribute, which overrides the map
        // background.
        background = StyleParser.getColor(node, "background", background);
      }
      else if (id.equals("GeoDataset")) {
        try {
          mapResources.dataManager.addDataset(node);
        } catch (RaveException e) {
          throw new ConfigException2(e.toString());
        }
      }
      else if (id.equals("CRS") || id.equals("Crs")) {
        try {
          // Both tag spellings are accepted; the definition goes into the shared CrsManager
          // instance rather than into this map.
          CrsManager.getInstance().installCustomCrs(node);
        } catch (RaveException e) {
          throw new ConfigException2(e.toString());
        }
      }
      else if (id.equals("ResourceColor")) {
        Color color = StyleParser.getColor(node, "value", null);
        if (color == null) throw new ConfigException2("Color tag must have a color value definied.");

        String name = node.getValue("name", (String)null);
        if (name == null) throw new ConfigException2("Color tag must have a name attribute.");

        NamedColor nc = new NamedColor(name, color);
        mapResources.resources.colors.put(nc.name, nc);
      }
      else if (id.equals("ResourceSymbol")) {
        if (!node.hasValue("value")) throw new ConfigException2("Symbol tag must have a path or URL value definied.");
        // The value is resolved as an absolute path from the node before being parsed as a Url;
        // anchorX and anchorY are optional offsets.
        Url url = Url.parsePath(node.getAbsolutePathValue("value"));

        String name = node.getValue("name", (String)null);
        if (name == null) throw new ConfigException2("Symbol tag must have a name attribute.");

        NamedSymbol ns = new NamedSymbol(name, url.toString());

        if (node.hasValue("anchorX")) ns.setOffsetX(node.getValue("anchorX", 0));
        if (node.hasValue("anchorY")) ns.setOffsetY(node.getValue("anchorY", 0));
        mapResources.resources.symbols.put(ns.name, ns);
      }
      else if (id.equals("ResourceFont")) {
        Font font = StyleParser.getFont(node, "value", null);
        if (font == null) throw new ConfigException2("Font tag must have a font-description value definied.");

        String name = node.getValue("name", (String)null);
        if (name == null) throw new ConfigException2("Font tag must have a name attribute.");

        NamedFont nf = new NamedFont(name, font);
        mapResources.resources.fonts.put(nf.name, nf);
      }
      else {
                // Layers:
        try {
          final Layer layer;
          // Any other tag is treated as a layer; createLayer returns null for tags without a
          // matching class, and those are skipped.
          if ((layer = createLayer(id, node)) != null) {
            addLayer(layer);
          }
        } catch (ServerException e) {
        }
      }
    }

    String s;
    // The lowercase crs attribute takes precedence over CRS, falling back to the current value; an
    // empty result leaves the CRS unset.
    if ((s = config.getValue("crs", config.getValue("CRS", crs))).length() > 0) {
      try {
        setCrs(s);
      } catch (IllegalArgumentException e) {
        throw new ConfigException2("Unknown CRS: " + s);
      }
    }
  }

  public GeoMap(ConfigNode config, PathResolver pathResolver, DatasetResolver datasetResolver,
          SharedResources sharedResources) throws ConfigException2, RaveException {
    this(config, new MapResources(pathResolver, datasetResolver, sharedResources));
    resourcesSet = false;
  }

  /**
   * Fixed tag names map to layer classes, and anything else is resolved by class name. A
   * ServerException passes through unchanged, while any other failure, including one from a layer
   * constructor, becomes a ConfigException2 carrying only the message.
   */
  private Layer createLayer(String tagName, ConfigNode config) throws ConfigException2, ServerException {
    MapResources r = getMapResources();
    try {
      if (tagName.equals("CustomLayer")) {
        return new CustomLayer(config, r);
      }
      else if (tagName.equals("ArrangingCustomLayer")) {
        return new ArrangingCustomLayer(config, r);
      }
      else if (tagName.equals("LineLayer") || tagName.equals("FatLineLayer")) {
        return AbstractLineLayer.create(config, r);
      }
      else if (tagName.equals("PolygonLayer")) {
        return new PolygonLayer(config, r);
      }
      else if (tagName.equals("LabelLayer") || tagName.equals("LabelLayer2")) {
        return AbstractLabelLayer.create(config, r);
      }
      else if (tagName.equals("SymbolLayer")) {
        return new SymbolLayer(config, r);
      }
      else if (tagName.equals("TextLayer")) {
        return new TextLayer(config, r);
      }
      else if (tagName.equals("HouseNumberLayer")) {
        return new LineLabelLayer(config, r);
      }
      else if (tagName.equals("WMSLayer")) {
        return new WmsLayer(config, r);
      }
      else {
        return createLayerByClassName(tagName, config, r);
      }
    } catch (ServerException e) {
      throw e;
    } catch (Exception e) {
      throw new ConfigException2(e.getMessage());
    }
  }

  /**
   * Create and add layer to a map using the provided XML configuration string representing the layer (element)
   * @param configString An XML representation of a layer. The layer must have a correct XML structure and tag names
   * as other layers in GeoMap.
   * @param pos position where the layer will be inserted, can be GeoMap.LAST
   */
  public final Layer createAddLayer(String configString, int pos) throws IllegalArgumentException {
    try {
      // The string is turned into bytes with the platform default charset before being parsed.
      XmlConfig node = new XmlConfig(new ByteArrayInputStream(configString.getBytes()), null);
      String tagName = node.getName();
      Layer layer = createLayer(tagName, node);
      if (layer == null) throw new RaveException("Layer can not be created: " + tagName);

      // Only appending goes through addLayer, so only then may the layer's label set the length
      // unit.
      if (pos == GeoMap.LAST) {
        addLayer(layer);
      }
      else {
        insertLayer(pos, layer);
      }
      return layer;
    } catch (Exception e) {
      // Parse, creation and insertion failures all surface as IllegalArgumentException.
      throw new IllegalArgumentException("Failed to create layer from configuration string: " + e.getMessage());
    }
  }

  private Layer createLayerByClassName(String tagName, ConfigNode config, MapResources rsc) throws Exception {
    try {
      // Loads the class named prirotor.map plus the tag name and calls its public (ConfigNode,
      // MapResources) constructor. A missing class is logged and yields null; an exception thrown
      // inside the constructor is unwrapped and rethrown as itself.
      Class cls = getClass().getClassLoader().loadClass("prirotor.map." + tagName);
      Class[] argType = {ConfigNode.class, MapResources.class};
      Object[] args = {config, rsc};

      Constructor c = cls.getConstructor(argType);
      return (Layer)c.newInstance(args);
    } catch (ClassNotFoundException e) {
            // Could not find a matching class
      logger.error("Warning: Unknown element in configuration: " + tagName);
    } catch (InvocationTargetException e) {
      if (e.getTargetException() instanceof Exception) {
        throw (Exception)e.getTargetException();
      } else {
        throw e;
      }
    }
    return null;
  }

    // Sets the mapsettings from the config file
  private void applyConfig(ConfigNode node) throws ConfigException2 {
        // MapName
    this.name = node.getValue("name", this.name);
        // ImageSize
    this.width = node.getValue("width", this.width);
    this.height = node.getValue("height", this.height);
        // Display pixel width
    this.displayPixelWidthM = node.getValue("displayPixelWidthM", this.displayPixelWidthM);
        // GeoCenter
    this.geoCenter[0] = node.getValue("geoCenterX", this.geoCenter[0]);
    this.geoCenter[1] = node.getValue("geoCenterY", this.geoCenter[1]);

        // ViewPort
        // ImageRatio between GeoWidth and GeoHeight
    if (node.hasValue("widthHeightRatio")) {
      if (node.getValue("widthHeightRatio").equals("adaptive")) {
        this.adaptiveProjection = true;
      } else {
        this.widthHeightRatio = node.getValue("widthHeightRatio", this.widthHeightRatio);
      }
    }
        // adaptiveProjection;
    this.adaptiveProjection = node.getValue("loLaCenterProjection", this.adaptiveProjection);
        // minScale, maxScale
    this.minScale = node.getValue("minScale", this.minScale);
    this.maxScale = node.getValue("maxScale", this.maxScale);

    String[] minPoint_array;
    // minPoint and maxPoint are lists whose first two entries are parsed with locale-aware number
    // parsing.
    if ((minPoint_array = node.getValue("minPoint", (String[]) null)) != null) {
      this.minX = ServerUtils.parseDoubleLocale(minPoint_array[0]);
      this.minY = ServerUtils.parseDoubleLocale(minPoint_array[1]);
    }
    String[] maxPoint_array;
    if ((maxPoint_array = node.getValue("maxPoint", (String[]) null)) != null) {
      this.maxX = ServerUtils.parseDoubleLocale(maxPoint_array[0]);
      this.maxY = ServerUtils.parseDoubleLocale(maxPoint_array[1]);
    }
        // projection
    if (node.getValue("projection", "").equalsIgnoreCase("adaptive")) {
      this.setAdaptiveProjection(true);
    }
        // GeoWidth, GeoHeight
    if (node.hasValue("geoWidth") && node.hasValue("geoHeight")) {
      this.geoWidth = node.getValue("geoWidth", this.geoWidth);
      this.geoHeight = node.getValue("geoHeight", this.geoHeight);
    }
    else {
      if (node.hasValue("geoWidth")) {
        this.setGeoWidth(node.getValue("geoWidth", this.geoWidth));
      }
      if (node.hasValue("geoHeight")) {
        this.setGeoHeight(node.getValue("geoHeight", this.geoHeight));
      }
    }
        // GeoObject size unit
    this.unitSettings = new LengthUnit(node);
    if (unitSettings.explicit) updateTransformer();

        // Background Color
    this.background = StyleParser.getColor(node, "background", this.background);

    // Scale is applied last, so it overrides geoWidth and geoHeight; the default passed is the
    // current scale from the transformer.
    if (node.hasValue("scale")) {
      scaleSet = true;
      setScale(node.getValue("scale", getScale()));
    }

  }

  public GeoMap() {
    this(new MapResources());
    resourcesSet = false;
  }

  public final void setWidth(int width) {
    if (width != this.width) {
      // The scale is read from the transformer before the width changes and is reapplied
      // afterwards, so the scale survives the resize.
      int scale = getScale();
      this.width = width;

            // Shrink the geo size before re-applying the scale
      this.geoWidth -= geoWidth / 10;
      this.geoHeight -= geoHeight / 10;

      // setGeoHeight ignores an unchanged value, so the shrink makes the reapplied scale a real
      // change. For example, 300 shrinks to 270 and is set back to 300, which rederives geo width
      // for the new pixel width.
      setScale(scale);
    }
  }

  public final void setHeight(int height) {
    if (height != this.height) {
      // The same scale over a different pixel height gives a new geoHeight, because setScale is
      // proportional to height; width and transformer follow from it.
      int scale = getScale();
      this.height = height;
      setScale(scale);
    }
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  public final double getDisplayPixelWidthM() {
    return displayPixelWidthM;
  }

  public final double[] getGeoCenter() {
    // Returns the field array itself, so callers see later center changes.
    return geoCenter;
  }

  public final double getGeoCenterX() {
    return geoCenter[0];
  }

  public final double getGeoCenterY() {
    return geoCenter[1];
  }

  public final double getGeoHeight() {
    return geoHeight;
  }

  public final double getGeoWidth() {
    return geoWidth;
  }

  public final int getScale() {
    // Scale is not stored; it is whatever the current transformer derived from its last
    // setTransform.
    return transformer.getScale();
  }

  public final void getGeoBounds(final double[] bounds) {
    transformer.getBounds(bounds);
  }

  public final void setDisplayPixelWidthM(double pixelWidth) {
    this.displayPixelWidthM = pixelWidth;
  }

  public final void setGeoCenter(double x, double y) {
    // Moving the center rederives geo width, because an adaptive ratio depends on the center
    // latitude.
    if (geoCenter[0] != x || geoCenter[1] != y) {
      setDirty(true);
      geoCenter[0] = x;
      geoCenter[1] = y;
      updateGeoWidth();
      updateTransformer();
    }
  }

  public final void setGeoCenterX(double x) {
    if (geoCenter[0] != x) {
      setDirty(true);
      geoCenter[0] = x;
      updateGeoWidth();
      updateTransformer();
    }
  }

  public final void setGeoCenterY(double y) {
    if (geoCenter[1] != y) {
      setDirty(true);
      geoCenter[1] = y;
      updateGeoWidth();
      updateTransformer();
    }
  }

  public final void setGeoHeight(double geoHeight2) {
    if (geoHeight != geoHeight2) {
      setDirty(true);
      geoHeight = geoHeight2;
      // With a pixel width of zero, geo width simply mirrors geo height. Otherwise it is derived:
      // geo height 300 on a 200x100 view with ratio 1 gives geo width 600.
      if (width == 0) {
        geoWidth = geoHeight;
      } else {
        updateGeoWidth();
      }
      updateTransformer();
    }
  }

  public final void setGeoWidth(double geoWidth2) {
    if (geoWidth != geoWidth2) {
      setDirty(true);
      geoWidth = geoWidth2;
      if (width == 0) {
        geoHeight = geoWidth;
      } else {
        adjustWidthHeightRatio(geoWidth);
        // Inverse of updateGeoWidth: geo width 600 on a 200x100 view with ratio 1 gives geo height
        // 300.
        geoHeight = geoWidth * height / width / widthHeightRatio;
      }
      updateTransformer();
    }
  }

  private void updateGeoWidth() {
    adjustWidthHeightRatio(geoHeight);
    geoWidth = geoHeight * width / height * widthHeightRatio;
  }

  /**
   * Uses the latitude nearest the equator inside the view: 0 when the span crosses it, otherwise
   * the nearer edge, capped at 65, with ratio 1/cos(lat). For example, center 50 with span 10
   * gives 45 and about 1.414, center -50 gives the same, and center 80 is capped to about 2.37.
   */
  private void adjustWidthHeightRatio(double geoHeight2) {
    if (isAdaptiveProjection()) {
      double gLat = geoCenter[1];
      double lat = gLat;
      if ((gLat - geoHeight2 / 2) * (gLat + geoHeight2 / 2) < 0) {
        lat = 0;
      }
      else if (gLat < 0) {
        lat = gLat + geoHeight2 / 2;
      }
      else {
        lat = gLat - geoHeight2 / 2;
      }
      if (Math.abs(lat) > 65) lat = 65;
      widthHeightRatio = 1 / Math.cos(lat * Math.PI / 180);
    }
  }

  public final void setGeoSize(double geoWidth2, double geoHeight2) {
    // Both sizes are stored as given, without applying widthHeightRatio.
    if (geoHeight != geoHeight2 || geoWidth != geoWidth2) {
      setDirty(true);
      geoWidth = geoWidth2;
      geoHeight = geoHeight2;
      updateTransformer();
    }
  }

  public final void setScale(int scale) {
    // Geo height spans height display pixels of displayPixelWidthM meters at the given scale, in
    // nominal units: scale 10000, 0.0003 m, 100 px and nominalToMeter 1 give 300.
    setGeoHeight(scale * (displayPixelWidthM * height) / getNominalToMeter());
  }

  public final void setBackground(Color background1) {
    setDirty(true);
    this.background = background1;
  }

  public final Color getBackground() {
    return background;
  }

  public final void setNominalToMeter(double nominalToMeter1) {
    // Marking the unit explicit stops later addLayer calls from setting the unit code; the
    // transformer is not rebuilt here.
    unitSettings.explicit = true;
    unitSettings.nominalToMeter = nominalToMeter1;
  }

  public final double getNominalToMeter() {
    return unitSettings.nominalToMeter;
  }

  public final void addLayer(Layer layer) {
    setDirty(true);
    layers.add(layer);
    // Until a unit is explicit, each appended layer's label is passed on as the unit code, and a
    // null label is ignored there.
    if (!unitSettings.explicit) setLengthUnitCode(layer.getLabel());
  }

  public final void insertLayer(int index, Layer layer) {
    setDirty(true);
    // Unlike addLayer, inserting leaves the length unit untouched.
    layers.add(index, layer);
  }

  public final void removeLayer(Layer layer) {
    setDirty(true);
    layers.remove(layer);
  }

  public final Layer getLayer(int i) {
    return (Layer) layers.get(i);
  }

  public final int getLayerCount() {
    return layers.size();
  }

  public final void setAdaptiveProjection(boolean adaptive) {
    // Only stores the flag; ratio and sizes are recomputed at the next size or center change.
    adaptiveProjection = adaptive;
  }

  public final boolean isAdaptiveProjection() {
    return adaptiveProjection;
  }

  public final void setWidthHeightRatio(double ratio) {
    widthHeightRatio = ratio;
  }

  public final double getWidthHeightRatio() {
    return widthHeightRatio;
  }

  public final void setLengthUnitCode(String code) {
    if (code != null) {
      unitSettings.setUnitCode(code);
      // A configured scale is reapplied so that geo height follows the new unit; otherwise the geo
      // size is kept, and setGeoSize does nothing for equal values. For that reason the
      // transformer is rebuilt explicitly afterwards.
      if (scaleSet) setScale(getScale()); else setGeoSize(geoWidth, geoHeight);
      updateTransformer();
    }
  }

  public final String getLengthUnitCode() {
    return unitSettings.unitCode;
  }

  public final void setMapResources(MapResources mapResources) {
        // Close the current map resources if they were not explicitly
        // set in a previous call. This will release resources gracefully
        // for the default case (non set)
    if (!resourcesSet && this.mapResources != null) {
      this.mapResources.close();
    }
    this.mapResources = mapResources;
    // Marks these resources as supplied, so neither a later call here nor close() will close them.
    resourcesSet = true;
  }

  public final MapResources getMapResources() {
    return mapResources;
  }

  public final void setMinScale(int minScale) {
    this.minScale = minScale;
  }

  public final int getMinScale() {
    return minScale;
  }

  public final void setMaxScale(int maxScale) {
    this.maxScale = maxScale;
  }

  public final int getMaxScale() {
    return maxScale;
  }

  public final void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  public final boolean isDirty() {
    return dirty;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getName() {
    return name;
  }

  public final void display2geo(final int displayPos[], double[] geoPos) {
    transformer.display2geo(displayPos, geoPos);
  }

  public final void geo2display(final double[] geoPos, int[] displayPos) {
    transformer.geo2display(geoPos, displayPos);
  }

  private void updateTransformer() {
        // Pseudo pixel size, used when no explicit pixel width is given
    pixelSize = (geoWidth / width) / 8;
    try {
      // Passing the current transformer lets createTransformer reuse it when its type still fits.
      // The empty CRS disables CRS conversion. Geo width 300 over 100 px gives a pixelSize of
      // 0.375. Failures are logged and rethrown wrapped.
      transformer = createTransformer(transformer, pixelSize, pixelSize, "");
    }
    catch (RaveException e) {
      logger.error("Could not create coordinate transformer", e);
      throw PlatformFacade.wrapException(e);
    }
  }

  public final void setUp(int up1) {
    if (up != up1) setDirty(true);
    up = up1;
    // The transformer is rebuilt even when the value is unchanged; only the dirty flag depends on
    // a change.
    updateTransformer();
  }

  public final int getUp() {
    return up;
  }

  public final void setPitch(double pitch1) {
    // Values are clamped into 5..90, so 120 becomes 90 and 2 becomes 5.
    if (pitch1 > 90) pitch1 = 90;
    if (pitch1 < 5) pitch1 = 5;
    if (pitch != pitch1) {
      setDirty(true);
      pitch = pitch1;
      updateTransformer();
    }
  }

  public final double getPitch() {
    return pitch;
  }

  public final CoordinateTransformer createTransformer(CoordinateTransformer tx, double pixelWidth, double pixelHeight, String layerCrs) throws RaveException {
    // A CRS transformer is used only when both the layer and the map have a CRS and they differ.
    // Otherwise the type follows pitch, then rotation, and a transformer of the right type is
    // reused instead of replaced.
    if (layerCrs.length() > 0 && getCrs().length() > 0 && !layerCrs.equals(getCrs())) {
      tx = CrsManager.getInstance().getTransformer(tx, layerCrs, getCrs());
      tx.setProjectionBounds(minX, minY, maxX, maxY);
    }
    else {
      if (pitch != 90) {
        if (tx == null || !(tx instanceof PerspectiveCoordinateTransformer)) {
          tx = new PerspectiveCoordinateTransformer();
        }
      }
      else if (up % 360 == 0) {
        if (tx == null || !(tx instanceof LinearCoordinateTransformer)) {
          tx = new LinearCoordinateTransformer();
        }
      }
      else {
        if (tx == null || !(tx instanceof RotatingCoordinateTransformer)) {
          tx = new RotatingCoordinateTransformer();
        }
      }
    }
    //Use pixelsize if no explicit pixelWidth specified
    if (pixelWidth == 0) {
      // A pixel width of zero means none was given; pixelSize converted by the transformer's
      // nominal length factor is used for both axes.
      pixelWidth = pixelHeight = pixelSize / tx.nominalLengthFactor();
    }
    // The last argument is the display pixel width in nominal units, for example 0.0003 m divided
    // by nominalToMeter.
    tx.setTransform(this.geoCenter[0], this.geoCenter[1], this.geoWidth, this.geoHeight,
            this.width, this.height, pixelWidth, pixelHeight,
            this.getUp(), this.pitch,
            this.displayPixelWidthM / unitSettings.nominalToMeter);
    return tx;
  }

  public final void setCrs(String crs1) {
    crs = crs1;
    // The crs field is stored before validation. An empty value only clears it, while a non-empty
    // one makes that CRS's length unit the map unit, and an unknown CRS becomes an
    // IllegalArgumentException.
    if (crs.length() > 0) {
      try {
        setLengthUnitCode(CrsManager.getInstance().getLengthUnit(crs1));
      } catch (RaveException e) {
        throw new IllegalArgumentException(e.toString());
      }
    }
  }

  public final String getCrs() {
    return crs;
  }

  public final String[] getInfoAt(String[] info, int x1, int y1, int x2, int y2) {
    // A null request asks for every category offered by any PriroTorLayer.
    if (info == null) info = getAllInfoCategories();
    Layer layer;
    String[] pickInfo = new String[info.length];
    // Active PriroTorLayers are visited from the last index down, so a value from a layer nearer
    // the top fills its slot first.
    for (int i = getLayerCount() - 1; i >= 0; i--) {
      if (getLayer(i).isActive() && getLayer(i) instanceof PriroTorLayer) {
        layer = getLayer(i);
        try {
          PriroTorLayer priroTorLayer = (PriroTorLayer) layer;
          String[] requiredAttributes = info;

                    // Get corresponding attributes
          String[] keyAttributes = new String[requiredAttributes.length];
          for (int j = 0; j < requiredAttributes.length; j++) {
            String requested = requiredAttributes[j];
            // The layer's info table maps each category to its own attribute name; categories it
            // lacks stay null and are not looked up.
            String attribute = (String) priroTorLayer.info.get(requested);
            keyAttributes[j] = attribute;
          }

                    // Allocated value array
          String[] values = new String[info.length];

          ObjectArray hitObjects = new ObjectArray();
          priroTorLayer.pick(x1, y1, x2, y2, LAST, hitObjects);

          for (int j = 0; j < keyAttributes.length; j++) {
            String keyAttr = keyAttributes[j];
            if (keyAttr != null) {
              values[j] = PriroTorLayer.findAttribute(hitObjects, keyAttr);
            }
          }

                    // Fill in values not yet found by an upper layer
          String[] target = pickInfo;
          String[] source = values;
          if (target.length != source.length) throw new IllegalArgumentException("target and source arrays cannot have different length");
          // Only empty slots are filled, so a value found in an upper layer is never replaced by a
          // lower one.
          for (int j = 0; j < target.length; j++) if (target[j] == null) target[j] = source[j];
        } catch (Exception e) {
          // A failing layer is logged and skipped; the remaining layers are still queried.
          logger.warning("RaveException thrown during getInfoAt(), cause: " + e.getMessage());
        }
      }
    }
    return pickInfo;
  }

  public final String[] getAllInfoCategories() {
    Vector info = new Vector();
    // Keys are collected from the top layer down without duplicates, so each key appears at the
    // position of the first layer offering it.
    for (int i = getLayerCount() - 1; i >= 0; i--) {
      if (getLayer(i) instanceof PriroTorLayer) {
        PriroTorLayer layer = (PriroTorLayer) getLayer(i);
        addUnique(info, layer.infoKeys());
      }
    }
    String[] infoKeys = new String[info.size()];
    info.copyInto(infoKeys);
    return infoKeys;
  }

  private static void addUnique(Vector store, String[] source) {
        // Transfer String[] elements from array to vector if vector does not yet
        // contain equal value.
    for (int i = 0; i < source.length; i++) {
      String next = source[i];
      boolean exists = store.contains(next);
      if (!exists) store.addElement(next);
    }
  }

  public final void close() {
    // Resources are closed only when the map created them; layers are closed in every case.
    if (!resourcesSet) {
      mapResources.close();
    }
    for (int i = 0; i < this.layers.size(); i++) {
      ((Layer) this.layers.get(i)).close();
    }
  }

  public final MapObject[] pick(int x1, int y1, int x2, int y2, int max) {
    // Layers are visited from the top, each receiving the remaining budget. With max 5 and three
    // hits on the top layer, the next layer may add two. The loop stops once max is reached, and a
    // failing layer is logged while the rest still run.
    synchronized (this) {
      ObjectArray picked = new ObjectArray();
      for (int i = getLayerCount() - 1; i >= 0; i--) {
        Layer layer = getLayer(i);
        try {
          layer.pick(x1, y1, x2, y2, max - picked.size(), picked);
          if (max - picked.size() <= 0) break;
        } catch (Exception e) {
          logger.error(e.toString());
        }
      }
      MapObject[] mapObjects = new MapObject[picked.size()];
      System.arraycopy(picked.getArray(), 0, mapObjects, 0, picked.size());
      return mapObjects;
    }
  }

  public final CoordinateTransformer getCurrentTransformer() {
    try {
      // Builds a fresh transformer on every call. The map CRS is passed as the layer CRS, so no
      // CRS conversion happens, and pixel width 0 selects pixelSize.
      return createTransformer((CoordinateTransformer) null, 0, 0, getCrs());
    } catch (RaveException e) {
      logger.error("GeoMap.getTransformer() failed, " + e);
      throw new RuntimeException(e.getMessage());
    }
  }
}
