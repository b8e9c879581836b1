package prirotor.server.impl;

/**
 * When two adjacent route segments are merged into one: they belong to the same road, turn only
 * a little, and are of compatible road types.
 */
public final class SegmentMergeRules
{
    /** Largest turn, in degrees either way, that still counts as going straight on. */
    private static final int SMALL_TURN = 30;

    /** Types below this are plain road classes; ferry (10), roundabouts (11, 13) and ramps (12) are not. */
    private static final int SPECIAL_TYPES = 10;

    private SegmentMergeRules()
    {
    }

    public static boolean sameRoadName(String first, String second)
    {
        // Two missing names count as the same road, but a missing name never matches a present
        // one.
        return first == null ? second == null : first.equals(second);
    }

    public static boolean isSmallTurn(int angleDiff)
    {
        // The bound is inclusive, so a turn of exactly 30 or -30 degrees still counts as going
        // straight on.
        return Math.abs(angleDiff) <= SMALL_TURN;
    }

    /** Equal types, or two plain road classes. */
    public static boolean compatibleTypes(short first, short second)
    {
        // A special type merges only with the same type, never with a plain road class.
        return first == second || (first < SPECIAL_TYPES && second < SPECIAL_TYPES);
    }
}
