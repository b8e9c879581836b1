/*
 * Feature layer that fills each feature's polygon, either with a color chosen per feature through
 * an attribute or with a pattern image. Configuration sets the default color, an optional pattern
 * and the mapping from attribute values to colors. Painting pulls each feature's geometry into a
 * sink and merges any holes into one outline. It then closes the outline, transforms it and fills
 * it from reusable int buffers.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class PolygonLayer extends FeatureLayer {
    /**
     * An empty name with green; used as the default color and as the fallback for keyed colors.
     */
    private static final NamedColor DEFAULT_COLOR = new NamedColor("", Color.green);
    private final AttributeTable colors = new AttributeTable(DEFAULT_COLOR);
    /**
     * The buffers start at 200 points and are reused from one feature to the next.
     */
    private int xs[] = new int[200];
    private int ys[] = new int[200];
    private int pointCount = 0;
    private NamedSymbol patternSymbol = null;
    private boolean usePattern = false;
    private static boolean patternsEnabled = false;

    PolygonLayer(ConfigNode node, MapResources resources) throws RaveException, MapException, MapException2 {
        super(node, resources);
        if (node.hasValue("color")) {
            // A '$' value is resolved from the resource tables; otherwise the text is parsed as a
            // color.
            this.colors.defaultValue = ConfigStyles.getColorResource(node, "color", resources, (NamedColor) this.colors.defaultValue);
        }

        if (node.hasValue("pattern")) {
            // An empty pattern value turns patterns off explicitly.
            if (node.getValue("pattern").length() == 0) {
                this.patternSymbol = null;
                this.usePattern = false;
            } else {
                this.patternSymbol = ConfigStyles.getSymbolResource(node, "pattern", resources, this.patternSymbol);
                // Patterns are used only when native support is enabled and the symbol resolved.
                this.usePattern = PlatformSpecifics.isNativeEnabled() && this.patternSymbol != null;
            }
        }

        if (node.hasValue("colorAttribute")) {
            this.colors.bind(this.dataset.getClassByName(this.className), node.getValue("colorAttribute"));
        }

        ConfigNode[] subNodes;
        // Keyed sub-nodes are read only when a color attribute is set; each maps an attribute
        // value to a color, and a sub-node without "value" maps to green.
        if (node.hasValue("colorAttribute")) {
            if ((subNodes = node.getSubNodes("color")) != null) {
                for(int i = 0; i < subNodes.length; ++i) {
                    String key = subNodes[i].getValue("key");
                    NamedColor color = ConfigStyles.getColorResource(subNodes[i], "value", resources, DEFAULT_COLOR);
                    this.colors.setNamedValue(key, color);
                }
            }
        }

    }

    public final void paintFeatures(Graphics graphics, RaveIterator features) throws RaveException {
        if (this.usePattern) {
            // While a pattern is used, no color is ever set, either here or per feature.
            PlatformSpecifics.drawImage(graphics, this.patternSymbol.symbol.getImage());
        } else {
            // The default color is set once here; each feature then sets its own color before
            // filling.
            graphics.setColor(((NamedColor)this.colors.defaultValue).color);
            graphics.setPaintMode();
        }

        GeometrySink sink = features.createOutput();
        PointArray points = new PointArray();
        PointArray merged = new PointArray(2, 0);
        IntList ringEnds = new IntList();

        while(features.fill(sink)) {
            // ringEnds holds the exclusive end index of each ring: the first ring is the outer one
            // and the rest are holes.
            sink.fillPointsWith(points, ringEnds);
            PointArray polygon = points;
            if (ringEnds.size > 1) {
                // append each hole in reverse order and bridge it back to the outer ring, so one polygon can be filled
                merged.resize(points.size() + 2 * (ringEnds.size - 1));
                int outerEnd = ringEnds.values[0];
                int pos;
                for(pos = 0; pos < outerEnd; ++pos) {
                    merged.setX(pos, points.getX(pos));
                    merged.setY(pos, points.getY(pos));
                }

                for(int ring = 1; ring < ringEnds.size; ++ring) {
                    int ringStart = ringEnds.values[ring - 1];
                    int ringLast = ringEnds.values[ring] - 1;
                    int holeStart = pos;
                    // Holes are copied last point first, reversing their stored order.
                    for(int j = ringLast; j >= ringStart; --j) {
                        merged.setX(pos, points.getX(j));
                        merged.setY(pos++, points.getY(j));
                    }

                    // Closes the hole, then returns to the outer ring's last point before the next
                    // hole begins.
                    merged.setX(pos, merged.getX(holeStart));
                    merged.setY(pos++, merged.getY(holeStart));
                    merged.setX(pos, merged.getX(outerEnd - 1));
                    merged.setY(pos++, merged.getY(outerEnd - 1));
                }

                polygon = merged;
            }

            // Closes the outline by repeating the first point when it differs from the last.
            if (polygon.size() > 0 && (polygon.getX(0) != polygon.getX(polygon.size() - 1) || polygon.getY(0) != polygon.getY(polygon.size() - 1))) {
                polygon.resize(polygon.size() + 1);
                polygon.setX(polygon.size() - 1, polygon.getX(0));
                polygon.setY(polygon.size() - 1, polygon.getY(0));
            }

            // The points are read back from polygon afterwards, so transformArray acts on the
            // array itself.
            this.transformArray(polygon);
            int size;
            if ((size = polygon.size()) != 0) {
                // The buffers grow to the exact size needed and are never shrunk.
                if (this.xs.length < size) {
                    this.xs = new int[size];
                    this.ys = new int[size];
                }

                this.pointCount = size;
                for(int i = 0; i < size; ++i) {
                    this.xs[i] = polygon.getX(i);
                    this.ys[i] = polygon.getY(i);
                }

                if (!this.usePattern) {
                    // The color comes from the attribute table for the feature currently in the
                    // sink.
                    graphics.setColor(((NamedColor)this.colors.getValueFor(sink)).color);
                }

                if (this.pointCount != 0) {
                    graphics.fillPolygon(this.xs, this.ys, this.pointCount);
                }
            }
        }

    }
}
