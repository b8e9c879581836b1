/*
 * Draws line features as polylines, with stroke width and dash pattern taken from layer defaults
 * or from per-feature attributes. The constructor and setProperties both run applyConfig to fill
 * the dashPattern table. prepare must run before drawFeatures, because it computes the xScale and
 * yScale that the perspective path needs. drawFeatures picks one of four paths: plain fast
 * drawing, perspective rendering, a per-feature stroke loop, or one shared stroke for all
 * features. The xCoords and yCoords arrays are scratch buffers that every path except the
 * perspective one shares.
 */
package prirotor.server.impl;

import java.awt.Graphics;
import java.util.StringTokenizer;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapComponent;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class DashedLine extends AbstractLineLayer {
    /**
     *  Contains dash patterns for plain or resource-dependant rendering.
     */
    private final AttributeTable dashPattern = new AttributeTable(null);

    /**
     * Pixel-to-dataset ratios computed in prepare; only the perspective branch of drawFeatures
     * multiplies widths by them.
     */
    private float xScale;
    private float yScale;

    /**
     * Scratch buffers that are refilled for each feature and grown by ensureCapacity when a
     * feature has more than their length in points.
     */
    private int[] xCoords = new int[200];
    private int[] yCoords = new int[200];

    /**
     * The per-key dash entries are read only when a dashesAttribute is configured; otherwise the
     * sub-nodes named dashes are ignored.
     */
    DashedLine(ConfigNode node, MapResources resources) throws Exception {
        super(node, resources);
        applyConfig(node);
        ConfigNode[] subNodes;
        if (node.hasValue("dashesAttribute") && ((subNodes = node.getSubNodes("dashes")) != null))
            for (int i = 0; i < subNodes.length; i++) {
                String value = subNodes[i].getValue("key");
                // A sub-node with no value reads as "", which parseDashes turns into a null
                // pattern for that key.
                int[] pattern = parseDashes(subNodes[i].getValue("value", ""));
                dashPattern.setValueByKey(value, pattern);
            }
    }

    /**
     * Shared by the constructor and setProperties, so reconfiguring can rebind the attribute and
     * replace or clear the default pattern.
     */
    private void applyConfig(ConfigNode node) throws ConfigException2 {
        if (node.hasValue("dashesAttribute"))
            dashPattern.bindAttribute(dataset.classObjectByName(className), node.getValue("dashesAttribute"));
        if (node.hasValue("dashes")) {
            String dashes = node.getValue("dashes", "");
            // A blank dashes value clears the default pattern to null instead of reaching
            // parseDashes.
            if (dashes.trim().length() == 0)
                dashPattern.defaultValue = null;
            else
                dashPattern.defaultValue = parseDashes(dashes);
        }
    }

    @Override
    public final String getProperty(String s) {
        // Rebuilds the config text from the default pattern, e.g. [4, 2] gives "4 2" and a null
        // pattern gives "".
        if ("dashes".equals(s)) {
            int[] dashes = (int[]) dashPattern.defaultValue;
            String dashString = "";
            if (dashes != null) {
                for (int i = 0; i < dashes.length; i++) {
                    if (i != 0)
                        dashString += " ";
                    dashString += dashes[i];
                }
            }
            return dashString;
        } else if ("dashesAttribute".equals(s)) {
            return dashPattern.name;
        } else
            return super.getProperty(s);
    }

    @Override
    public final void setProperties(ConfigNode node) throws ConfigException2 {
        applyConfig(node);
        super.setProperties(node);
    }

    /**
     * Splits on whitespace, so "6  3 2" gives [6, 3, 2]; no tokens give null rather than an empty
     * array, and any non-integer token fails the whole value.
     */
    private static int[] parseDashes(String dashes) throws ConfigException2 {
        StringTokenizer st = new StringTokenizer(dashes);
        int nTokens = st.countTokens();
        if (nTokens == 0)
            return null;
        int[] dashArray = new int[nTokens];
        try {
            for (int i = 0; i < nTokens; i++)
                dashArray[i] = Integer.parseInt(st.nextToken());
        } catch (NumberFormatException e) {
            throw new ConfigException2("Non-numeric values in 'dashes' attribute!");
        }
        return dashArray;
    }

    @Override
    public final void drawFeatures(Graphics graphics, GeoIterator iterator) throws RaveException {
        graphics.setPaintMode();
        GraphicsState graphicsState = new GraphicsState(graphics, needsAntialias());
        graphics.setColor(getDefaultColor());
        /**
         *  Default width (in pixels). This is used when it is unspecified for an object via a width attribute.
         */
        int defaultWidth = getDefaultWidth() * getLineLimit() >> 8;
        // defaultWidth above is (width * limit) / 256 because * binds tighter than >>, e.g. 4 *
        // 512 >> 8 = 8; defaultDashes is null when no pattern is configured.
        int[] defaultDashes = (int[]) dashPattern.defaultValue;
        // Per-feature strokes are needed when either width or dash pattern comes from an
        // attribute.
        boolean varyingStroke = hasWidthAttribute() || dashPattern.hasValues();

        // While the user is interacting and useThinLines() is true, strokes are skipped and lines
        // are drawn with the current plain stroke to keep redraws fast.
        if (useThinLines() && isInteracting()) {
            drawPlain(graphics, iterator);
        } else if (getTransformer() instanceof PerspectiveCoordinateTransformer) {
            // process via perspective rendering

            GeoObject g = iterator.createGeoObject();
            // This branch uses no Java2D stroke; it scales widths by xScale and yScale from
            // prepare, so prepare must have run first.
            PointArray pa = new PointArray();

            ThickPolylineRenderer _3dLine = new ThickPolylineRenderer();
            _3dLine.graphics = graphics;
            _3dLine.transformer = getTransformer();

            while (iterator.next(g)) {
                g.lineGeometry(pa);

                graphics.setColor(getColor(g));

                int width;
                // Widths under 2 are used unscaled; others become width * limit * 3 / 512, e.g. 4
                // * 256 * 3 >> 9 = 6, before scaling per axis.
                if ((width = getWidthFor(g)) < 2)
                    _3dLine.setSize(width, width);
                else {
                    width = (width * getLineLimit() * 3) >> 9;

                    _3dLine.setSize((int) (xScale * width), (int) (yScale * width));
                }

                _3dLine.drawPolyline(pa, 0, pa.size());
            }
        } else if (varyingStroke) {
            Object stateHandle = PlatformFacade.saveGraphicsState(graphics);
            GeoObject g = iterator.createGeoObject();
            PointArray pa = new PointArray();

            // Width, dash and color each vary only when backed by an attribute; otherwise the
            // defaults stay in force.
            boolean varyingWidth = hasWidthAttribute();
            boolean varyingDash = dashPattern.hasValues();
            boolean varyingColor = hasColorAttribute();

            // Sentinels that make the first feature set a stroke: -1 differs from a computed
            // width, and the empty array differs from any pattern, since parseDashes never returns
            // one.
            int currentWidth = -1;
            int[] currentDashes = new int[0];

            while (iterator.next(g)) {
                g.lineGeometry(pa);
                // Converts the points to display coordinates; features left with no points are
                // skipped before any stroke or color change.
                datasetToDisplayArray(pa);
                if (pa.size() == 0)
                    continue;

                if (varyingColor)
                    graphics.setColor(getColor(g));

                int width = varyingWidth ? getWidthFor(g) : defaultWidth;
                int[] dashes = varyingDash ? (int[]) dashPattern.getValueFor(g) : defaultDashes;

                // The stroke is rebuilt only on a width change, or when only the pattern may have
                // changed; with equal widths control falls through to the dash comparison.
                if (varyingWidth && (width != currentWidth))
                    PlatformFacade.restoreGraphicsState(graphics, PlatformFacade.createNativeHandle(width, dashes));
                else if (varyingDash) {
                    boolean sameArray = false;
                    // Two nulls count as the same, a null and an array differ, and two arrays
                    // match only when they have equal length and equal elements.
                    if ((dashes == null) && (currentDashes == null) || (dashes != null) && (currentDashes != null)) {
                        sameArray = (dashes == null) && (currentDashes == null);
                        if ((dashes != null) && (currentDashes != null)) {
                            sameArray = true;
                            if (dashes.length != currentDashes.length)
                                sameArray = false;
                            else
                                for (int i = 0; i < dashes.length; i++) {
                                    if (dashes[i] == currentDashes[i])
                                        continue;
                                    sameArray = false;
                                    break;
                                }
                        }
                    }
                    if (!sameArray)
                        PlatformFacade.restoreGraphicsState(graphics, PlatformFacade.createNativeHandle(width, dashes));
                }
                // Remembered so that the next feature rebuilds the stroke only when its values
                // change.
                currentWidth = width;
                currentDashes = dashes;

                int nPoints = pa.size();
                ensureCapacity(nPoints);
                for (int i = 0; i < nPoints; i++) {
                    xCoords[i] = pa.getX(i);
                    yCoords[i] = pa.getY(i);
                }
                graphics.drawPolyline(xCoords, yCoords, nPoints);
            }
            // Puts back the stroke that was saved before the loop, so that per-feature strokes do
            // not leak out of this layer.
            PlatformFacade.restoreGraphicsState(graphics, stateHandle);
        } else {
            Object stateHandle = PlatformFacade.saveGraphicsState(graphics);
            // One stroke built from the defaults serves every feature; drawPlain then only varies
            // the color.
            PlatformFacade.restoreGraphicsState(graphics, PlatformFacade.createNativeHandle(defaultWidth, defaultDashes));
            drawPlain(graphics, iterator);
            PlatformFacade.restoreGraphicsState(graphics, stateHandle);
        }

        // Undoes the state captured on entry by GraphicsState.
        graphicsState.restore();
    }

    @Override
    public final void prepare(boolean firstTime, boolean copyState, MapComponent source) throws Exception {
        super.prepare(firstTime, copyState, source);

        // Each ratio is the inverse of factor * pixels / geo extent on its axis, so that widths
        // are scaled per axis in perspective drawing.
        xScale = 1f / (float) (dataset.getFactor(0) * getTransformer().getWidth() / getTransformer().getGeoWidth());
        yScale = 1f / (float) (dataset.getFactor(1) * getTransformer().getHeight() / getTransformer().getGeoHeight());
    }

    /**
     * Draws each feature with whatever stroke is current on graphics; only the color may change
     * per feature.
     */
    private final void drawPlain(Graphics graphics, GeoIterator iterator) throws RaveException {
        GeoObject g = iterator.createGeoObject();
        PointArray pa = new PointArray();

        // The loop is split on the color test so that the no-attribute case never calls getColor.
        if (!hasColorAttribute()) {
            while (iterator.next(g)) {
                g.lineGeometry(pa);

                datasetToDisplayArray(pa);
                if (pa.size() == 0)
                    continue;

                int nPoints = pa.size();
                ensureCapacity(nPoints);
                for (int i = 0; i < nPoints; i++) {
                    xCoords[i] = pa.getX(i);
                    yCoords[i] = pa.getY(i);
                }

                graphics.drawPolyline(xCoords, yCoords, nPoints);
            }
        } else {
            while (iterator.next(g)) {
                g.lineGeometry(pa);

                datasetToDisplayArray(pa);
                if (pa.size() == 0)
                    continue;

                graphics.setColor(getColor(g));

                int nPoints = pa.size();
                ensureCapacity(nPoints);
                for (int i = 0; i < nPoints; i++) {
                    xCoords[i] = pa.getX(i);
                    yCoords[i] = pa.getY(i);
                }

                graphics.drawPolyline(xCoords, yCoords, nPoints);
            }
        }
    }

    /**
     * Grows both buffers together and never shrinks them; old contents are not copied, because
     * callers refill them right after.
     */
    private final void ensureCapacity(int nPoints) {
        if (xCoords.length < nPoints) {
            xCoords = new int[nPoints];
            yCoords = new int[nPoints];
        }
    }
}
