/*
 * Fills polygon features, either with a color resolved per feature or with a pattern image.
 * drawFeatures walks the cursor and flattens each feature's rings into one point path, appending
 * each hole in reverse and bridging back to the outer ring. It closes the path, applies toDisplay,
 * copies the points into int buffers and calls Graphics.fillPolygon. The buffers are reused across
 * calls and only ever grow.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class PolygonLayer extends LayerBase {

    private static boolean patternWarned = false;

    // Private fields

    private static final NamedColor defaultColor = new NamedColor("", Color.green);

    /**
     * Resolves each feature's color; its default is green unless "color" is configured.
     */
    private final AttributeTable colorStyle = new AttributeTable(defaultColor);

    /**
     * Grown when a feature needs more points than they hold, and never shrunk.
     */
    private int[] xPoints = new int[200],
                  yPoints = new int[200];
    private int pointCount = 0;

    private Placemark patternSymbol = null;
    private boolean usePattern = false;

    PolygonLayer(ConfigNode node, MapResources res)
            throws RaveException, MapException, WebMapException {
        super(node, res);

        if (node.hasValue("color"))
            this.colorStyle.defaultValue = ColorFontUtil.getColorResource(node, "color", res,
                    (NamedColor)this.colorStyle.defaultValue);

        if (node.hasValue("pattern")) {
            // An empty pattern value explicitly turns patterns off.
            if (node.getValue("pattern").length() == 0) {
                this.patternSymbol = null;
                this.usePattern = false;
            }
            else {
                this.patternSymbol = ColorFontUtil.getSymbolResource(node, "pattern", res, this.patternSymbol);
                // A pattern is used only when native support exists and the symbol resolved.
                this.usePattern = PlatformSpecifics.isNativeAvailable() && this.patternSymbol != null;
            }
        }

        if (node.hasValue("colorAttribute"))
            this.colorStyle.bindColumn(this.dataset.classNamed(this.className),
                    node.getValue("colorAttribute"));

        // Get custom colour fields if available.
        if (node.hasValue("colorAttribute")) {
            ConfigNode[] colorNodes = node.getSubNodes("color");
            if (colorNodes != null) {
                for (int i = 0; i < colorNodes.length; i++) {
                    String key = colorNodes[i].getValue("key");
                    // A sub-node lacking "value" falls back to the green default.
                    NamedColor color = ColorFontUtil.getColorResource(colorNodes[i], "value", res, defaultColor);
                    this.colorStyle.setField(key, color);
                }
            }
        }
    }

    public final void drawFeatures(Graphics g, Cursor2 cur) throws RaveException {

        // The pattern is set once per draw, and per-feature colors are skipped below.
        if (usePattern)
            PlatformSpecifics.setPattern(g, this.patternSymbol.symbol.getImage());
        else {
            g.setColor(((NamedColor)this.colorStyle.defaultValue).color);
            g.setPaintMode();
        }

        GeometryBuilder builder = cur.createBuilder();
        // One point array is reused for every feature.
        PointArray points = new PointArray();
        /*
         * If there are rings then we convert the ring indices to geometry
         * indices.
         */
        PointArray fixed = new PointArray(2, 0);
        IntList ringIdx =  new IntList();

        while (cur.fillBuilder(builder)) {
            builder.setPointsAndRings(points, ringIdx);

            PointArray geom = points;
            // ringIdx holds each ring's exclusive end index, so more than one entry means there
            // are holes.
            if (ringIdx.size > 1) {
                // resize fixed array
                fixed.resize(points.size() + 2 * (ringIdx.size - 1));

                int j = 0;
                int resultPtIdx = 0;
                int ringCloseIdx = ringIdx.values[j];
                for (int i = j; i < ringCloseIdx; i++, resultPtIdx++) {
                    fixed.setX(resultPtIdx, points.getX(i));
                    fixed.setY(resultPtIdx, points.getY(i));
                }
                for (j = 1; j < ringIdx.size; j++) {
                    int ringStartIdx = j-1;
                    // subLength is where this ring starts in points, which is the previous ring's
                    // end.
                    int subLength = ringIdx.values[ringStartIdx];

                    ringCloseIdx = ringIdx.values[j] - 1;
                    int ringFirstPt = resultPtIdx;

                    // append this ring in reverse order
                    for (int i = ringCloseIdx; i >= subLength; i--, resultPtIdx++) {
                        fixed.setX(resultPtIdx, points.getX(i));
                        fixed.setY(resultPtIdx, points.getY(i));
                    }
                    // close the ring
                    fixed.setX(resultPtIdx, fixed.getX(ringFirstPt));
                    fixed.setY(resultPtIdx, fixed.getY(ringFirstPt));
                    resultPtIdx++;
                    // add final main ring point again
                    fixed.setX(resultPtIdx, fixed.getX(ringIdx.values[0]-1));
                    fixed.setY(resultPtIdx, fixed.getY(ringIdx.values[0]-1));
                    resultPtIdx++;
                }
                geom = fixed;
            }
            // make sure the closing point is present
            if (geom.size() > 0 && (geom.getX(0) != geom.getX(geom.size()-1) || geom.getY(0) != geom.getY(geom.size()-1))) {
                // resize to fit closing point
                geom.resize(geom.size() + 1);
                geom.setX(geom.size()-1, geom.getX(0));
                geom.setY(geom.size()-1, geom.getY(0));
            }
            toDisplay(geom);

            // The sizes and coordinates read below are those after toDisplay.
            int sz = geom.size();
            // Empty features draw nothing.
            if (sz == 0)
                continue;
            if (xPoints.length < sz) {
                xPoints = new int[sz];
                yPoints = new int[sz];
            }
            pointCount = sz;

            for (int i = 0; i < sz; i++) {
                xPoints[i] = geom.getX(i);
                yPoints[i] = geom.getY(i);
            }

            // The color is resolved from the current feature's attributes through the builder.
            if (!usePattern)
                g.setColor(((NamedColor)this.colorStyle.resolveValue(builder)).color);

            if( pointCount != 0 )
                g.fillPolygon(xPoints, yPoints, pointCount);
        }
    }
}
