/*
 * Holds one route segment's name, type code, length, time, start and end directions and points
 * while a route's segments are being worked out. A value is either read from a RoutePart at a
 * segment index or formed by merging two consecutive values. concatPoints joins point lists so
 * that a point shared at the joint appears once. Type codes 11 and 13 count as roundabouts.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableIterator;

import org.apache.commons.lang3.builder.ToStringBuilder;

import prirotor.RoutePart;
import prirotor.webmap.internal.IntPoint;

/** Represents data for a single route segment. This is a temporary
 * representation that is only used when determining the segments of
 * a route. */
public final class SegmentData
{
    final String name;
    final short type;
    final int length;
    final int time;
    final short startDirection, endDirection;
    final ImmutableList<IntPoint> points;

    /**
     * The points are the slice from pointsBegin up to, but not including, pointsEnd, taken from
     * the part's parallel x and y coordinate arrays.
     */
    public SegmentData(RoutePart p, int index)
    {
        name = p.getName(index);
        type = p.getType(index);
        length = p.getLength(index);
        time = p.getTime(index);
        startDirection = p.getStartDirection(index);
        endDirection = p.getEndDirection(index);
        points = toPoints(p.getXPoints(), p.getYPoints(), p.getPointsBegin(index), p.getPointsEnd(index));
    }

    /**
     * The merged value keeps the first segment's name and type and sums length and time, for
     * example 120 and 80 give 200. The start direction comes from first and the end direction from
     * second.
     */
    SegmentData(SegmentData first, SegmentData second)
    {
        name = first.name;
        type = first.type;
        length = first.length + second.length;
        time = first.time + second.time;
        startDirection = first.startDirection;
        endDirection = second.endDirection;
        points = concatPoints(first.points, second.points);
    }

    /**
     * Concatenates two point sequences, removing duplicates:
     * if the last point in <code>first</code> is the same as the first in <code>second</code>,
     * one of the two points is omitted.
     */
    static ImmutableList<IntPoint> concatPoints(ImmutableList<IntPoint> first, ImmutableList<IntPoint> second)
    {
        // Example: [a,b,c] and [c,d] give [a,b,c,d], and [a,b] and [c,d] give [a,b,c,d]. Only the
        // two points at the joint are compared, so repeats elsewhere are kept.
        ImmutableList.Builder<IntPoint> b = new ImmutableList.Builder<IntPoint>();
        if (first.isEmpty())
        {
            return b.addAll(second).build();
        }
        b.addAll(first);
        if (second.isEmpty())
        {
            return b.build();
        }
        UnmodifiableIterator<IntPoint> it2 = second.iterator();
        IntPoint last1, first2;
        // A non-empty ImmutableList always has a first element, so this guard does not fire for
        // valid input.
        if (!it2.hasNext())
        {
            throw new RuntimeException("Non empty list without elements!");
        }
        last1 = first.get(first.size() - 1);
        first2 = it2.next();
        if (!last1.equals(first2))
        {
            b.add(first2);
        }
        // it2 has already consumed first2, so only the remaining points are added.
        b.addAll(it2);
        return b.build();
    }

    private static ImmutableList<IntPoint> toPoints(int[] xPoints, int[] yPoints, int pointsBegin,
          int pointsEnd)
    {
        ImmutableList.Builder<IntPoint> b = ImmutableList.builder();
        // If pointsBegin equals pointsEnd the list is empty. An index outside either array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = pointsBegin; i < pointsEnd; i++)
        {
            b.add(new IntPoint(xPoints[i], yPoints[i]));
        }
        return b.build();
    }

    /** Road types 11 and 13 are roundabouts. */
    public boolean isRoundabout()
    {
        return type == 11 || type == 13;
    }

    @Override public String toString()
    {
        return new ToStringBuilder(this).
          append("name", name).
          append("type", type).
          append("length", length).
          append("time", time).
          append("startDirection", startDirection).
          append("endDirection", endDirection).
          append("points", points).
          toString();
    }
}
