package prirotor.server.impl;

/**
 * Compass directions of route segments, in degrees clockwise from north.
 */
public final class DirectionUtils
{
    private DirectionUtils()
    {
    }

    /**
     * The turn from one direction to the other, in degrees from -179 to 180; a negative turn is to
     * the left.
     */
    public static int angleDiff(int from, int to)
    {
        // Java's % keeps the dividend's sign. For example, from 350 to 10 gives -340, and adding
        // 360 gives 20.
        int diff = (to - from) % 360;
        if (diff > 180)
        {
            diff -= 360;
        }
        else if (diff <= -180)
        {
            diff += 360;
        }
        return diff;
    }
}
