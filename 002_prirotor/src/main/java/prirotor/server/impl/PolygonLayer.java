/*
 * Fills each polygon from the iterator with one color, or with a native pattern when one is
 * configured and available. Configuration sets the default color, the pattern, and an optional
 * color attribute that maps attribute keys to colors in colorMap. drawFeatures merges every
 * polygon's holes into its outer ring, closes the ring, converts it to display coordinates, and
 * copies it into reusable int arrays for Graphics.fillPolygon. Without a pattern the fill color is
 * chosen per object from colorMap; with a pattern the pattern is applied once before the loop.
 */
package prirotor.server.impl;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/** <p>Class PolygonLayer fills polygon geoobjects with the configured color or pattern.</p>
 */
public final class PolygonLayer extends PriroTorLayer
{
    private static boolean colorsApplied = false;

    private static final NamedColor defaultColor =
        new NamedColor("", Color.green);

    /**
     * Holds the default fill color plus any per-key colors; it starts with the shared green
     * default.
     */
    private final AttributeTable colorMap = new AttributeTable(defaultColor);

    public PolygonLayer(final ConfigNode el, final MapResources resources) throws Exception
    {
        super(el, resources);

        applyStyle(el, resources);

        // Key-to-color entries are read only when a color attribute is set; a value that cannot be
        // resolved falls back to green.
        if (el.hasValue("colorAttribute"))
        {
            ConfigNode[] list = el.getSubNodes("color");

            if (list != null)
            {
                for (int i = 0; i < list.length; i++)
                {
                    String key = list[i].getValue("key");
                    NamedColor value = StyleParser.getResourceColor(list[i],
                        "value", resources, defaultColor);

                    colorMap.setValueByKey(key, value);
                }
            }
        }
    }

    private void applyStyle(ConfigNode el, final MapResources resources) throws ConfigException2
    {
        if (el.hasValue("color"))
        {
            // The current default is passed as the fallback, so an unresolvable color leaves the
            // previous default in place.
            colorMap.defaultValue = StyleParser.getResourceColor(el,
                "color", resources, (NamedColor) colorMap.defaultValue);
        }

        if (el.hasValue("pattern"))
        {
            final String str = el.getValue("pattern");
            usePattern = false;
            // An empty pattern value removes the pattern and switches back to color filling.
            if (str.length() == 0)
            {
                pattern = null;
            }
            else
            {
                pattern = StyleParser.getResourceSymbol(el,
                    "pattern", resources, pattern);

                // The pattern is used only when the native platform implementation is present and
                // the symbol resolved; otherwise colors are used.
                usePattern = PlatformFacade.isImplAvailable() &&
                    (pattern != null);
            }
        }

        if (el.hasValue("colorAttribute"))
        {
            colorMap.bindAttribute(dataset.classObjectByName(className),
                el.getValue("colorAttribute"));
        }
    }

    @Override
    public final String getProperty(String key)
    {
        if ("color".equals(key))
        {
            return colorMap.defaultValue.toString();
        }
        else if ("colorAttribute".equals(key))
        {
            return colorMap.name;
        } // if

        else if ("pattern".equals(key))
        {
            return StyleParser.stringOf(pattern);
        } // if

        else
        {
            return super.getProperty(key);
        }
    }

    /** <p>Applies all configuration paramaters in <class>el</class> (also super classes inspected).</p>
     */
    @Override
    public final void setProperties(ConfigNode el) throws ConfigException2
    {
        applyStyle(el, null);

        super.setProperties(el);
    }

    /**
     * Reusable coordinate buffers for fillPolygon; they grow to the largest polygon seen and never
     * shrink, and N gives the number of valid entries.
     */
    private int xs[] = new int[200];
    private int ys[] = new int[200];
    private int N = 0;

    private int bufferX[] = new int[200];
    private int bufferY[] = new int[200];
    private int bufferCount = 0;

    private NamedSymbol pattern = null;
    private boolean usePattern = false;

    /** <p>Fills every polygon delivered by the iterator; holes are joined into the outer ring.</p>
     */
    @Override
    public final void drawFeatures(Graphics g, GeoIterator iterator) throws RaveException
    {
        if (usePattern)
        {
            // With a pattern, the per-object color step below is skipped, so every polygon gets
            // this same pattern.
            PlatformFacade.drawImageNative(g, pattern.symbol.getImage());
        }
        else
        {
            g.setColor(((NamedColor) colorMap.defaultValue).color);
            g.setPaintMode();
        }

        GeoObject geoobject = iterator.createGeoObject();

        PointArray point_array = new PointArray();
        PointArray temp_array = new PointArray(2, 0);
        IntArray polygons_array = new IntArray();

        while (iterator.next(geoobject))
        {
            geoobject.complexGeometry(point_array, polygons_array);

            PointArray polygon = point_array;

            // polygons_array holds each ring's end offset in point_array, with the outer ring
            // first; two extra points are reserved per hole for the bridge. Example: outer ring of
            // 5 points and one 4-point hole gives [5, 9] and 9 + 2 = 11 slots.
            if (polygons_array.size() > 1) /* join holes into the outer ring */
            {
                int toIndex = 0;
                temp_array.resize(point_array.size() + 
					2 * (polygons_array.size() - 1));

                for (int i = 0, end = polygons_array.get(0); i < end; i++)
                {
                    temp_array.setX(toIndex, point_array.getX(i));
                    temp_array.setY(toIndex++, point_array.getY(i));
                } // setup outter ring

                // Each hole is copied in reverse, then its first copied point is repeated to close
                // it, and the outer ring's last point is appended to return along the same seam.
                // In the example, slots 5..8 take points 8..5, slot 9 repeats slot 5, and slot 10
                // repeats slot 4.
                for (int s = 1; s < polygons_array.size(); s++)
                {
                    int start = polygons_array.get(s - 1);
                    int end = polygons_array.get(s);
                    int j = toIndex;
                    
					for (int i = end - 1; i >= start; i--)
                    {
                        temp_array.setX(toIndex, point_array.getX(i));
						temp_array.setY(toIndex++, point_array.getY(i));
                    }

                    temp_array.setX(toIndex, temp_array.getX(j));
					temp_array.setY(toIndex++, temp_array.getY(j));

                    temp_array.setX(toIndex, temp_array.getX(polygons_array.get(0)-1));
					temp_array.setY(toIndex++, temp_array.getY(polygons_array.get(0)-1));
                }

                polygon = temp_array;
            }

            // A ring whose last point differs from its first gets the first point appended; this
            // may grow point_array itself when no holes were merged.
            if (polygon.size() > 0 && ((polygon.getX(0) != polygon.getX(polygon.size() - 1))
                    || (polygon.getY(0) != polygon.getY(polygon.size() - 1))))
            {
                polygon.resize(polygon.size() + 1);
                polygon.setX(polygon.size() - 1, polygon.getX(0));
				polygon.setY(polygon.size() - 1, polygon.getY(0));
            } // if close polygon

            // Converts the merged ring from dataset to display coordinates before its points are
            // copied into the int buffers.
            datasetToDisplayArray(polygon);

            // get length:
           
			int nPoints = polygon.size();

            if (nPoints != 0)
            {
                // Both buffers are replaced only when too small, so old entries beyond N may
                // remain and are ignored by fillPolygon.
                if (xs.length < nPoints)
                {
                    xs = new int[nPoints];
                    ys = new int[nPoints];
                }

                N = nPoints;

                // create AWT polygon:
                for (int i = 0; i < nPoints; i++)
                {
                    xs[i] = polygon.getX(i);
                    ys[i] = polygon.getY(i);
                }

                if (!usePattern)
                {
                    // per-object color from the color attribute:
                    g.setColor(((NamedColor) colorMap.getValueFor(geoobject)).color);
                } // if

                if (N != 0)
                {
                    g.fillPolygon(xs, ys, N);
                } // draw
            }
        }
    }
}
