package prirotor.map.geoobjects;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.geometry.PointArray2D;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.PointFunctions;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.GraphicsState;
import prirotor.server.impl.NamedColor;
import prirotor.server.impl.PlatformFacade;
import prirotor.server.impl.StyleParser;

/**
 * A generic line object, to be displayed.
 * 
 */
public class CustomLine extends GeoPointsObject {

    private final boolean enabled = true;

    /**
     * Style for this line.
     */
    private NamedColor style = new NamedColor("default", Color.blue);

    /**
     * Line width.
     */
    private int lineWidth = 4;

    /**
     * Default constructor.
     */
    public CustomLine() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassName() {
        return "CustomLine";
    }

    /**
     * Constructor, which creates a line from the supplied {@link PointArray2D} 
     * instance, using default color.
     * 
     * @param geometry PointArray2D instance.
     */
    public CustomLine(final PointArray2D geometry) {
        super(geometry);

        // Catch illegal constructs...
        if (geometry.size() < 2) {
            // At least two points are required because a polyline needs a segment; the default
            // constructor skips this check.
            throw new IllegalArgumentException("A CustomLine must have at least two points.");
        }
    }

    /**
     * Constructor
     * 
     * @param geometry Line geometry.
     * @param color Default color of the line.
     * @param width Line width, in pixels.
     */
    public CustomLine(final PointArray2D geometry, final Color color, final int width) {
        this(geometry);
        style.setColor(color);
        lineWidth = width;
    }

    /**
     * Create new CustomLine instance from generic ConfigNode instance.
     * 
     * @param node ConfigNode instance.
     * @param resources MapResources instance.
     * @throws ConfigException2
     */
    public CustomLine(final ConfigNode node, final MapResources resources) throws ConfigException2 {
    	// The width value defaults to 4 pixels and the colour to blue, matching the field
    	// defaults.
    	this(StyleParser.getPointArray(node, "posList", new PointArray2D()),
    			StyleParser.getColor(node, "color", Color.blue),
    			node.getValue("width", 4));
    }

    /**
     * Get the line's width.
     * 
     * @return Width in pixels.
     */
    public final int getLineWidth() {
        return this.lineWidth;
    }

    /**
     * Set the line's width.
     * 
     * @param n Width in pixels.
     */
    public final void setLineWidth(final int n) {
        lineWidth = n;
    }

    /**
     * Get this line object's {@link Color}.
     * 
     * @return Color instance.
     */
    public final Color getColor() {
        return style.color;
    }

    /**
     * Set this line object's {@link Color}.
     * 
     * @param color Color instance.
     */
    public final void setColor(final Color color) {
        style.setColor(color);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(final Graphics g, final CoordinateTransformer transformer) {

        // Check line geometry.
        if(getGeometry(null).size() < 2) {
            // Geometry may still be shorter through the default constructor or later changes, so
            // drawing is skipped instead of emitting a degenerate polyline.
            return;
        }

        // Set the primary colour.
        if (isSelected()) {
            g.setColor(Color.magenta);
        } else {
            g.setColor(getColor());
        }

        // Captures the AWT state after the colour is set, so restore returns to that point.
        final GraphicsState state = new GraphicsState(g, true);

        final PointArray temp = new PointArray(2, getGeometry(null).size());

        // Transform the coordinates.
        transformer.geo2display(getGeometry(null), temp);

        // Line length.
        final int n = temp.size();

        final PointArray pa = temp;

        g.setColor(this.isSelected() ? Color.magenta : this.style.color);

        // Line width.
        Object savedState = null;
        // Wide lines rely on the platform facade; without it the line is drawn at the Graphics
        // default width.
        if (lineWidth > 1 && PlatformFacade.isImplAvailable()) {
            savedState = PlatformFacade.saveGraphicsState(g);
            PlatformFacade.restoreGraphicsState(g, PlatformFacade.getNativeObject(lineWidth));
        }

        final int[] x = new int[n];
        final int[] y = new int[n];

        pa.resize(n);

        for (int i = 0; i < n; i++) {
            x[i] = pa.getX(i);
            y[i] = pa.getY(i);
        }

        g.drawPolyline(x, y, n);

        if (savedState != null) {
            // The platform state is restored before the AWT state, undoing the changes in reverse
            // order.
            PlatformFacade.restoreGraphicsState(g, savedState);
        }

        /* Restore previous (AWT) graphics state. */
        state.restore();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pick(final int[] xs, final int[] ys, final CoordinateTransformer transformer) {

        // Create a new PointArray instance...
        final PointArray pa = new PointArray();

        // Transform geo-coordinates to display coordinates.
        transformer.geo2display(getGeometry(null), pa);

        // The cheaper superclass test runs before the segment overlap test against the pick
        // rectangle.
        if (!super.pick(xs, ys, transformer)) {
            return false;
        }

        return PointFunctions.lineOverlapsRectangle(pa, xs, ys);
    }
}
