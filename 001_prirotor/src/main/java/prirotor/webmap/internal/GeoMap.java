/*
 * Holds the display geometry of a map (center, geographic width and height, pixel size, rotation,
 * tilt) and builds it from a ConfigNode tree. The config-reading constructor first reads the map
 * parameters, then walks the child nodes in document order: resource tags fill the resource
 * tables, and every other tag becomes a layer through createLayer. setGeoHeight and setGeoWidth
 * keep the two geographic sides consistent with the pixel aspect and widthHeightRatio, and each
 * change rebuilds the coordinate transformer. createTransformer picks a CRS-converting,
 * perspective, axis-aligned or rotated transformer from crs, tilt and rotation, and reuses the one
 * passed in when it already has the right type.
 */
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

/**
 * A map read from a configuration: display parameters, resources and layers.
 */

public final class GeoMap
{
    /**
     * Receives the unknown-layer warnings and the transformer failures.
     */
    private static final Logger LOG = Logger.get("prirotor.map.GeoMap");

    /**
     * Width of a display pixel in meters.
     */
    public double displayPixelWidth = 0.0003;

    /**
     * Geographic coordinates of the center of the map display
     */
    public final double[] geoCenter = {0, 0};

    /**
     * The geographic height of the map display.
     */
    public double geoHeight = 0;

    /**
     * The geographic width of the map display.
     */
    public double geoWidth = 0;

    /**
     * Map display width in pixels. For example: 100
     */
    public int width = 100;

    /**
     * Map display height in pixels. For example: 100
     */
    public int height = 100;

    /**
     * Rotation angle of the map in degrees.
     */
    public int rotation;

    /**
     * Any value other than 90 makes createTransformer choose a PerspectiveTransformer; the value
     * itself is passed on to setTransform.
     */
    public double tilt = 90;

    /**
     * Background color of the map.
     */
    public Color background = new Color(255, 255, 255);

    /**
     * Layers in the order they were added; getLayer indexes its elements array directly and
     * getLayerCount reads its size.
     */
    public final ObjectList layers = new ObjectList();

    /**
     * When true, updateLatitudeFactor replaces widthHeightRatio with a latitude-dependent factor
     * every time one geographic side is derived from the other.
     */
    public boolean adaptiveProjection = false;

    /**
     * Extra factor between the geographic and the pixel aspect: geoWidth = geoHeight * width /
     * height * widthHeightRatio.
     */
    public double widthHeightRatio = 1;

    public MapResources resources;

    /**
     * Read from the minScale and maxScale attributes; only readParameters assigns these bounds.
     */
    public int minScale = 1;

    public int maxScale = Integer.MAX_VALUE;

    /**
     * Set to true by every setter and layer change that alters the map; nothing in this class
     * resets it to false.
     */
    public boolean dirty = true;

    private String name = "Unnamed";

    /**
     * The resource constructor sets this to true, but both public constructors set it back to
     * false once construction finishes.
     */
    public boolean initialized = false;

    /**
     * Its nominalToMeter is the value getScale returns, and it divides pixel lengths in
     * setScaleFromPixels; explicitlySet decides whether addLayer may replace its code.
     */
    public LengthUnit scaleSettings;

    public CoordinateTransformer transformer;

    /**
     * The map's CRS code; while it is empty, createTransformer never takes its CRS-conversion
     * branch.
     */
    public String crs = "";

    /**
     * Projection bounds passed to a CRS-converting transformer; unset bounds run from negative
     * infinity up to Double.MAX_VALUE.
     */
    private double
        minX = Double.NEGATIVE_INFINITY,
        minY = Double.NEGATIVE_INFINITY;
    private double
        maxX = Double.MAX_VALUE,
        maxY = Double.MAX_VALUE;

    /** If true, the scale tag has been used in latest configuration. */
    private boolean scaleSet = false;

    /**
     * Creates a map that uses the given resources.
     */
    private GeoMap(MapResources resources)
    {
        // The axis-aligned type matches the default tilt of 90 and rotation of 0, so the first
        // updateTransformer call can reuse it.
        transformer = new AxisAlignedTransformer();
        scaleSettings = new LengthUnit();

        if(!initialized && this.resources != null)
        {
            this.resources.reset();
        }
        this.resources = resources;
        initialized = true;
    }

    /**
     * Creates a map from its configuration.
     *
     * @param map      the map configuration
     * @param resolver used to resolve resource paths of the map configuration
     * @param factory  used to open the datasets of the map
     * @param model    used by the map resources
     */
    public GeoMap(ConfigNode map, PathResolver resolver, DatasetOpener factory, ServiceHandle model)
        throws WebMapException
    {
        // Wraps the helpers in fresh MapResources and delegates to the config-reading constructor,
        // then clears initialized.
        this(map, new MapResources(resolver, factory, model));
        initialized = false;
    }

    /**
     * Maps configuration tag names to layer classes: "CustomLayer" builds a SymbolLayer, while
     * "SymbolLayer" builds a SymbolLayer2. The two line-layer names share one factory, and so do
     * the two label-layer names. Any other name goes to instantiateLayer, which can return null.
     */
    private AbstractMapLayer createLayer(String className, ConfigNode layerSettings)
        throws MapException, WebMapException
    {
        AbstractMapLayer newLayer = null;
        try
        {
            MapResources resources = this.resources;
            if(className.equals("CustomLayer"))
            {
                newLayer = new SymbolLayer(layerSettings, resources);
            }
            else if(className.equals("ArrangingCustomLayer"))
            {
                newLayer = new ArrangedSymbolLayer(layerSettings, resources);
            }
            else if(className.equals("LineLayer") || className.equals("FatLineLayer"))
            {
                newLayer = LineLayerBase.create(layerSettings, resources);
            }
            else if(className.equals("PolygonLayer"))
            {
                newLayer = new PolygonLayer(layerSettings, resources);
            }
            else if(className.equals("LabelLayer") || className.equals("LabelLayer2"))
            {
                newLayer = LabelLayerBase.create(layerSettings, resources);
            }
            else if(className.equals("SymbolLayer"))
            {
                newLayer = new SymbolLayer2(layerSettings, resources);
            }
            else if(className.equals("TextLayer"))
            {
                newLayer = new TextLayer(layerSettings, resources);
            }
            else if(className.equals("HouseNumberLayer"))
            {
                newLayer = new HouseNumberLayer(layerSettings, resources);
            }
            else if(className.equals("WMSLayer"))
            {
                newLayer = new WmsLayer(layerSettings, resources);
            }
            else
            {
                newLayer = instantiateLayer(className, layerSettings, resources);
            }
            return newLayer;
        }
        catch(MapException mapError)
        {
            // A MapException is rethrown unchanged so that the constructor's loop can skip just
            // that layer; the generic catch below would otherwise turn it into a WebMapException
            // that aborts the whole map.
            throw mapError;
        }
        catch(Exception error)
        {
            // Only the message survives; the original exception type and stack trace are dropped.
            throw new WebMapException(error.getMessage());
        }
    }

    /**
     * Returns null after logging when no such class exists, so the caller adds nothing for that
     * tag.
     */
    private AbstractMapLayer instantiateLayer(String className, ConfigNode layerSettings, MapResources resources)
        throws Exception
    {
        AbstractMapLayer newLayer = null;
        try
        {
            // Unlisted names are resolved inside package prirotor.map, so "Foo" loads
            // prirotor.map.Foo, which needs a (ConfigNode, MapResources) constructor.
            Class layerType = getClass().getClassLoader().loadClass("prirotor.map." + className);
            Constructor constructor = layerType.getConstructor(new Class[] { ConfigNode.class, MapResources.class });
            newLayer = (AbstractMapLayer)constructor.newInstance(new Object[] { layerSettings, resources });
        }
        catch(ClassNotFoundException error)
        {
            LOG.error("Warning: Unknown element in configuration: " + className);
        }
        catch(InvocationTargetException error)
        {
            // A constructor failure is unwrapped so that a MapException thrown inside a layer
            // reaches createLayer's MapException catch; a non-Exception Throwable stays wrapped.
            Throwable targetError = error.getTargetException();
            if(targetError instanceof Exception)
            {
                throw (Exception) targetError;
            }
            else
            {
                throw error;
            }
        }
        return newLayer;
    }

    /**
     * Each attribute is read with the current field as its default, so a missing attribute keeps
     * the earlier value. This runs for the root and again for every MapParameters child, and later
     * calls override earlier ones. Width, height and the aspect settings are read before geoWidth
     * and geoHeight, because deriving one side from the other uses them.
     */
    private void readParameters(ConfigNode element)
        throws WebMapException
    {
        name = element.getValue("name", name);
        {
            width = element.getValue("width", width);
            height = element.getValue("height", height);
        }

        displayPixelWidth = element.getValue("displayPixelWidthM", displayPixelWidth);
        {
            geoCenter[0] = element.getValue("geoCenterX", geoCenter[0]);
            geoCenter[1] = element.getValue("geoCenterY", geoCenter[1]);
        }

        // The value "adaptive" switches adaptiveProjection on; any other value is parsed as the
        // numeric ratio.
        if(element.hasValue("widthHeightRatio"))
        {
            if(element.getValue("widthHeightRatio").equals("adaptive"))
            {
                adaptiveProjection = true;
            }
            else
            {
                widthHeightRatio = element.getValue("widthHeightRatio", widthHeightRatio);
            }
        }

        // Read with the current value as default, so an absent attribute keeps the setting from
        // widthHeightRatio, and a present one can switch it off until "projection" switches it on
        // again below.
        adaptiveProjection = element.getValue("loLaCenterProjection", adaptiveProjection);
        minScale = element.getValue("minScale", minScale);
        maxScale = element.getValue("maxScale", maxScale);

        String[] min;
        // minPoint is read as a string array holding x then y, each parsed as a locale-formatted
        // double; it needs at least two elements.
        if((min = element.getValue("minPoint", (String[]) null)) != null)
        {
            minX = WebMapUtils.parseLocaleDouble(min[0]);
            minY = WebMapUtils.parseLocaleDouble(min[1]);
        }

        String[] max;
        if((max = element.getValue("maxPoint", (String[]) null)) != null)
        {
            maxX = WebMapUtils.parseLocaleDouble(max[0]);
            maxY = WebMapUtils.parseLocaleDouble(max[1]);
        }

        if(element.getValue("projection", "").equalsIgnoreCase("adaptive"))
        {
            adaptiveProjection = true;
        }

        // When both sides are given they are stored as they are, without the aspect derivation.
        // When only one is given, its setter derives the other: with width 200, height 100 and
        // ratio 1, geoHeight 10 yields geoWidth 20.
        if(element.hasValue("geoWidth") && element.hasValue("geoHeight"))
        {
            geoWidth = element.getValue("geoWidth", geoWidth);
            geoHeight = element.getValue("geoHeight", geoHeight);
        }
        else
        {
            if(element.hasValue("geoWidth"))
            {
                setGeoWidth(element.getValue("geoWidth", geoWidth));
            }
            if(element.hasValue("geoHeight"))
            {
                setGeoHeight(element.getValue("geoHeight", geoHeight));
            }
        }
        // A new LengthUnit replaces the old one on every call; only an explicitly set unit
        // rebuilds the transformer here, and it also stops addLayer from overwriting its code.
        scaleSettings = new LengthUnit(element);
        if(scaleSettings.explicitlySet)
        {
            updateTransformer();
        }
        background = ColorFontUtil.getColor(element, "background", background);
        // The scale attribute is applied as the geographic height. scaleSet makes setCrs reapply
        // the transformer's scale after a later unit change.
        if(element.hasValue("scale"))
        {
            scaleSet = true;
            setGeoHeight(element.getValue("scale", transformer.getScale()));
        }
    }

    /**
     * Order of work: resources, then parameters, then the Labeler node, then all other children in
     * document order, and last the map's CRS. Layers added in the loop may already have set the
     * unit code from their description before the CRS attribute is looked at.
     */
    private GeoMap(ConfigNode rootNode, MapResources resources)
        throws WebMapException
    {
        this(resources);
        readParameters(rootNode);

        ConfigNode
            node,
            element;
        // The Labeler is configured before the loop so that its class and settings exist before
        // any layer is built; the loop skips this tag.
        if((node = rootNode.getSubNode("Labeler")) != null)
        {
            resources.labelerName = node.getValue("class", resources.labelerName);
            resources.getLabeler().configure(node);
        }

        ConfigNode[]
            children = rootNode.getSubNodes();
        for(int i = 0, n = children.length; i < n; i++)
        {
            String
                className;
            if((className = (element = children[i]).getName()).equals("Labeler"))
            {
            }
            else if(className.equals("MapParameters"))
            {
                // A MapParameters child supplies its own attributes as map parameters.
                readParameters(element);
            }
            else if(className.equals("GeoDatabase"))
            {
                try
                {
                    // Resource failures abort construction, carrying the RaveException's toString
                    // text.
                    resources.resources.addDatabase(element);
                }
                catch(RaveException error)
                {
                    throw new WebMapException(error.toString());
                }
                // A GeoDatabase tag may also carry a background color, which overrides the one
                // read from the parameters.
                background = ColorFontUtil.getColor(element, "background", background);
            }
            else if(className.equals("GeoDataset"))
            {
                try
                {
                    resources.resources.addDataset(element);
                }
                catch(RaveException error)
                {
                    throw new WebMapException(error.toString());
                }
            }
            else if(className.equals("CRS")
                    || className.equals("Crs"))
            {
                try
                {
                    // Installs the CRS in the CrsManager singleton, so a custom CRS declared here
                    // can be named by the map's crs attribute, which is resolved after the loop.
                    CrsManager.getInstance().installCustomCrs(element);
                }
                catch(RaveException error)
                {
                    throw new WebMapException(error.toString());
                }
            }
            else if(className.equals("ResourceColor"))
            {
                Color color;
                // Both a parseable color value and a name are required, otherwise the whole map
                // fails; the entry is stored under its name in primaryTable.
                if((color = ColorFontUtil.getColor(element, "value", (Color) null)) == null)
                {
                    throw new WebMapException("Color tag must have a color value definied.");
                }
                String name;
                if((name = element.getValue("name", (String) null)) == null)
                {
                    throw new WebMapException("Color tag must have a name attribute.");
                }
                NamedColor namedColor = new NamedColor(name, color);
                resources.store.primaryTable.put(namedColor.name, namedColor);
            }
            else if(className.equals("ResourceSymbol"))
            {
                ResourceUrl
                    uri;
                if(!element.hasValue("value"))
                {
                    throw new WebMapException("Symbol tag must have a path or URL value definied.");
                }
                // The value is turned into an absolute path before it is parsed as a resource URL.
                uri = ResourceUrl.parse(element.getAbsolutePathValue("value"));
                String
                    name;
                if((name = element.getValue("name", (String) null)) == null)
                {
                    throw new WebMapException("Symbol tag must have a name attribute.");
                }
                Placemark
                    symbol = new Placemark(name, uri.toString());
                // Anchor offsets are set only when the attribute is present, so the 0 defaults are
                // never used here.
                if(element.hasValue("anchorX"))
                {
                    symbol.setOffsetX(element.getValue("anchorX", 0));
                }
                if(element.hasValue("anchorY"))
                {
                    symbol.setOffsetY(element.getValue("anchorY", 0));
                }
                resources.store.secondaryTable.put(symbol.name, symbol);
            }
            else if(className.equals("ResourceFont"))
            {
                Font
                    font;
                if((font = ColorFontUtil.getFont(element, "value", (Font) null)) == null)
                {
                    throw new WebMapException("Font tag must have a font-description value definied.");
                }
                String
                    name;
                if((name = element.getValue("name", (String) null)) == null)
                {
                    throw new WebMapException("Font tag must have a name attribute.");
                }
                NamedFont fontStyle = new NamedFont(name, font);
                resources.store.tertiaryTable.put(fontStyle.name, fontStyle);
            }
            else
            {
                // Layer tags: a null result (unknown class) is skipped, a MapException silently
                // drops only that layer, and a WebMapException ends construction.
                try
                {
                    AbstractMapLayer layer;
                    if((layer = createLayer(className, element)) != null)
                    {
                        addLayer(layer);
                    }
                }
                catch(MapException ignore)
                {
                }
            }
        }
        String
            crs;
        // "crs" is preferred over "CRS", and both fall back to the current crs field. A
        // RaveException from the length-unit lookup is turned into an IllegalArgumentException so
        // that one catch reports "Unknown CRS: " with the code.
        if((crs = rootNode.getValue("crs", rootNode.getValue("CRS", this.crs))).length() > 0)
        {
            try
            {
                // the map's CRS also decides the length unit
                this.crs = crs;
                if(this.crs.length() > 0)
                {
                    try
                    {
                        setCrs(CrsManager.getInstance().getLengthUnit(crs));
                    }
                    catch(RaveException error)
                    {
                        throw new IllegalArgumentException(error.toString());
                    }
                }
            }
            catch(IllegalArgumentException error)
            {
                throw new WebMapException("Unknown CRS: " + crs);
            }
        }
    }

    /**
     * Constructs a new empty map with default initial parameter values.
     */
    public GeoMap()
    {
        this(new MapResources());
        initialized = false;
    }

    /**
     * Sets the geographic center of the map.
     */
    public final void setGeoCenter(double x, double y)
    {
        // The width is re-derived even though only the center changed, because under
        // adaptiveProjection the width depends on the center latitude.
        if(geoCenter[0] != x || geoCenter[1] != y)
        {
            dirty = true;
            geoCenter[0] = x;
            geoCenter[1] = y;
            updateGeoWidth();
            updateTransformer();
        }
    }

    /**
     * Sets the geographic height of the map.
     */
    public final void setGeoHeight(double height) 
    {
        // With zero display width, the map falls back to a square extent; otherwise the width
        // follows the pixel aspect, for example width 200, height 100, ratio 1.5 and geoHeight 10
        // give geoWidth 30.
        if(geoHeight != height)
        {
            dirty = true;
            geoHeight = height;
            if(width == 0)
            {
                geoWidth = geoHeight;
            }
            else
            {
                updateGeoWidth();
            }
            updateTransformer();
        }
    }

    /**
     * Sets the geographic width of the map; the geographic height follows from the display size.
     */
    public final void setGeoWidth(double width) 
    {
        // Inverse of setGeoHeight: geoHeight = geoWidth * height / width / ratio, so width 200,
        // height 100, ratio 1 and geoWidth 20 give geoHeight 10. The ratio is refreshed first
        // because it feeds the division.
        if(geoWidth != width)
        {
            dirty = true;
            geoWidth = width;
            if(this.width == 0)
            {
                geoHeight = geoWidth;
            }
            else
            {
                updateLatitudeFactor(geoWidth);
                geoHeight = geoWidth * height / this.width / widthHeightRatio;
            }
            updateTransformer();
        }
    }

    private void updateGeoWidth()
    {
        updateLatitudeFactor(geoHeight);
        geoWidth = (geoHeight * width / height) * widthHeightRatio;
    }

    /**
     * The argument is the latitude span (geoHeight or geoWidth) centered on geoCenter[1]. With
     * adaptiveProjection off, the ratio is left untouched.
     */
    private void updateLatitudeFactor(double lat)
    {
        if(adaptiveProjection)
        {
            double
                latitude = geoCenter[1], lat1 = latitude - lat / 2, lat2 = latitude + lat / 2;
            // The edge nearest the equator is chosen: 0 when the span crosses it, the upper edge
            // for southern centers, the lower edge otherwise. Center 60 with span 10 gives edges
            // 55 and 65 and uses 55.
            if(lat1 * lat2 < 0.0) // the interval spans the equator
            {
                lat2 = 0;
            }
            else if(latitude < 0)
            {
                lat2 = lat2;
            }
            else
            {
                lat2 = lat1;
            }

            // Clamping to 65 bounds the factor; because cosine is symmetric, a clamped southern
            // value still gives the right magnitude. 1/cos(55 degrees) is about 1.74.
            if(Math.abs(lat2) > 65.0)
            {
                lat2 = 65.0;
            }
            double h2w = 1.0 / Math.cos(Math.PI * (lat2) / (180.0));
            widthHeightRatio = h2w;
        }
    }

    /**
     * The pixel count times the display height in meters, converted to nominal units: 0.0003 * 100
     * * 1000 = 30 meters, which becomes geoHeight 30 when nominalToMeter is 1.
     */
    public final void setScaleFromPixels(int pixels)
    {
        double
            logicalLength = displayPixelWidth * height * pixels;
        setGeoHeight(logicalLength / scaleSettings.nominalToMeter);
    }

    /**
     * Returns the unit's meter factor, not the transformer's scale.
     */
    public final double getScale()
    {
        return scaleSettings.nominalToMeter;
    }

    /**
     * Unless the unit was set explicitly, each added layer's description becomes the unit code, so
     * the last layer added decides it.
     */
    public final void addLayer(AbstractMapLayer layer)
    {
        dirty = true;
        layers.push(layer);
        if(!scaleSettings.explicitlySet)
        {
            setCrs(layer.getDescription());
        }
    }

    public final void removeLayer(AbstractMapLayer layer)
    {
        dirty = true;
        layers.remove(layer);
    }

    /**
     * n must be below getLayerCount(); the elements array is read without checking the list size.
     */
    public final AbstractMapLayer getLayer(int n)
    {
        return (AbstractMapLayer)layers.elements[n];
    }

    public final int getLayerCount()
    {
        return layers.size;
    }

    /**
     * A null code changes nothing. With a scale attribute set, the geographic height is reset to
     * the transformer's scale after the code changes. The transformer is rebuilt in every non-null
     * case.
     */
    private void setCrs(String crsCode)
    {
        if(crsCode != null)
        {
            scaleSettings.setCode(crsCode);
            if(scaleSet)
            {
                setGeoHeight(transformer.getScale());
            }
            else
            {
                {
                    double
                        w = geoWidth, h = geoHeight;
                    if(geoHeight != h || geoWidth != w)
                    {
                        dirty = true;
                        geoWidth = w;
                        geoHeight = h;
                        updateTransformer();
                    }
                }
            }
            updateTransformer();
        }
    }

    public final void display2geo(int[] display, double[] geo)
    {
        transformer.display2geo(display, geo);
    }

    /**
     * Geographic units per display pixel divided by 8, for example geoWidth 20 over width 200
     * gives 0.0125. createTransformer also reads it when its length factors are 0.
     */
    private double
        pixelSize = 1;
    /**
     * Updates the shared transformer in place when its type still fits. The empty crs argument
     * keeps it out of the CRS-conversion branch, and a failure is logged and rethrown through
     * PlatformSpecifics.
     */
    public void updateTransformer()
    {
        pixelSize = geoWidth / width / 8.0;
        try
        {
            transformer = createTransformer(transformer, pixelSize, pixelSize, "");
        }
        catch(RaveException error)
        {
            LOG.error("Could not create coordinate transformer", error);
            throw PlatformSpecifics.wrapException(error);
        }
    }

    /**
     * A passed transformer of the right type is reconfigured rather than replaced, and a null one
     * is always replaced.
     */
    final CoordinateTransformer createTransformer(
        CoordinateTransformer trans,
        double lengthFactorX,
        double lengthFactorY,
        String crs)
        throws
        RaveException
    {
        // CRS conversion applies only when both codes are non-empty and differ; tilt and rotation
        // then play no part in choosing the type.
        if(crs.length() > 0 && this.crs.length() > 0 && !crs.equals(this.crs))
        {
            trans = CrsManager.getInstance().getTransformer(trans, crs, this.crs);
            trans.setProjectionBounds(minX, minY, maxX, maxY);
        }
        else if(tilt != 90)
        {
            if(trans == null || !(trans instanceof PerspectiveTransformer))
            {
                trans = new PerspectiveTransformer();
            }
        }
        else if(rotation % 360 == 0)
        {
            if(trans == null || !(trans instanceof AxisAlignedTransformer))
            {
                trans = new AxisAlignedTransformer();
            }
        }
        else
        {
            if(trans == null || !(trans instanceof RotatedTransformer))
            {
                trans = new RotatedTransformer();
            }
        }
        // A zero X factor means "derive both": pixelSize divided by the transformer's nominal
        // length factor is used for X and for Y.
        double
            unitsPerDisplayPixelX = lengthFactorX == 0 ? (lengthFactorX = lengthFactorY = pixelSize / trans.nominalLengthFactor()) : lengthFactorX,
            unitsPerDisplayPixelY = lengthFactorY;
        // The last argument is the display pixel width expressed in the unit's nominal length.
        trans.setTransform(
            geoCenter[0],
            geoCenter[1],
            geoWidth,
            geoHeight,
            width,
            height,
            unitsPerDisplayPixelX,
            unitsPerDisplayPixelY,
            rotation,
            tilt,
            displayPixelWidth / scaleSettings.nominalToMeter);

        return trans;
    }

    /**
     * Creates a new geo-display transform for this map.
     */
    public final CoordinateTransformer getTransformer()
    {
        try
        {
            return createTransformer(null, 0, 0, crs);
        }
        catch(RaveException error)
        {
            LOG.error("GeoMap.getTransformer() failed, " + error);
            throw new RuntimeException(error.getMessage());
        }
    }

}
