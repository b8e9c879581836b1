/*
 * Produces one SegmentData per segment of a Route, reading part index 0. segmentPosition selects
 * the part and segmentIndex selects the segment inside it. next advances the index and moves to
 * the following part when the current one is used up. Fetching a part spins with Thread.yield
 * until the route returns it.
 */
package prirotor.server.impl;

import prirotor.Route;
import prirotor.RoutePart;

/** A {@link SegmentIterator} that produces {@link SegmentData} out of a {@link Route}.
 *
 * <p>Parts that are not yet available are waited for by calling <code>Thread.yield()</code>
 * in <code>currentPart()</code>. */
public final class RoutePartSegmentIterator implements SegmentIterator
{
    private final Route route;
    private final int partIndex;
    private int segmentPosition = 0;
    private int segmentIndex = 0;

    public RoutePartSegmentIterator(final Route route,int routeLeg ) {
        this.route = route;
        partIndex=0;
    }

    @Override public boolean hasNext()
    {
        // In practice the part count alone decides the result: segments remain while
        // segmentPosition is below it.
        int totalSegments = route.getPartCount(partIndex);
        if (segmentPosition >= totalSegments)
        {
            return false;
        }
        else if (segmentPosition < totalSegments)
        {
            return true;
        }
        else if (segmentIndex < currentPart().getSegmentCount())
        {
            return true;
        }
        return false;
    }

    private RoutePart currentPart()
    {
        RoutePart p;
        // Loops until getPart returns a part, so this call blocks while the part is still
        // unavailable.
        while ((p = route.getPart(partIndex, segmentPosition, true)) == null)
        {
            Thread.yield();
        }
        return p;
    }

    @Override public SegmentData next()
    {
        if (!hasNext())
        {
            throw new IllegalStateException("No more elements.");
        }
        SegmentData result = new SegmentData(currentPart(), segmentIndex);
        // Example: a part with 3 segments returns indices 0, 1 and 2. After index 2 the index
        // reaches 3, which equals the count, so the next part is selected and the index restarts
        // at 0.
        segmentIndex++;
        if (segmentIndex == currentPart().getSegmentCount())
        {
            segmentPosition++;
            segmentIndex = 0;
        }
        return result;
    }
}
