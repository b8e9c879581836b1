/*
 * Draws each feature from a GeoIterator as a small square, polyline or filled polygon, each
 * colored by a rule chosen for debugging. The constructor and setProperties read options through
 * applyConfig. drawFeatures copies each feature's converted coordinates into int buffers and picks
 * a palette index from the tile number, a bound attribute or the feature's running count. The
 * coordinate buffers are fields, so they persist and are reused across features and calls.
 */
package prirotor.map;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.ClassObject;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.AttributeTable;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.PriroTorLayer;
import prirotor.server.impl.StyleParser;

public class DebugLayer extends PriroTorLayer {

    private AttributeTable palette;
    /**
     * Both buffers start at 200 entries and only grow; only the first pointCount entries belong to
     * the current feature.
     */
    private int[] xCoords = new int[200]; //for drawing
    private int[] yCoords = new int[200];
    private int pointCount = 0;

    private int attributeType;
    /**
     * Short.MAX_VALUE means no color attribute is bound, which drawFeatures tests before reading
     * attributes.
     */
    private short attributeId = Short.MAX_VALUE;

    private boolean tileColors = false;
    private boolean xorMode = false;
    private Color lineColor;

    public DebugLayer(ConfigNode cfg, MapResources res) throws Exception {
        super(cfg, res);
        applyConfig(cfg);

        palette = new AttributeTable(lineColor);
        if (cfg.hasValue("colorAttribute")) {
            palette.bindAttribute(dataset.classObjectByName(className), cfg.getValue("colorAttribute"));

            String colorAttrName = cfg.getValue("colorAttribute");
            ClassObject mainClass = dataset.classObjectByName(className);
            attributeId = mainClass.getAttributeId(colorAttrName);
            ClassObject attrClass = mainClass.getAttributeClass(attributeId);
            // Strings get code 13 so drawFeatures hashes them; other types keep their primitive
            // type code for the switch.
            attributeType = attrClass.isString() ? 13 : (int)attrClass.getPrimitiveType();
        }

        // Set up colors
        int index = 0;
        // Index is r*12 + g*3 + b, filling 36 entries; for example index 5 is r=0, g=1, b=2,
        // giving Color(0, 80, 240).
        for (int r = 0; r < 3; r++)
            for (int g = 0; g < 4; g++)
                for (int b = 0; b < 3; b++)
                    palette.setValue(index++, new Color(r*120, g*80, b*120));
    }

    /**
     * Runs before the palette is built, so lineColor is set when it becomes the palette default;
     * absent keys keep the current tileColors and xor values.
     */
    private void applyConfig(ConfigNode cfg) throws ConfigException2 {
        tileColors = cfg.getValue("tileColors", tileColors);        //color features by their tile number
        xorMode = cfg.getValue("xor", xorMode);

        // Default color is set through 'color' parameter.
        lineColor = StyleParser.parseColor(cfg.getValue("color", "0 0 0"));
    }

    @Override
    public String getProperty(String key) {
        // Answers "true" or "false" from the field rather than from the stored configuration.
        if ("tileColors".equals(key))
            return "" + tileColors;
        else
            return super.getProperty(key);
    }

    @Override
    public void setProperties(ConfigNode properties) throws ConfigException2 {
        // Local options are read before the superclass applies the rest.
        applyConfig(properties);
        super.setProperties(properties);
    }

    @Override
    public final void drawFeatures(Graphics g, GeoIterator it) throws RaveException {
        Color defaultColor = (Color)palette.defaultValue;
        if (xorMode)
            g.setXORMode(defaultColor);
        else {
            g.setPaintMode();
            g.setColor(defaultColor);
        }

        GeoObject feat = it.createGeoObject();
        PointArray coords = new PointArray();
        int featureIndex = 0;
        int color;

        short baseType = it.getClassObject().getBaseType();

        while (it.next(feat)) {
            feat.lineGeometry(coords);
            datasetToDisplayArray(coords);

            int nCoords;
            // Empty geometries are skipped without advancing featureIndex, so they do not shift
            // later colors.
            if ((nCoords = coords.size()) == 0)
                continue;

            if (xCoords.length < nCoords) {
                xCoords = new int[nCoords];
                yCoords = new int[nCoords];
            }
            pointCount = nCoords;

            for (int i = 0; i < nCoords; i++) {
                xCoords[i] = coords.getX(i);
                yCoords[i] = coords.getY(i);
            }

            // The chosen value is mixed below; for example 37 gives 37 >> 5 = 1, then (37 ^ 1) &
            // 31 = 4.
            if (tileColors) {
                // The upper 32 bits of the id serve as the tile number, so id 0x0000000500000009
                // gives tile 5.
                int tile = (int)(feat.getId() >> 32);
                color = tile;
            } else if (attributeId != Short.MAX_VALUE) {
                // Stays -1 for type codes not listed; -1 >> 5 is still -1, so the mix yields 0 and
                // palette entry 0 is used.
                color = -1;
                switch (attributeType) {
                case 4:
                    color = feat.getAttribute(attributeId).getByte();
                    break;
                case 2:
                    color = feat.getAttribute(attributeId).getShort();
                    break;
                case 12:
                    color = feat.getAttribute(attributeId).getShort();
                    break;
                case 0:
                    color = feat.getAttribute(attributeId).getInt();
                    break;
                case 13:
                    color = feat.getAttribute(attributeId).getString().hashCode();
                    break;
                }
            } else
                color = featureIndex;

            // Mix the value's bits to pick one of the first 32 palette colors
            Color c = (Color)palette.getValue((color ^ (color >> 5)) & 31);
            if (xorMode)
                g.setXORMode(c);
            else
                g.setColor(c);

            // featureIndex counts drawn features, so the default rule cycles neighbouring features
            // through different colors.
            if (pointCount != 0) {
                switch (baseType) {
                case 1:
                case 4:
                case 7:
                    // A 6 by 6 box centred on the first coordinate marks the feature.
                    g.drawRect(xCoords[0]-3, yCoords[0]-3, 6, 6);
                    break;
                case 2:
                case 5:
                case 8:
                    g.drawPolyline(xCoords, yCoords, coords.size());
                    break;
                case 3:
                case 6:
                case 9:
                    // fillPolygon closes the outline from the last point back to the first.
                    g.fillPolygon(xCoords, yCoords, coords.size());
                }
                featureIndex++;
            }
        }
    }
}
