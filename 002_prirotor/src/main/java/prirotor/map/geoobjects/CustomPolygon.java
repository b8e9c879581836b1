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
import prirotor.server.impl.StyleParser;

/**
 * A generic polygon object, to be displayed.
 * 
 */
public class CustomPolygon extends GeoPointsObject {

    private final boolean enabled = true;

    /**
     * Style for this polygon.
     */
    private NamedColor style = new NamedColor("default", Color.green);

    /**
     * Default constructor.
     * 
     */
    public CustomPolygon() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassName() {
        return "CustomPolygon";
    }

    /**
     * Constructor, which creates a polygon from the supplied {@link PointArray2D} instance,
     * using default color.
     * 
     * @param geo PointArray2D instance.
     */
    public CustomPolygon(final PointArray2D geo) {
        super(geo);
        if (geo.size() < 2) {
            // Two points are accepted; draw then renders a line instead of a filled polygon.
            throw new IllegalArgumentException("A CustomPolygon must have at least two points.");
        }
    }

    /**
     * Constructs a new polygon, using the supplied {@link PointArray2D} instance and {@link Color}.
     * 
     * @param geo PointArray2D instance.
     * @param color Polygon color.
     */
    public CustomPolygon(final PointArray2D geo, final Color color) {
        this(geo);
        this.style.setColor(color);
    }
    
    /**
     * Constructs a new polygon, using the supplied {@link ConfigNode} instance.
     * @param node ConfigNode instance.
     * @param resources MapResources instance.
     * @throws ConfigException2
     */
    public CustomPolygon(final ConfigNode node, final MapResources resources) throws ConfigException2 {
    	// Colour defaults to green when the node gives none.
    	this(StyleParser.getPointArray(node, "posList", new PointArray2D()),
    			StyleParser.getColor(node, "color", Color.green));
    }

    /**
     * Get this polygon object's {@link Color} instance.
     * @return Color instance.
     */
    public final Color getColor() {
        return this.style.color;
    }

    /**
     * Set this polygon object's {@link Color} instance.
     * @param value Color instance.
     */
    public final void setColor(final Color value) {
        this.style.setColor(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(final Graphics g, final CoordinateTransformer transformer) {

        // Set the primary colour.
        if (isSelected()) {
            g.setColor(Color.magenta);
        }
        else {
            g.setColor(getColor());
        }
        
        final GraphicsState state = new GraphicsState(g, true);

        // Get display coordinates...
        final double[] in = new double[2];
        final int[] tr = new int[2];
        final int[] x, y;
        int i;

        // Convert...
        final PointArray2D geometry = getGeometry(null);
        final int size = geometry.size();
        x = new int[size];
        y = new int[size];
        for (i = 0; i < size; i++) {
            in[0] = geometry.getX(i);
            in[1] = geometry.getY(i);
            transformer.geo2display(in, tr);
            x[i] = tr[0];
            y[i] = tr[1];
        }

        // Draw
        if (size == 2) {
            // Two points cannot enclose an area, so a single line is drawn instead of fillPolygon.
            g.drawLine(x[0], y[0], x[1], y[1]);
        }
        else {
            g.fillPolygon(x, y, size);
        }

        state.restore();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pick(final int[] xs, final int[] ys, final CoordinateTransformer transformer) {
        // Rejects short geometry before transforming it, since the ring closing below reads the
        // first and last points.
        if (getGeometry(null).size() < 2) {
            return false;
        }

        if (!super.pick(xs, ys, transformer)) {
            return false;
        }

        // Capacity has one extra slot so the closing point can be appended.
        final PointArray pa = new PointArray(2, getGeometry(null).size() + 1);

        // Transform geo-coordinates to display coordinates.
        transformer.geo2display(getGeometry(null), pa);

        // Close the ring if needed.
        if ((pa.getX(0) != pa.getX(pa.size() - 1)) || (pa.getY(0) != pa.getY(pa.size() - 1))) {
            // The ring overlap test expects a closed ring, so the first point is repeated at the
            // end when the ends differ.
            pa.resize(pa.size() + 1);
            pa.setX(pa.size() - 1, pa.getX(0));
            pa.setY(pa.size() - 1, pa.getY(0));
        }

        return PointFunctions.ringOverlapsRectangle(pa, xs, ys);
    }
}
