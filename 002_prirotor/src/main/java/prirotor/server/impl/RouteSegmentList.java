/*
 * Turns a Route into an immutable list of RouteSegment values and writes them as a "RouteSegments"
 * array. Raw segments come from RoutePartSegmentIterator and pass through MergingSegmentIterator.
 * buildSegments then pairs each segment with its successor and folds roundabouts into
 * three-segment entries. A route with no segments fails with a RuntimeException.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableList;

import prirotor.Route;

public final class RouteSegmentList
{
    private final ImmutableList<RouteSegment> segments;

    public RouteSegmentList(Route route)
    {
        ImmutableList.Builder<RouteSegment> result = ImmutableList.builder();

        int i = 0;
        RoutePartSegmentIterator rsi = new RoutePartSegmentIterator(route, i);
        // Checked before MergingSegmentIterator is built, because its constructor rejects an empty
        // source with a different exception.
        checkNotEmpty(rsi);
        MergingSegmentIterator msi = new MergingSegmentIterator(rsi);
        checkNotEmpty(msi);
        segments = buildSegments(msi, result);
    }

    /**
     * Example: A, B, R, C, D with R a roundabout yields (A,B), (B,R,C), (C,D) and (D). The exit
     * segment C becomes the next prev. A roundabout with nothing after it falls into the pair
     * branch.
     */
    private static ImmutableList<RouteSegment> buildSegments(SegmentIterator msi,
          ImmutableList.Builder<RouteSegment> result)
    {
        SegmentData prev = msi.next();
        while (msi.hasNext())
        {
            SegmentData cur = msi.next();
            if (cur.isRoundabout() && msi.hasNext())
            {
                SegmentData after = msi.next();
                result.add(new RouteSegment(prev, cur, after));
                prev = after;
            }
            else
            {
                result.add(new RouteSegment(prev, cur));
                prev = cur;
            }
        }
        // The last segment always gets an entry with no turn.
        result.add(new RouteSegment(prev));
        return result.build();
    }

    public void writeXml(StructuredWriter writer, boolean wantPositions,
          Point2 scale)
    {
        writer.beginArray("RouteSegments");
        for (RouteSegment s : segments)
        {
            s.writeXml(writer, wantPositions, scale);
        }
        writer.endArray();
    }

    private static void checkNotEmpty(SegmentIterator rsi)
    {
        if (!rsi.hasNext())
        {
            throw new RuntimeException("Route without segments!");
        }
    }
}
