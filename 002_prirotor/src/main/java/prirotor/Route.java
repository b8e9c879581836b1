package prirotor;

import com.mivalor.debug.Logger;

import prirotor.misc.EventReceiver;
import prirotor.server.impl.BitReader2;
import prirotor.server.impl.ClassTable2;
import prirotor.server.impl.DatasetSource;
import prirotor.server.impl.EnvelopeSourceA;
import prirotor.server.impl.RoutePartLoader;
import prirotor.server.impl.ThreadPool;
import prirotor.server.impl.TypeRegistry;
import prirotor.server.impl.Url;
import prirotor.server.impl.ValueArray;

/**
 * A route is built up by one or more parts.
 */
public final class Route {

    static final Logger LOG = Logger.get("prirotor.Route");
    public static final double DEFAULT_FACTOR_X = 0.00001;
    public static final double DEFAULT_FACTOR_Y = 0.00001;
    /**
     * Event sent to the load listeners when new route data has been loaded.
     */
    public static final Object DATA_EVENT = "Route Data Loaded Event";
    /**
     * Constant for special road aspect: ferry connection
     */
    public static final byte FERRY = 10;
    /**
     * Constant for special road aspect: roundabout
     */
    public static final byte ROUNDABOUT = 11;
    /**
     * Constant for special road aspect: ramp
     */
    public static final byte RAMP = 12;
    /**
     * Constant for special road aspect: roundabout in left turn
     */
    public static final byte ROUNDABOUT_LEFT = 13;
    private final ClassTable2 routeData;
    private final RoutePart[] parts;
    private final String routeId;
    private final int forwardPartCount;
    private final int backwardPartCount;
    private final int totalLength;
    private final int totalTime;
    private final double factorX;
    private final double factorY;
    private final RoutePartLoader loader;
    private final Object lock = new Object();
    private ValueArray listeners = ValueArray.empty();
    private boolean closed = false;
    private static ClassObject routeInfoClass = null;

    /**
     * The data is decoded into a RouteInfo table with one row per part. A decode failure is raised
     * as an Error, not a checked exception.
     */
    public Route(String routeId, double xFactor, double yFactor, byte[] data, ThreadPool threadPool, DatasetSource source) {
        initRouteInfoClass();
        routeData = new ClassTable2();
        routeData.init(routeInfoClass);
        this.routeId = routeId;

        this.factorX = xFactor;
        this.factorY = yFactor;

        BitReader2 reader = new BitReader2();

        reader.feed(data, 0, data.length);

        try {
            routeData.readData(reader);
        } catch (RaveException ex) {
            throw new Error(ex.getMessage());
        }

        // Row offsets[0] - 1 is the last part, so its accumulated length and time are the totals.
        totalLength = getIntValue(routeData.offsets[0] - 1, 5);
        totalTime = getIntValue(routeData.offsets[0] - 1, 6);

        //get part counts
        int fwPartCount = 0;
        int backPartCount = 0;

        // Parts with side 0 are counted as forward and the others as backward; the backward
        // parts follow the forward ones, as getPart reads them.
        for (int i = 0; i < routeData.offsets[0]; i++) {
            int side = getPartIndex(i, 4);

            if (side == 0) {
                fwPartCount++;
            } else {
                backPartCount++;
            }
        }

        forwardPartCount = fwPartCount;
        backwardPartCount = backPartCount;

        parts = new RoutePart[routeData.offsets[0]];
        loader = new RoutePartLoader(routeId, threadPool, source);
    }

    Route(Url server, String routeId, double xFactor, double yFactor, byte[] data, ThreadPool threadPool) {
        this(routeId, xFactor, yFactor, data, threadPool, new EnvelopeSourceA(server));
    }

    /**
     * Synchronized so that the shared class is built only once across threads.
     */
    private static synchronized void initRouteInfoClass() {
        if (routeInfoClass != null) {
            return;
        }

        TypeRegistry.initialize();
        ClassObject routeInfo = new ClassObject("RouteInfo", (short) 1);

        routeInfo.addObjectAttribute("xmin", TypeRegistry.getType(PrimitiveType.INT));
        routeInfo.addObjectAttribute("ymin", TypeRegistry.getType(PrimitiveType.INT));
        routeInfo.addObjectAttribute("xmax", TypeRegistry.getType(PrimitiveType.INT));
        routeInfo.addObjectAttribute("ymax", TypeRegistry.getType(PrimitiveType.INT));
        routeInfo.addObjectAttribute("level", TypeRegistry.getType(PrimitiveType.SHORT));
        routeInfo.addObjectAttribute("acc_length", TypeRegistry.getType(PrimitiveType.INT));
        routeInfo.addObjectAttribute("acc_time", TypeRegistry.getType(PrimitiveType.INT));
        routeInfoClass = routeInfo;
    }

    /**
     * Returns the translation factor between integer coordinates and geographic coordinates on the X-axis.
     *
     * @return The integer to geographic factor for x.
     *
     * @see #getFactorY
     */
    public final double getFactorX() {
        return factorX;
    }

    /**
     * Returns the translation factor between integer coordinates and geographic coordinates on the Y-axis.
     *
     * @return The integer to geographic factor for y.
     *
     * @see #getFactorX
     */
    public final double getFactorY() {
        return factorY;
    }

    /**
     * Always returns "EPSG:4326".
     *
     * @return The CRS for this route, always "EPSG:4326".
     */
    public final String getCrs() {
        return "EPSG:4326";
    }

    /**
     * Always returns 9102.
     *
     * @return The length unit for this route, always 9102.
     */
    public final int getLengthUnit() {
        return 9102;
    }

    /**
     * Adds an EventReceiver as a listener that is notified when new data has been loaded into this route.
     *
     * @param receiver The listener receiving the events.
     *
     * @see #removeLoadListener
     */
    public final void addLoadListener(EventReceiver receiver) {
        synchronized (lock) {
            ValueArray current = getListeners();

            if (receiver == null) {
                throw new NullPointerException("May not add null as an element.");
            }

            // The listener array is copy-on-write: it is replaced, never changed in place, so
            // notifyDataLoaded can iterate a snapshot without holding the lock.
            Object[] grown = new Object[current.elements.length + 1];

            System.arraycopy(current.elements, 0, grown, 0, current.elements.length);
            grown[current.elements.length] = receiver;
            listeners = new ValueArray(grown);
        }
    }

    /**
     * Removes an EventReceiver as a listener that is notified when new data has been loaded into this route.
     *
     * @param receiver The listener that should be removed.
     *
     * @see #addLoadListener
     */
    public final void removeLoadListener(EventReceiver receiver) {
        synchronized (lock) {
            ValueArray current = getListeners();
            int index = -1;

            if (receiver != null) {
                for (int i = 0; i < current.elements.length; i++) {
                    // Only the first equal entry is removed.
                    if (receiver.equals(current.elements[i])) {
                        index = i;

                        break;
                    }
                }
            }

            if (index == -1) {
                listeners = current;

                return;
            }

            int remaining = current.elements.length - 1;

            if (remaining == 0) {
                listeners = ValueArray.EMPTY;
            } else {
                Object[] shrunk = new Object[remaining];

                System.arraycopy(current.elements, 0, shrunk, 0, index);

                if (index < remaining) {
                    System.arraycopy(current.elements, index + 1, shrunk, index, remaining - index);
                }

                listeners = new ValueArray(shrunk);
            }
        }
    }

    /**
     * Listeners are called outside the lock, on a snapshot taken under it.
     */
    void notifyDataLoaded() {
        ValueArray current = getListeners();

        for (int i = 0; i < current.elements.length; i++) {
            ((EventReceiver) current.elements[i]).event(Route.DATA_EVENT, null, null, null);
        }
    }

    private ValueArray getListeners() {
        synchronized (lock) {
            return listeners;
        }
    }

    /**
     * Returns the total length of the route.
     *
     * @return The length of the route
     */
    public final int getTotalLength() {
        return totalLength;
    }

    /**
     * Returns the total time required to go through the route.
     *
     * @return The time of the route
     */
    public final int getTotalTime() {
        return totalTime;
    }

    /**
     * Gets the number of parts on one side of the route. Valid sides are 0 and 1.
     *
     * @param side The side for which to find the number of parts
     *
     * @return The number of parts in the given side of the route, or -1 if the side is not valid
     *
     * @see #getPart
     */
    public final int getPartCount(int side) {
        if ((side < 0) || (side > 1)) {
            return -1;
        }

        if (side == 0) {
            return forwardPartCount;
        }

        return backwardPartCount;
    }

    /**
     * Starts loading those parts of the given side that intersect the given bounding box and are not loaded yet.
     * A route data loaded event is fired when the loading of a route part has been completed.
     *
     * @param side The side for which to load parts
     * @param minX Minimum x-coordinate of the bounding box to load.
     * @param minY Minimum y-coordinate of the bounding box to load.
     * @param maxX Maximum x-coordinate of the bounding box to load.
     * @param maxY Maximum y-coordinate of the bounding box to load.
     */
    public final void load(int side, int minX, int minY, int maxX, int maxY) {
        synchronized (lock) {
            if (closed) {
                return;
            }

            for (int i = 0; i < routeData.offsets[0]; i++) {
                if ((parts[i] == null) && isWithinBounds(side, i, minX, minY, maxX, maxY)) {
                    loadPart(i);
                }
            }
        }
    }

    /**
     * The field argument is ignored; field 4, the side, is always read.
     */
    private short getPartIndex(int offset, int field) {
        return routeData.getShort(offset + 1, (short) 4);
    }

    /**
     * Callers pass a zero-based part index; the +1 maps it to the table row.
     */
    public int getIntValue(int offset, int field) {
        return routeData.getInt(offset + 1, (short) field);
    }

    public final boolean isWithinBounds(int side, int idx, int minX, int minY, int maxX, int maxY) {
        if (isInBox(idx, minX, minY, maxX, maxY) && (getPartIndex(idx, 4) == side)) {
            return true;
        }

        return false;
    }

    /**
     * This is an overlap test with inclusive edges, so a box that only touches the part counts.
     */
    final boolean isInBox(int offset, int minX, int minY, int maxX, int maxY) {
        boolean xm = getIntValue(offset, 0) <= maxX;
        boolean ym = getIntValue(offset, 1) <= maxY;
        boolean xM = getIntValue(offset, 2) >= minX;
        boolean yM = getIntValue(offset, 3) >= minY;

        if (!xm || !ym || !xM || !yM) {
            return false;
        }

        return true;
    }

    /**
     * Returns the ID of this route.
     *
     * @return The ID of this route
     */
    public final String getRouteId() {
        return routeId;
    }

    /**
     * Returns the accumulated length of the route up to the given part.
     *
     * @param offset The offset of the part
     *
     * @return The length of the route up to this point
     *
     * @see #getLengthUnit
     */
    public final int getAccLength(int offset) {
        return getIntValue(offset, 5);
    }

    /**
     * Returns the accumulated time of the route up to the given part.
     *
     * @param offset The offset of the part
     *
     * @return The time of the route up to this point
     */
    public final int getAccTime(int offset) {
        return getIntValue(offset, 6);
    }

    /**
     * Returns the part at a certain offset on a side of the route, or null if that part is not ready.
     *
     * @param side            The side in which to fetch a route part
     * @param offset          The offset of the part in this side
     * @param loadIfNotLoaded If true, start loading the part if it has not been requested yet.
     *
     * @return The route part at the specified offset of the specified side, or null if not yet loaded.
     *
     * @see RoutePart
     * @see #getPartCount
     */
    public final RoutePart getPart(int side, int offset, boolean loadIfNotLoaded) {
        synchronized (lock) {
            // Backward parts follow the forward ones in the parts array; the offset is not checked
            // against the count.
            int idx = offset + ((side == 0) ? 0 : forwardPartCount);
            RoutePart part = parts[idx];

            // A part that exists but is not ready returns null and is not loaded a second time.
            if ((part != null) && part.ready()) {
                return part;
            }

            if ((part == null) && loadIfNotLoaded) {
                loadPart(idx);

                part = parts[idx];

                if ((part != null) && part.ready()) {
                    return part;
                }
            }

            return null;
        }
    }

    /**
     * Loads a part with an idx independent of known borders
     */
    private void loadPart(int idx) {
        // Reentrant with load and getPart, which already hold the lock. The slot is filled before
        // the load starts, so each part is requested only once.
        synchronized (lock) {
            if (closed) {
                return;
            }

            if (parts[idx] != null) {
                return; //part is already present
            }

            parts[idx] = new RoutePart(this, idx);
            loader.load(parts[idx]);
        }
    }

    /**
     * Closes this route. After a route has been closed it cannot be reopened.
     */
    public final void close() {
        // Only stops new loads; parts already requested are left alone.
        synchronized (lock) {
            if (closed) {
                return;
            }

            closed = true;
        }
    }

    /**
     * Returns true if this route has been closed.
     *
     * @return True if this route has already been closed.
     */
    public final boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }
}
