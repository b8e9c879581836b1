package prirotor.server.impl;

import prirotor.labeler.QuickLabeler;
import prirotor.misc.PointFunctions;

/**
 * A label that is placed by the QuickLabeler.
 */
public abstract class LabelCandidate extends LabelData implements Comparable
{
    /**
     * Set by the labeler; LabelFilter's computeAnchor supplies a bounding-box size for this value.
     */
    int sortKey; // Stores precomputed compare-value
    public int boxX, boxY, boxWidth, boxHeight;
    public byte placement = 1;
    public boolean placed = false;
    public LabelPlacement labelStyle;

    public boolean isOptional()
    {
	return false;
    }

    /**
     * Places the label.
     */
    public abstract void place(QuickLabeler labeler);

    /**
     * Tries to place the label with the given placement.
     */
    public abstract boolean tryPlace(
        int placement, QuickLabeler labels, int index);
    
    /**
     * Indicates if this instance fits in the suggested box. Only aabb checks.
     */
    public abstract boolean fitsIn(int xm, int ym, int xM, int yM);
    
    /**
     * Order labels after priority.
     */
    @Override
    public int compareTo(Object other) {
    	LabelCandidate theOther = (LabelCandidate)other;
    	// Order first after priority (style), then after
    	// sortKey, then layer, and finally box position
    	if (theOther.style != style)
    	    return theOther.style - style;
    	else if (theOther.sortKey != sortKey)
    	    return theOther.sortKey - sortKey;
    	else if (layer != theOther.layer)
    	    return layer - theOther.layer;
    	else {
    		// Last tie-break puts the larger box x+y first, so equal labels still get an order.
    		return (theOther.boxX + theOther.boxY) - (boxX + boxY);
        }
    } // classLabel.compareTo()
    
    public final boolean overlaps(LabelCandidate other, int algorithm) {
		int spacing = Math.min(labelStyle.spacing, other.labelStyle.spacing);
		// If the smaller spacing reaches the algorithm threshold, the labels are never treated as
		// overlapping.
		if (spacing >= algorithm) return false;

		// Only this box is grown by the spacing; the other box is only padded by half its own
		// rank.
		return !PointFunctions.overlap(boxX-spacing, Math.min(boxY, boxHeight) - rank / 2 - spacing,
				boxWidth + spacing, Math.max(boxY, boxHeight) + rank / 2 + spacing, other.boxX,
				Math.min(other.boxY, other.boxHeight) - other.rank / 2,
				other.boxWidth, Math.max(other.boxY, other.boxHeight) + other.rank / 2);

    } // overlaps
    
} // class LabelCandidate
