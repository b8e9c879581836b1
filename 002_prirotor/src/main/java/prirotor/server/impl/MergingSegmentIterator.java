package prirotor.server.impl;

/** A {@link SegmentIterator} that merges segments where appropriate.
 *
 * <p>In particular, adjacent segments are merged if they belong to the same road,
 * and have almost the same direction and type. Consecutive roundabout segments
 * of the same road are merged as well. */
public final class MergingSegmentIterator implements SegmentIterator
{
    private final SegmentIterator source;
    private SegmentData current;

    /**
     * One segment is read ahead right away, so an empty source is rejected here and never reaches
     * next().
     */
    public MergingSegmentIterator(SegmentIterator source)
    {
        this.source = source;
        if (!source.hasNext())
        {
            throw new IllegalArgumentException("Provided iterator must have at least one segment.");
        }
        this.current = source.next();
    }

    @Override public boolean hasNext()
    {
        return current != null;
    }

    /**
     * Segments are folded into the result for as long as each next one qualifies; the first one
     * that does not becomes the new look-ahead.
     */
    @Override public SegmentData next()
    {
        if (!hasNext())
        {
            throw new IllegalStateException("No more elements.");
        }
        SegmentData result = current;
        while (true)
        {
            if (!source.hasNext())
            {
                current = null;
                break;
            }
            current = source.next();
            boolean sameName = SegmentMergeRules.sameRoadName(result.name, current.name);
            boolean merge;
            // Consecutive roundabout pieces that share a road name are merged whatever their turn
            // angle and type.
            if (sameName && result.isRoundabout() && current.isRoundabout())
            {
                merge = true;
            }
            else
            {
                boolean smallTurn = SegmentMergeRules.isSmallTurn(
                      DirectionUtils.angleDiff(result.endDirection, current.startDirection));
                boolean compatible = SegmentMergeRules.compatibleTypes(result.type, current.type);
                // Outside roundabouts a merge needs the same name, a small turn and compatible
                // types, all three.
                merge = smallTurn && compatible && sameName;
            }
            if (!merge)
            {
                break;
            }
            // Length and time add up, the start direction comes from the first piece and the end
            // direction from the last.
            result = new SegmentData(result, current);
        }
        return result;
    }
}
