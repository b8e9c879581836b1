/*
 * Immutable output form of one route segment, built from one, two or three SegmentData values. It
 * keeps the segment's own name, type, length, time, end direction and points, plus a turn type and
 * turn angle that describe how the route continues into the next segment. The single-argument form
 * is for the last segment and carries no turn. The three-argument form folds a roundabout into the
 * segment before it. writeXml writes everything as one RouteSegment object and can also write
 * scaled positions.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.commons.lang3.builder.ToStringBuilder;

import prirotor.webmap.internal.IntPoint;

public final class RouteSegment
{
    /**
     * Codes missing from this map are written as their number for roadType and as an empty string
     * for turnType.
     */
    private static final ImmutableMap<Integer, String> ROAD_TYPE_NAMES =
            ImmutableMap.of(
                    10, "Ferry",
                    11, "Roundabout",
                    12, "Ramp",
                    13, "RoundaboutL"
            );
    private final String roadName;
    private final short roadType;
    private final int length;
    private final int time;
    private final short endDirection;
    /** The road type of the following segment if it has a name in {@link #ROAD_TYPE_NAMES}, otherwise 0.
     *  For a segment entering a roundabout it is 13 (negative turn angle) or 11. Can't be used to
     *  distinguish between straight roads, U turns and normal left or right turns. */
    private final short turnType;
    /**
     * Angle from this segment's end direction to the next segment's start direction, as computed
     * by angleDiff; 0 for the last segment.
     */
    private final short turnAngle;
    private final ImmutableList<IntPoint> points;

    public RouteSegment(SegmentData first, SegmentData second)
    {
        this.roadName = first.name;
        this.roadType = first.type;
        this.length = first.length;
        this.time = first.time;
        this.endDirection = first.endDirection;
        short t = second.type;
        // The cast to int is needed because the map's keys are Integer, and a boxed Short would
        // never match one of them.
        this.turnType = ROAD_TYPE_NAMES.containsKey((int) t) ? t : 0;
        this.turnAngle = (short)DirectionUtils.angleDiff(first.endDirection, second.startDirection);
        this.points = first.points;
    }

    /**
     * Merges an approach segment with the roundabout that follows it. Length, time and points
     * cover both, while the turn angle is measured to the start of the exit segment, third.
     * Third's own length and points are not included here.
     */
    @SuppressWarnings("null")
    public RouteSegment(SegmentData first, SegmentData secondRound, SegmentData third)
    {
        if (!secondRound.isRoundabout())
        {
            // The triple form is valid only with a roundabout in the middle.
            throw new IllegalArgumentException("Middle segment must be a roundabout.");
        }
        this.roadName = first.name;
        this.roadType = first.type;
        this.length = first.length + secondRound.length;
        this.time = first.time + secondRound.time;
        this.endDirection = first.endDirection;
        int diff = (short)DirectionUtils.angleDiff(first.endDirection, secondRound.startDirection);
        // The sign of the entry angle picks the type. For example, -30 gives 13 and 0 or 45 gives
        // 11.
        this.turnType = diff < 0 ? (short) 13 : (short) 11;
        this.turnAngle = (short)DirectionUtils.angleDiff(first.endDirection, third.startDirection);
        this.points = SegmentData.concatPoints(first.points, secondRound.points);
    }

    /**
     * Used for a segment with no successor, so turnType and turnAngle are both 0.
     */
    public RouteSegment(SegmentData s)
    {
        roadName = s.name;
        roadType = s.type;
        length = s.length;
        time = s.time;
        endDirection = s.endDirection;
        turnType = 0;
        turnAngle = 0;
        points = s.points;
    }

    public void writeXml(StructuredWriter writer, boolean wantPositions, Point2 scale)
    {
        writer.beginObject("RouteSegment");
        {
            writer.writeString("length", Integer.toString(length));

            writer.writeString("time", Integer.toString(time));
            writer.writeString("roadName", roadName);
            // A mapped code is written by name, for example 12 as "Ramp"; an unmapped code such as
            // 5 is written as "5".
            short t = roadType;
            String tStr = ROAD_TYPE_NAMES.get((int) t);
            if (tStr == null)
            {
                tStr = Short.toString(t);
            }
            writer.writeString("roadType", tStr);
            t = turnType;
            String s = ROAD_TYPE_NAMES.get((int) t);
            // turnType 0 is not a map key, so a segment without a named turn gets "".
            if (s == null)
            {
                s = "";
            }
            writer.writeString("turnType", s);
            writer.writeString("turnAngle", Short.toString(turnAngle));
            writer.writeString("endDirection", Short.toString(endDirection));
            if (wantPositions)
            {
                // Formats with at most 5 fraction digits, no grouping and '.' as the separator
                // whatever the default locale. For example, 1000.123456 becomes "1000.12346".
                DecimalFormat f = new DecimalFormat();
                f.setMaximumFractionDigits(5);
                f.setGroupingUsed(false);
                DecimalFormatSymbols sym = f.getDecimalFormatSymbols();
                sym.setDecimalSeparator('.');
                f.setDecimalFormatSymbols(sym);
                StringBuilder posList = new StringBuilder("");
                // Each point becomes an "x y " pair scaled per axis, so the list ends with a
                // trailing space.
                for (IntPoint p : points)
                {
                    posList.append(f.format(p.x * scale.x)).append(" ").append(
                          f.format(p.y * scale.y)).append(" ");
                }
                writer.writeString("posList", posList.toString());
            }
        }
        writer.endObject();
    }


    /**
     * Lists the raw numeric type codes, unlike writeXml, which writes names.
     */
    @Override public String toString()
    {
        return new ToStringBuilder(this).
          append("roadName", roadName).
          append("roadType", roadType).
          append("length", length).
          append("time", time).
          append("endDirection", endDirection).
          append("turnType", turnType).
          append("turnAngle", turnAngle).
          append("points", points).
          toString();
    }
}
