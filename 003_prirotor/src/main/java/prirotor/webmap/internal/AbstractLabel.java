/*
 * Abstract label that adds size, grouping and display fields to LabelInfo and orders labels
 * through rank; subclasses decide fitting, trial placement and final placement against a
 * QuickLabeler.
 */
package prirotor.webmap.internal;

import prirotor.labeler.QuickLabeler;

public abstract class AbstractLabel extends LabelInfo implements Ranked {
    int group;
    public int width;
    public int height;
    public int extraSlots;
    public int depth;
    public byte weight = 1;
    public boolean hidden = false;
    public LabelPlacement style;

    public abstract boolean fits(int minX, int minY, int maxX, int maxY);

    public boolean isBlocked() { return false; }

    public abstract boolean tryPlace(int i, QuickLabeler lf, int j);

    public abstract void place(QuickLabeler lf);

    /**
     * Compares by priority, then group, then minLength, then width plus height; e.g. priorities 3
     * here and 5 in lr give 2.
     */
    public final int rank(Ranked lr) {
        // Throws ClassCastException if lr is not an AbstractLabel.
        AbstractLabel lb = (AbstractLabel) lr;
        if (lb.priority != priority) {
            return lb.priority - priority;
        } else if (lb.group != group) {
            return lb.group - group;
        } else if (minLength != lb.minLength) {
            return minLength-lb.minLength;
        } else {
            return lb.width + lb.height - width - height;
        }
    }
}
