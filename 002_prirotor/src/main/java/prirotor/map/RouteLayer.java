/*
 * Shows one route on the map. A route ID is resolved asynchronously through a RouteFactory, the
 * resulting Route is wrapped in a RouteIterator with a load listener attached, and every load
 * event repaints the map component. Rendering runs as prepare then draw. prepare picks the detail
 * level from the scale, converts the view bounds into route coordinates and asks the route to load
 * that window. draw strokes the parts inside the window, places start, end and via symbols, and
 * adds turn arrows either at every segment start or only at the iterator's next maneuver. Style
 * settings come from ConfigNode keys or setters and can be read back through getProperty.
 */
package prirotor.map;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import prirotor.PointArray;
import prirotor.Route;
import prirotor.RouteCreationCallback;
import prirotor.RouteFactory;
import prirotor.RouteIterator;
import prirotor.RoutePart;
import prirotor.misc.ConfigNode;
import prirotor.misc.EventReceiver;
import prirotor.misc.ObjectArray;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.GeoUtils;
import prirotor.server.impl.GraphicsState;
import prirotor.server.impl.NamedColor;
import prirotor.server.impl.NamedSymbol;
import prirotor.server.impl.PlatformFacade;
import prirotor.server.impl.StyleParser;
import prirotor.server.impl.ThickPolylineRenderer;
import prirotor.server.impl.ValueSlot;

/**
 * The route layer displays and manages a single route.
 */

public final class RouteLayer extends Layer {

    /**
     * Arrow modes: NONE draws no arrows, ALL draws one at each segment start, and NEXT draws one
     * only at the iterator's next maneuver.
     */
    public static final int NONE = 0;
    public static final int ALL = 1;
    public static final int NEXT = 2;
    /**
     * With the no-argument constructor this is null, so there setRouteId with a non-empty ID has
     * no factory to use and routes must come through setRoute.
     */
    private final RouteFactory myRouteFactory;
    /**
     * Errors are ignored. Each load event repaints the component remembered by the last prepare;
     * before the first prepare the component is null and nothing is repainted.
     */
    private final EventReceiver myLoadListener = new EventReceiver() {
        public final void error(Object src, Object context, Object dst, String errorMessage) {
            // nothing needs to be done
        }

        public final void event(Object src, Object context, Object dst, Object event) {
            if (component != null) {
                component.repaint(0L);
            }
        }
    };
    /**
     * count holds the line width in pixels. value is filled lazily with a ThickPolylineRenderer
     * that is reused across draws.
     */
    private final ValueSlot lineStyle = new ValueSlot();
    private MapComponent component;
    private String routeId = "";
    private NamedColor lineColor = new NamedColor("defaultLineColor", Color.red);
    private NamedColor arrowColor = new NamedColor("defaultArrowColor", new Color(0x8000ff));
    private short arrowSize = 3;
    /**
     * Arrows are shown only while the scale is strictly below this value: 9999 shows them, 10000
     * hides them.
     */
    private int arrowMaxScale = 10000;
    private int arrowDisplayMode = NONE;
    private boolean arrowsVisible = true;
    /**
     * getLevel returns 0 below this scale and 1 at or above it. For example, 100000 gives level 0
     * and 250000 gives level 1.
     */
    private int resSwitchScale = 250000;
    private boolean antialiasing = false;
    private NamedSymbol startImage = null;
    private NamedSymbol endImage = null;
    private NamedSymbol viaImage = null;
    private RouteIterator routeIterator;
    /**
     * View window in route units, computed by prepare and used by draw to skip parts outside it;
     * these values are stale until prepare runs.
     */
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    /**
     * Constructs an empty RouteLayer, which does not have a route object.
     */

    public RouteLayer() {
        this(null);
    }

    /**
     * Constructs an empty RouteLayer with the given route factory.
     */

    public RouteLayer(RouteFactory factory) {
        // A default name is given only when the inherited name is empty.
        if (this.getName().equals("")) {
            this.setName("RouteLayer");
        }
        this.myRouteFactory = factory;
    }

    /**
     * Closes the current route and forgets it, so getRoute returns null and draw does nothing
     * until a new route is set.
     */
    public final void close() {
        if (this.routeIterator != null) {
            this.routeIterator.getRoute().close();
            this.routeIterator = null;
        }
    }

    /**
     * Constructs a route layer with the given configuration.
     */

    public RouteLayer(ConfigNode layerCfg, Component observer, MapResources lib) throws Exception {
        super(layerCfg);

        // An explicit serverUrl wins. Otherwise the URL is built as url + '/' + servername + '/',
        // so url "base" with the default servername gives "base/RaveGeoRouteServer10/", and a
        // missing url gives "/RaveGeoRouteServer10/".
        String serverUrl = layerCfg.getValue("serverUrl", (String) null);
        if (serverUrl == null) {
            String url = layerCfg.getValue("url", "");
            String servername = layerCfg.getValue("servername", "RaveGeoRouteServer10");
            serverUrl = url + '/' + servername + '/';
        }

        String scheme = layerCfg.getValue("scheme", (String) null);
        // Route coordinate factors, 1E-5 by default, are passed to the factory along with the URL
        // and scheme.
        double xFactor = layerCfg.getValue("xFactor", 1E-5);
        double yFactor = layerCfg.getValue("yFactor", 1E-5);

        this.myRouteFactory = new RouteFactory(serverUrl, scheme, xFactor, yFactor);

        // applyConfig must run after the factory exists, because it may call setRouteId, which
        // fetches through the factory.
        applyConfig(layerCfg, lib);
    }

    /**
     * Each key falls back to the current value when absent, so a partial config changes only what
     * it names. An unknown arrow mode throws after width, antialiasing and colour were already
     * applied but before the route ID and images.
     */
    private void applyConfig(ConfigNode node, MapResources lib) throws ConfigException2 {
        lineStyle.count = node.getValue("width", lineStyle.count);
        antialiasing = node.getValue("antialiasing", antialiasing);

        lineColor = StyleParser.getResourceColor(node, "color", lib, lineColor);

        if (node.hasValue("arrowDisplayMode")) {
            // Matching is case-insensitive because the text is upper-cased first, so "next" and
            // "Next" both select NEXT.
            String txtArrowMode = node.getValue("arrowDisplayMode", "none").toUpperCase();
            if (txtArrowMode.equals("NONE")) {
                arrowDisplayMode = NONE;
            } else if (txtArrowMode.equals("NEXT")) {
                arrowDisplayMode = NEXT;
            } else if (txtArrowMode.equals("ALL")) {
                arrowDisplayMode = ALL;
            } else {
                throw new ConfigException2("Invalid arrow display mode: " + txtArrowMode);
            }
        }

        // setRouteId ignores an unchanged ID, so reapplying the same config does not fetch the
        // route again.
        setRouteId(node.getValue("routeId", this.routeId));

        this.startImage = StyleParser.getResourceSymbol(node, "startImage", lib, this.startImage);
        this.viaImage = StyleParser.getResourceSymbol(node, "viaImage", lib, this.viaImage);
        this.endImage = StyleParser.getResourceSymbol(node, "endImage", lib, this.endImage);
    }

    /**
     * Returns this layer's own keys as strings; any other name falls through to the base Layer.
     */
    public final String getProperty(String name) {
        if ("width".equals(name)) {
            return "" + lineStyle.count;
        }
        if ("antialiasing".equals(name)) {
            return "" + antialiasing;
        }
        if ("color".equals(name)) {
            return lineColor.toString();
        }
        if ("arrowDisplayMode".equals(name)) {
            // An arrowDisplayMode value set through setArrowDisplayMode outside the three
            // constants reads back as an empty string.
            switch (this.arrowDisplayMode) {
                case NONE:
                    return "NONE";
                case ALL:
                    return "ALL";
                case NEXT:
                    return "NEXT";
                default:
                    return "";
            }
        }
        if ("startImage".equals(name)) {
            return this.startImage.toString();
        }
        if ("viaImage".equals(name)) {
            return this.viaImage.toString();
        }
        if ("endImage".equals(name)) {
            return this.endImage.toString();
        }
        return super.getProperty(name);
    }

    /**
     * Modifies the configuration values.
     */

    public final void setProperties(ConfigNode layerCfg) throws ConfigException2 {
        // This layer's keys are applied first without a resource library, then the base Layer's
        // keys.
        this.applyConfig(layerCfg, null);
        super.setProperties(layerCfg);
    }

    /**
     * Returns current route object.
     *
     * @return the route or null, if not set
     */

    public final Route getRoute() {
        return this.routeIterator != null ? this.routeIterator.getRoute() : null;
    }

    /**
     * Should route be rendered with anti-aliasing.
     */

    public final void setAntialiasing(boolean enable) {
        this.antialiasing = enable;
    }

    /**
     * Is antialiasing used in the route rendering.
     */

    public final boolean isAntialiasing() {
        return this.antialiasing;
    }

    /**
     * Sets an image that is displayed in the start of the route.
     */

    public final void setStartImage(Image img) {
        // Wraps the image in a NamedSymbol named "start", replacing any symbol taken from
        // configuration.
        this.startImage = new NamedSymbol("start", img);
    }

    public final Image getStartImage() {
        return this.startImage.symbol.getImage();
    }

    /**
     * Sets an image that is displayed at the via points of the route.
     */

    public final void setViaImage(Image img) {
        this.viaImage = new NamedSymbol("via", img);
    }

    public final Image getViaImage() {
        return this.viaImage.symbol.getImage();
    }

    /**
     * Sets an image that is displayed in the end of the route.
     */

    public final void setEndImage(Image img) {
        this.endImage = new NamedSymbol("end", img);
    }

    public final Image getEndImage() {
        return this.endImage.symbol.getImage();
    }

    /**
     * Sets a new route ID and fetches the route asynchronously. An empty ID clears the route.
     */

    public final void setRouteId(String routeId) {
        // This comparison treats nulls as equal; an unchanged ID returns early so the route is not
        // fetched again.
        if (this.routeId == null ? routeId == null : this.routeId.equals(routeId)) {
            return;
        }
        this.routeId = routeId;

        // A non-empty ID starts an asynchronous fetch whose callback installs the route. A failed
        // fetch is ignored, leaving the previous route in place. A null or empty ID clears the
        // route at once.
        if (this.routeId != null && !routeId.equals("")) {
            this.myRouteFactory.createRouteAsync(routeId, new RouteCreationCallback() {
                public final void routeCreated(Route newRoute) {
                    setRoute(newRoute);
                }

                public final void exceptionWhileCreatingRoute(Exception e) {
                }
            });
        } else {
            setRoute(null);
        }
    }

    /**
     * Sets a new route object.
     */

    public final void setRoute(Route newRoute) {
        // Setting the same route again is a no-op. Otherwise the listener is detached from the old
        // route, so its loads stop triggering repaints.
        if (this.routeIterator != null) {
            Route oldRoute = this.routeIterator.getRoute();
            if (oldRoute == newRoute) {
                return;
            }
            oldRoute.removeLoadListener(this.myLoadListener);
        }

        if (newRoute == null) {
            this.routeIterator = null;
            return;
        }

        // The layer reads the route through the iterator, and the listener makes later loads
        // repaint the component.
        this.routeIterator = new RouteIterator(newRoute);
        newRoute.addLoadListener(this.myLoadListener);

        this.sourceFactors_[0] = newRoute.getFactorX();
        this.sourceFactors_[1] = newRoute.getFactorY();
    }

    /**
     * Returns the route ID string.
     *
     * @return route ID or null
     */

    public final String getRouteId() {
        return this.routeId;
    }

    /**
     * Runs base preparation first. A layer without a route deactivates itself, which also makes
     * draw return early. The component is remembered for load-triggered repaints.
     */
    public final void prepare(boolean orderImages, boolean orderFeatures, MapComponent comp) throws Exception {
        super.prepare(orderImages, orderFeatures, comp);

        if (!this.isActive()) {
            return;
        }

        if (this.routeIterator == null) {
            this.deactivate(false);
            return;
        }
        this.component = comp;

        // Arrow visibility is decided once here per prepare and read by draw.
        this.arrowsVisible = this.getTransformer().getScale() < this.arrowMaxScale;

        // get route bounds
        int level = this.getLevel();
        double[] bounds = new double[4];
        // Bounds indices 0 to 3 are used as minX, minY, maxX and maxY. Dividing by the route
        // factor converts them to integer route units: with a factor of 1E-5, 10.5 becomes
        // 1050000. The cast truncates toward zero.
        this.getTransformer().getBounds(bounds);
        double xfactor = this.getRoute().getFactorX();
        double yfactor = this.getRoute().getFactorY();
        this.minX = (int) (bounds[0] / xfactor);
        this.maxX = (int) (bounds[2] / xfactor);
        this.minY = (int) (bounds[1] / yfactor);
        this.maxY = (int) (bounds[3] / yfactor);

        // load route
        this.routeIterator.getRoute().load(level, this.minX, this.minY, this.maxX, this.maxY);
    }

    /**
     * Relies on prepare having set the level window and bounds. The parts loop and the arrow loop
     * each re-read parts and skip null ones as well as those outside the window.
     */
    public final void draw(Graphics g) throws Exception {
        if (!this.isActive()) {
            return;
        }
        if (this.routeIterator == null) {
            return;
        }

        this.routeIterator.isReady();

        Route route = this.routeIterator.getRoute();
        int level = this.getLevel();

        int partCount = route.getPartCount(level);
        // ga is restored at the end of draw, after all lines, symbols and arrows are done.
        GraphicsState ga = new GraphicsState(g, this.antialiasing);
        g.setColor(this.lineColor.color);

        // draw route lines

        for (int pix = 0; pix < partCount; pix++) {
            RoutePart part = route.getPart(level, pix, false);
            if (part == null) {
                continue;
            }
            if (!part.existsWithinBounds(minX, minY, maxX, maxY)) {
                continue;
            }

            int[] tmpxp = part.getXPoints();
            int[] tmpyp = part.getYPoints();
            int count = tmpxp.length;
            // Route points are copied into a PointArray and transformed to display coordinates in
            // place.
            PointArray parts = new PointArray(2, count);
            for (int pit = 0; pit < count; pit++) {
                parts.setX(pit, tmpxp[pit]);
                parts.setY(pit, tmpyp[pit]);
            }
            this.getTransformer().dataset2display(parts);

            // The size is read after transformation instead of reusing count.
            int size = parts.size();

            ValueSlot lineParams = this.lineStyle;
            Object lineClip = null;
            boolean thickLine = false;
            // Widths above 1 use the platform implementation when available: its state is saved, a
            // native object for that width is installed, and the state is restored after this
            // part. Otherwise a ThickPolylineRenderer is created once and reused. Width 1 or less
            // uses plain drawPolyline.
            if (lineParams.count > 1) {
                if (PlatformFacade.isImplAvailable()) {
                    lineClip = PlatformFacade.saveGraphicsState(g);
                    PlatformFacade.restoreGraphicsState(g, PlatformFacade.getNativeObject(lineParams.count));
                } else {
                    thickLine = true;
                    if (lineParams.value == null) {
                        lineParams.value = new ThickPolylineRenderer();
                    }
                }
            }

            if (thickLine) {
                lineParams.value.setSize(lineParams.count, lineParams.count);
                lineParams.value.graphics = g;
                lineParams.value.drawPolyline(parts, 0, size);
            } else {
                // Graphics.drawPolyline needs separate int arrays, so the transformed points are
                // copied out.
                int[] xPoints = new int[size];
                int[] yPoints = new int[size];
                parts.resize(size);
                for (int pit = 0; pit < size; pit++) {
                    xPoints[pit] = parts.getX(pit);
                    yPoints[pit] = parts.getY(pit);
                }
                g.drawPolyline(xPoints, yPoints, size);
            }

            if (lineClip != null) {
                PlatformFacade.restoreGraphicsState(g, lineClip);
            }
        }

        // draw start, end images, if defined

        int[] coord = new int[2];
        // The start symbol goes at the first point of part 0 and the end symbol at the last point
        // of the last part. Either is skipped when its part is null, and neither is checked
        // against the view window.
        if (partCount > 0 && (this.startImage != null || this.endImage != null)) {
            RoutePart part;

            if (this.startImage != null) {
                part = route.getPart(level, 0, false);
                if (part != null) {
                    coord[0] = part.getXPoints()[0];
                    coord[1] = part.getYPoints()[0];
                    this.getTransformer().dataset2display(coord, coord);
                    this.startImage.draw(g, coord[0], coord[1]);
                }
            }
            if (this.endImage != null) {
                part = route.getPart(level, partCount - 1, false);
                if (part != null) {
                    coord[0] = part.getXPoints()[part.getXPoints().length - 1];
                    coord[1] = part.getYPoints()[part.getXPoints().length - 1];
                    this.getTransformer().dataset2display(coord, coord);
                    this.endImage.draw(g, coord[0], coord[1]);
                }
            }
        }

        // draw arrow heads, name changes, and via images
        g.setColor(this.arrowColor.color);

        // prevPart and prevSegmentIndex carry across parts, so the first segment of a part turns
        // from the last segment of the previous drawn part. The very first segment gets no arrow.
        RoutePart prevPart = null;
        int prevSegmentIndex = 0;
        RoutePart part;
        for (int pix = 0; pix < partCount; pix++) {
            part = route.getPart(level, pix, false);
            if (part == null) {
                continue;
            }
            if (!part.existsWithinBounds(minX, minY, maxX, maxY)) {
                continue;
            }

            int segmentCount;
            int[] xps = part.getXPoints();
            int[] yps = part.getYPoints();

            // via point images
            for (int i = 0; i < part.getSegmentCount(); i++) {
                // Segments with type code 14 get the via symbol at their last point; the end index
                // is exclusive, hence the -1.
                if (part.getType(i) == 14 && this.viaImage != null) {
                    coord[0] = xps[part.getPointsEnd(i) - 1];
                    coord[1] = yps[part.getPointsEnd(i) - 1];
                    this.getTransformer().dataset2display(coord, coord);
                    this.viaImage.draw(g, coord[0], coord[1]);
                }
            }

            // draw arrow heads
            if (this.arrowsVisible && this.arrowDisplayMode == ALL) {
                segmentCount = part.getSegmentCount();
                // Each arrow turns from the previous segment's end direction to this segment's
                // start direction. Both are taken relative to the transformer's up direction, so
                // arrows follow a rotated view.
                for (int idx = 0; idx < segmentCount; idx++) {
                    int idxCoord = part.getPointsBegin(idx);
                    coord[0] = xps[idxCoord];
                    coord[1] = yps[idxCoord];
                    this.getTransformer().dataset2display(coord, coord);
                    int px = coord[0];
                    int py = coord[1];
                    if (prevPart != null && part != null) {
                        // draw an arrow at the segment's beginning when a previous segment exists;
                        // the last argument tells whether the street name changes there.
                        String prevStreet = prevPart.getName(prevSegmentIndex);
                        String street = part.getName(idx);
                        short prevDirection = prevPart.getEndDirection(prevSegmentIndex);
                        short curDirection = part.getStartDirection(idx);
                        int upDirection = (int) this.getTransformer().getUp();
                        // The flag is true only when both names are non-empty and differ: "A" to
                        // "B" gives true, while "" to "B" and "A" to "A" give false.
                        GeoUtils.drawTurnArrow(prevDirection - upDirection, curDirection - upDirection, this.getArrowSize(), px, py, g,
                                prevStreet.length() != 0 && street.length() != 0 && !prevStreet.equals(street));
                    }

                    prevPart = part;
                    prevSegmentIndex = idx;
                }
            }
        }

        // The target direction is the incoming direction plus the turn angle: 90 before the
        // maneuver with a turn of 45 gives 135. The maneuver position is passed to drawTurnArrow
        // without a dataset2display transform.
        if (this.arrowsVisible && this.arrowDisplayMode == NEXT && this.routeIterator.isManAvailable()) {
            // arrow at the next maneuver
            final int px = this.routeIterator.getManPositionX();
            final int py = this.routeIterator.getManPositionY();
            final int fromDirection = this.routeIterator.getDirectionBeforeMan();
            final int toDirection = fromDirection + this.routeIterator.getTurnAngleInMan();
            int vnorth = (int) this.getTransformer().getUp();
            GeoUtils.drawTurnArrow(fromDirection - vnorth, toDirection - vnorth, this.getArrowSize(), px, py, g, true);
        }

        ga.restore();
    }

    public final Color getLineColor() {
        return this.lineColor.color;
    }

    public final int getLineWidth() {
        return this.lineStyle.count;
    }

    public final void setLineColor(Color color) {
        this.lineColor.setColor(color);
    }

    public final void setLineWidth(int width) {
        this.lineStyle.count = width;
    }

    /**
     * Sets the arrow color.
     */

    public final void setArrowColor(Color c) {
        this.arrowColor.setColor(c);
    }

    public final Color getArrowColor() {
        return this.arrowColor.color;
    }

    /**
     * Sets the arrow size.
     */

    public final void setArrowSize(short size) {
        this.arrowSize = size;
    }

    public final short getArrowSize() {
        return this.arrowSize;
    }

    /**
     * The scale below which the arrowheads are displayed.
     */

    public final void setArrowMaxScale(int maxScale) {
        this.arrowMaxScale = maxScale;
    }

    public final int getArrowMaxScale() {
        return this.arrowMaxScale;
    }

    /**
     * Sets the arrow rendering mode. Possible values are NONE, ALL and NEXT.
     */

    public final void setArrowDisplayMode(int arrowMode) {
        this.arrowDisplayMode = arrowMode;
    }

    public final int getArrowDisplayMode() {
        return this.arrowDisplayMode;
    }

    /**
     * Sets the resolution switch scale. The resolution (0, 1) changes on this scale.
     */

    public final void setResSwitchScale(int scale) {
        this.resSwitchScale = scale;
    }

    public final int getResSwitchScale() {
        return this.resSwitchScale;
    }

    /**
     * Level 0 is used below resSwitchScale and level 1 at or above it; prepare and draw both call
     * this, so both use the same level.
     */
    public final int getLevel() {
        return this.getTransformer().getScale() < this.resSwitchScale ? 0 : 1;
    }

    protected final boolean isBackground() {
        return false;
    }

    /**
     * Picking reports nothing for this layer because the callback list is left unchanged.
     */
    public final void pick(int x, int y, int scaleDenominator, int mode, int flags, ObjectArray callbackList) {
    }

    public final String getServerUrl() {
        return this.myRouteFactory.serverUrl();
    }

    public final String getScheme() {
        return this.myRouteFactory.scheme();
    }

    public final RouteIterator getRouteIterator() {
        return this.routeIterator;
    }
}
