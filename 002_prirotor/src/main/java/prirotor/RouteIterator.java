package prirotor;

import prirotor.misc.EventReceiver;
import prirotor.server.impl.DistanceSeeker;
import prirotor.server.impl.LinePointInterpolator;
import prirotor.server.impl.PointProximity;
import prirotor.server.impl.RouteAdvance;
import prirotor.server.impl.RoutePosition;
import prirotor.server.impl.RouteTracker;
import prirotor.server.impl.RouteWatcher;
import prirotor.server.impl.Updatable;

/**
 * A position pointer for a route.
 *
 * <p>The iterator keeps a current position on the route and tracks the
 * next man (manoeuvre) ahead of it.
 */
public final class RouteIterator implements EventReceiver {

    private final Route route;
    private final RoutePosition cursor;
    private final RouteTracker manState;
    private Updatable pendingOp;
    private int maxDeviation;
    private int maxTimeToMan;

    public final static int NOT_READY = -1;

    public final static int NOT_ON_ROUTE = 0;
    public final static int ON_ROUTE = 1;

    /**
     * Create a new RouteIterator object that will interate a
     * route. The current active position and distance pointers are
     * initially set to the start of the route.
     * @param route the Route to iterate
     */
    public RouteIterator(Route route) {
	this.route = route;
	// The cursor starts at the route start, distance 0, and readiness waits until both it and the
	// man tracker are valid.
	cursor = new RoutePosition(this.route, 0,0,0);
	manState = new RouteTracker(this.route);
	maxDeviation = 50;
	maxTimeToMan = 20;
	// Registered so that part-data load events reach event() and wake threads blocked in
	// waitUntilReady().
	this.route.addLoadListener(this);
    }

    /**
     * Tell if this object is ready to be used.
     * @return true if this RouteIterator is ready to be used.
     */
    public final synchronized boolean isReady() {
	// A closed route counts as ready, so callers blocked in waitUntilReady() are released instead
	// of waiting forever.
	if (route.isClosed())
	    return true;
	if (pendingOp != null) {
	    // A pending operation is retried here. It is cleared only once update() reports
	    // completion, so it keeps being retried on each readiness check.
	    if (!pendingOp.update())
		return false;
	    pendingOp = null;
	}
	return (cursor.isValid() && manState.isValid());
    }

    /**
     * Tell if this object is dead-on position on a route.  Return
     * the result from the last iteration operation.
     * @return true if on route
     */
    public final boolean isOnRoute() {
	return cursor.active;
    }

    /**
     * Wait until the RouteIterator is ready to be used.
     */
    public final synchronized void waitUntilReady() { 
	// The loop re-checks after every notifyAll(), because a data event can arrive before the
	// pending operation can finish. Interrupts are printed and waiting resumes.
	while (!isReady()) {
	    try { wait(); } catch (InterruptedException e) { e.printStackTrace(); }
	}
    }

    /**
     * Reset the iterator to the first item on the route.
     * @throws RaveException if not ready
     */
    public final synchronized void reset() throws RaveException {
	if (!isReady()) {
	    throw new RaveException("RouteIterator not ready");
	}
	cursor.reset();
	manState.reset();
    }

    /**
     * Move the current position to the man and start searching for
     * the next man.
     * @throws RaveException if not ready
     */
    public final synchronized void nextMan() throws RaveException { 
	advanceMan(true); 
    }

    private synchronized void advanceMan(boolean forward) throws RaveException {
	if (!isReady()) {
	    throw new RaveException("RouteIterator not ready");
	}
	// The cursor jumps to the current man first. The tracker then searches onward from there with
	// no time limit, so the next man is found however far ahead it lies.
	cursor.copyFrom(manState.position);
	// At the route end there is no further man, so no search is queued.
	if (manState.position.isAtEnd()) {
	    return;
	}
	pendingOp = new RouteAdvance(
		manState, manState.position, Integer.MAX_VALUE);
    }

    /**
     * Move back to the previous man, unless the man is at the start
     * of the route.
     * @throws RaveException if not ready
     */
    public final synchronized void previousMan() throws RaveException {
	if (!isReady()) {
	    throw new RaveException("RouteIterator not ready");
	}
	if (manState.position.isStart())
	    return;
	pendingOp = new RouteWatcher(manState, cursor);
    }

    /**
     * Set current position to a point at the given distance along
     * the route.
     * @param distance the distance to the point to position this iterator
     */
    public final synchronized void setDistance(int distance) { 
	// The range is inclusive at both ends, so 0 and the total length are both accepted.
	if (distance<0 || distance>route.getTotalLength())
	    throw new IllegalArgumentException("Distance not within the allowed range.");
	pendingOp = new DistanceSeeker(cursor, distance, this); 
    }

    /**
     * Set the maximum allowed distance from center of road to the
     * reported position location.
     * @param metres maximum allowed distance from center of road to the
     * reported position location.
     */
    public final void setMaxDeviation(int metres) {
	maxDeviation = metres;
    }

    /**
     * Return the maximum allowed distance from center of road to the
     * reported position location.
     * @return maximum allowed distance from center of road to the
     * reported position location.
     */
    public final int getMaxDeviation() { 
	return maxDeviation;
    }

    /**
     * Set the current position distance pointer to match the
     * nearest point on the route to this point on the map.
     *
     * @param x lon
     * @param y lat
     * @return ON_ROUTE, NOT_ON_ROUTE or NOT_READY
     */
    public final synchronized int setPosition(int x, int y) { 
	// The proximity match is tried at once. If data is missing it is parked as the pending
	// operation and finished by a later isReady().
	PointProximity proximity = new PointProximity(cursor, x, y, maxDeviation, this);
	if (!proximity.update()) {
	    // Try again later
	    pendingOp = proximity;
	    return NOT_READY;
	}
	// ON_ROUTE here means the match fell within maxDeviation of the road.
	return cursor.active ? ON_ROUTE : NOT_ON_ROUTE;
    }

    /**
     * Return distance from current position to the man.
     * @return The distance [meter] from the current position to the man
     */
    public final int getDistanceToMan() {
	// This relies on the man never lying behind the cursor along the route. Otherwise the result
	// is negative.
	return manState.position.distance() - cursor.distance();
    }
    
    /**
     * Return the estimated time [seconds] from current position of
     * the iterator to the man.
     * @return The estimated time [seconds] from current position of 
     * the iterator to the man.
     */
    public final int getTimeToMan() {
	return manState.position.elapsedTime() - cursor.elapsedTime();
    }

    public final void coordinatesToMan(PointArray points) {
	points.resize(0);
	points.setDimension(2);
	// At the end there is nothing ahead, so the array stays empty with dimension 2.
	if (cursor.isAtEnd()) {
	    return;
	}
	RoutePosition p, q;
	p = cursor;
	q = manState.position;
	for (int routePart=p.partIndex; routePart<=q.partIndex; routePart++) {
	    RoutePart rp = p.route.getPart(0, routePart, true);
	    int firstWay = 0, lastWay;
	    if (routePart==p.partIndex)
		firstWay = p.segmentIndex;
	    if (routePart==q.partIndex)
		if (q.isAtEnd()) {
		    lastWay = q.segmentIndex;
		} else {
		    lastWay = q.segmentIndex-1;
		}
	    else 
		lastWay = rp.getSegmentCount()-1;
	    // If the man sits at segment 0 of a part, nothing from that part lies before it, so
	    // collection stops.
	    if (lastWay<0)
		break;
	    int vertexA = rp.getPointsBegin(firstWay);
	    int vertexB = rp.getPointsEnd(lastWay);
	    for (int vertex=vertexA; vertex<vertexB; vertex++) {
		int x = rp.getXPoints()[vertex];
		int y = rp.getYPoints()[vertex];
		// Consecutive duplicate vertices are skipped because segments share their boundary points.
		if (points.size()==0 || points.getX(points.size()-1)!=x || points.getY(points.size()-1)!=y) 
		    points.add(x, y);
	    }
	}
    }

    /**
     * Return the type of the man, or 0 if there is none.
     * @return short
     */
    public final short getManType() { 
	RouteTracker tracker = manState; 
	if (!tracker.position.isAtEnd()) {
	    switch (tracker.position.currentType()) {
	    case RoutePart.FERRY:
	    case RoutePart.RAMP:
		return tracker.position.currentType();
	    case RoutePart.ROUNDABOUT:
	    case RoutePart.END:
		// these types are told apart by the direction of the last turn
		if (tracker.currentTurn() < 0) {
		    return 13;
		}
		return 11;
	    default:
		break;
	    }
	}
	return 0;
    }

    /**
     * @return short
     */
    public final short getCurrentRoadType() { 
	return cursor.currentType();
    }
    
    /**
     * Return route position of vehicle.
     * @return int
     */
    public final int getCurrentPositionX() { 
	return cursor.geometry().pointX;
    }
    
    /**
     * Return route position of vehicle.
     * @return int
     */
    public final int getCurrentPositionY() { 
	return cursor.geometry().pointY;
    }

    /**
     * Return the current direction of travel.
     * @return int, Angle [degree] from north clockwise
     */
    public final int getCurrentDirection() {
	int y = getCurrentPositionY();
	double meterPerUnitX = LinePointInterpolator.latitudeScale(y, route);
	double dx = getCurrentDX();
	double dy = getCurrentDY();

	// radians to degrees
	return (int) (57.29577951308232 * Math.atan2(meterPerUnitX*dx, dy)); 
    }

    /**
     * Return delta X
     * @return int
     */
    public final int getCurrentDX() {
	return cursor.geometry().slopeX;
    }

    /**
     * Return delta Y
     * @return int
     */
    public final int getCurrentDY() {
	return cursor.geometry().slopeY;
    }

    /**
     * Return route position of man.
     * @return int
     */
    public final int getManPositionX() { 
	return manState.position.geometry().pointX;
    }
    
    /**
     * Return route position of man.
     * @return int
     */
    public final int getManPositionY() { 
	return manState.position.geometry().pointY;
    }
    
    /**
     * Return turn angle from direction before man to direction at man.
     * @return int
     */
    public final int getTurnAngleInMan() {
	if (!manState.isActive()) {
	    return 0;
	} else {
	    return manState.lookaheadTurn();
	}
    }

    /**
     * Return direction angle before man
     * @return int
     */
    public final int getDirectionBeforeMan() {
	if (!manState.isActive()) {
	    return 0;
	} else {
	    return manState.anchor.endDirection();
	}
    }

    /**
     * Return the road name of the current position.
     * @return String or null
     */
    public final String getCurrentRoadName() {
	if (cursor.isValid()) {
	    return cursor.currentName();
	} else {
	    return null;
	}
    }

    /**
     * Return the road name of the current manState position.
     * @return String or null
     */
    public final String getManRoadName() {
	if (!manState.isActive()) {
	    return null;
	} else {
	    return manState.position.currentName();
	}
    }

    /**
     * Tell if the man state is located at the end of a route.
     * @return true if man is at route end.
     */
    public final boolean isManDestination() { 
	return manState.position.isAtEnd();
    }	

    /**
     * Tell if the current position is the first point of the route.
     * @return true if current position is the first point of the route.
     */
    public final boolean isManStart() { 
	return cursor.isStart();
    }	

    /**
     * Test whether we currently have a valid man position.
     * @return true if we can use man position
     */
    public final boolean isManAvailable() {
	return manState.isActive();
    }

    /**
     * Return the remaining distance along the route to the destination.
     * @return distance to route destination from the current marker.
     */
    public final int getDistanceToDestination() {
	return route.getTotalLength() - cursor.distance();
    }

    /**
     * Return remaining time to the route destination.
     *
     * @return The time to route destination from the current marker.
     */
    public final int getTimeToDestination() {
	return route.getTotalTime() - cursor.elapsedTime();
    }

    /**
     * Set the maximum allowed time offset for jumping right to the
     * position of the man. The default value is 20.
     *
     * @param seconds maximum allowed difference between current time
     * position and time to man.
     */
    public final void setMaxTimeToMan(int seconds) {
	maxTimeToMan = seconds;
    }

    /**
     * Return the maximum allowed time offset for jumping right to the
     * position of the man.
     * @return Return seconds maximum allowed difference between current time
     * position and time to man
     */
    public final int getMaxTimeToMan() {
	return maxTimeToMan;
    }

    /**
     * Return the route of the iterator.
     * @return the Route of the iterator
     */
    public final Route getRoute() {
	return route;
    }

    @Override
    public final void event(
	    Object eventProducer,
	    Object processContext,
	    Object request,
	    Object response) {
	// Events are matched by identity against known producer objects. Any other producer is
	// ignored.
	if (eventProducer == Route.DATA_EVENT) {
	    wakeWaiters();
	} else if (eventProducer == updateRequestId) {
	    ((Boolean[]) request)[0] = new Boolean(updateManPosition());
	} else {
	    return;
	}
    }

    private static final String updateRequestId =
	"position update callback message";

    private synchronized boolean updateManPosition() {
	// The man may advance only within maxTimeToMan seconds ahead of the cursor.
	RouteAdvance async = new RouteAdvance(
		manState, cursor, maxTimeToMan);
	if (!async.update()) {
	    pendingOp = async;
	    return false;
	} else {
	    return true;
	}
    }

    private synchronized void wakeWaiters() {
	notifyAll();
    }

    /**
     * Not implemented.
     */
    @Override
    public final void error(Object eventProducer,
	    Object processContext,
	    Object request,
	    String exception) {
    }
}
