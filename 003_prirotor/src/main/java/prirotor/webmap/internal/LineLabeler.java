/*
 * Draws short text labels beside the segments of a projected line, at several positions around one
 * anchor. A place call picks the first, last or middle point of a segment and stores the anchor.
 * It also has updateSegment recompute direction, offsets and width budgets, but only when the
 * segment differs from the previous one. The draw calls that follow all reuse that cached state.
 * Each draw call spends label width from one of two per-side budgets, then skips the label if its
 * box overlaps one in placedBoxes. metrics must be assigned before any place or draw call.
 */
package prirotor.webmap.internal;

import java.awt.FontMetrics;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.misc.PointFunctions;

public final class LineLabeler {
    public NamedFont context;
    public int margin;
    public int spacing;
    public int distance;
    /**
     * Supplies string widths, the space width and the line height for every offset and budget; the
     * constructor leaves it unset.
     */
    public FontMetrics metrics;

    // state that depends on current line segment, cached over several calls
    private double normalX;
    /**
     * normalX and normalY form an offset of distance pixels perpendicular to the segment. For a
     * horizontal segment (angle 0) they are 0 and 7 with the default distance, so drawAbove lands
     * 7 pixels above the anchor on screen.
     */
    private double normalY;
    private double spacingX;
    private double spacingY;
    private double heightX;
    private double heightY;
    private double cosAngle;
    private double sinAngle;
    private double angle;
    private boolean leftToRight;
    /**
     * remaining[0] is the width budget of drawAbove, drawOnLine and drawReversedBelow, and
     * remaining[1] that of drawBelow, drawBeforeStart and drawReversedAbove.
     */
    private int[] remaining = new int[2];
    /**
     * Starts as all zeros and holds the raw end points that the cached state was computed for.
     */
    private int[] lastSegment = new int[4];
    private int[] anchor = new int[2];

    /**
     * Holds one int[4] baseline per drawn label and is only added to here, so each drawn label
     * blocks overlapping ones for the rest of this labeler's use.
     */
    public final ObjectList placedBoxes = new ObjectList();

    public LineLabeler(NamedFont font, int cutoffLength, int minimumLength) {
        context = font;
        distance = 7;
        margin = 4;
        // A spacing of -1 widens the budget by 2 pixels instead of shrinking it by twice a
        // positive spacing.
        spacing = -1;
    }

    /**
     * Uses only the first two points, so the anchor is the middle of the first segment, computed
     * with integer division before being passed through rep.placeLabels.
     */
    public final void placeMidpoint(PointArray name, HouseNumberLayer rep) {
        int x1 = name.getX(0);
        int y1 = name.getY(0);
        int x2 = name.getX(1);
        int y2 = name.getY(1);
        updateSegment(x1, y1, x2, y2, rep);
        rep.placeLabels(new int[] {
                (x1 + x2) / 2, (y1 + y2) / 2
        }, anchor);
    }

    public final void placeStart(PointArray name, HouseNumberLayer rep) {
        int x1 = name.getX(0);
        int y1 = name.getY(0);
        int x2 = name.getX(1);
        int y2 = name.getY(1);
        updateSegment(x1, y1, x2, y2, rep);
        rep.placeLabels(new int[] {
                x1, y1
        }, anchor);
    }

    /**
     * Needs at least two points; it takes the final segment and anchors at its last point.
     */
    public final void placeEnd(PointArray name, HouseNumberLayer rep) {
        int n = name.size();
        int x1 = name.getX(n - 2);
        int y1 = name.getY(n - 2);
        int x2 = name.getX(n - 1);
        int y2 = name.getY(n - 1);
        updateSegment(x1, y1, x2, y2, rep);
        rep.placeLabels(new int[] {
                x2, y2
        }, anchor);
    }

    private void updateSegment(int x1, int y1, int x2, int y2, HouseNumberLayer rep) {
        boolean changed = true;
        // Identical raw end points skip the recomputation, so repeated place calls on one segment
        // keep drawing from the already reduced budgets.
        if (lastSegment[0] == x1 && lastSegment[1] == y1 && lastSegment[2] == x2 && lastSegment[3] == y2)
            changed = false;
        if (changed) {
            // reset state
            lastSegment[0] = x1;
            lastSegment[1] = y1;
            lastSegment[2] = x2;
            lastSegment[3] = y2;

            int[] start = new int[2];
            int[] end = new int[2];
            // The angle comes from the points rep.placeLabels leaves in start and end, not from
            // the raw coordinates.
            rep.placeLabels(new int[] {
                    x1, y1
            }, start);
            rep.placeLabels(new int[] {
                    x2, y2
            }, end);

            double dy = end[1] - start[1];
            double dx = end[0] - start[0];
            angle = Math.atan2(dy, dx);
            // A vertical segment (start[0] == end[0]) counts as not left to right and gets the
            // flipped offsets.
            leftToRight = start[0] < end[0];

            double s = Math.sin(angle);
            double c = Math.cos(angle);
            normalX = s * distance;
            normalY = c * distance;

            // One spacing step along the segment direction.
            spacingX = c * spacing;
            spacingY = s * spacing;

            // A full line height along the normal, used to move flipped labels back to the same
            // side of the line.
            heightX = s * metrics.getHeight();
            heightY = c * metrics.getHeight();

            cosAngle = c;
            // Example for the budget below: a 100-pixel segment with spacing 4 and a 3-pixel space
            // leaves 100 - 8 - 3 = 89 pixels per side; with the default spacing of -1 it leaves
            // 99.
            sinAngle = s;

            // room left on each side: segment length less two spacings and one space
            remaining[0] = remaining[1] = distance(start, end) - 2 * spacing - metrics.charWidth(' ');
        }
    }

    private static int distance(int[] a, int[] b) {
        // Truncates toward zero: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives 1.
        return (int) Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]));
    }

    public final void drawAbove(Graphics g, String label) {
        // Budget is spent before the overlap test, so a label later rejected as overlapping still
        // uses up width on its side.
        if (label.length() == 0 || !reserveSpace(label, 0)) {
            return;
        }
        int x = (int) (anchor[0] + normalX);
        int y = (int) (anchor[1] - normalY);
        int w = metrics.stringWidth(label);
        // Centres the text on the anchor by moving back half its width along the segment. When
        // flipped, the text runs the other way, so the start moves forward half a width and one
        // line height across.
        if (leftToRight) {
            x -= cosAngle * w / 2.0;
            y -= sinAngle * w / 2.0;
        } else {
            x += heightX;
            y -= heightY;
            x += cosAngle * w / 2.0;
            y += sinAngle * w / 2.0;
        }
        drawLabelIfFree(g, x, y, label);
    }

    public final void drawBelow(Graphics g, String label) {
        if (label.length() == 0 || !reserveSpace(label, 1)) {
            return;
        }
        int x = (int) (anchor[0] - normalX);
        int y = (int) (anchor[1] + normalY);
        int w = metrics.stringWidth(label);
        if (leftToRight) {
            x -= heightX;
            y += heightY;
            x -= cosAngle * w / 2.0;
            y -= sinAngle * w / 2.0;
        } else {
            x += cosAngle * w / 2.0;
            y += sinAngle * w / 2.0;
        }
        drawLabelIfFree(g, x, y, label);
    }

    /**
     * Starts below the line, one spacing along the segment, with no centring.
     */
    public final void drawBeforeStart(Graphics g, String label) {
        if (label.length() == 0 || !reserveSpace(label, 1)) {
            return;
        }
        int x = (int) (anchor[0] - normalX + spacingX);
        int y = (int) (anchor[1] + normalY + spacingY);
        int w = metrics.stringWidth(label);
        if (leftToRight) {
            x -= heightX;
            y += heightY;
        } else {
            x += cosAngle * w;
            y += sinAngle * w;
        }
        drawLabelIfFree(g, x, y, label);
    }

    /**
     * Same side as drawAbove but shifted one spacing along the segment instead of centred.
     */
    public final void drawOnLine(Graphics g, String label) {
        if (label.length() == 0 || !reserveSpace(label, 0)) {
            return;
        }
        int x = (int) (anchor[0] + normalX + spacingX);
        int y = (int) (anchor[1] - normalY + spacingY);
        int w = metrics.stringWidth(label);
        if (!leftToRight) {
            x += heightX;
            y -= heightY;
            x += cosAngle * w;
            y += sinAngle * w;
        }
        drawLabelIfFree(g, x, y, label);
    }

    /**
     * Below the line and one spacing back. For left-to-right segments the start moves back a full
     * width so the text ends near that point.
     */
    public final void drawReversedAbove(Graphics g, String label) {
        if (label.length() == 0 || !reserveSpace(label, 1)) {
            return;
        }
        int x = (int) (anchor[0] - normalX - spacingX);
        int y = (int) (anchor[1] + normalY - spacingY);
        int w = metrics.stringWidth(label);
        if (leftToRight) {
            x -= heightX;
            y += heightY;
            x -= cosAngle * w;
            y -= sinAngle * w;
        }
        drawLabelIfFree(g, x, y, label);
    }

    public final void drawReversedBelow(Graphics g, String label) {
        if (label.length() == 0 || !reserveSpace(label, 0)) {
            return;
        }
        int x = (int) (anchor[0] + normalX - spacingX);
        int y = (int) (anchor[1] - normalY - spacingY);
        int w = metrics.stringWidth(label);
        if (leftToRight) {
            x -= cosAngle * w;
            y -= sinAngle * w;
        } else {
            x += heightX;
            y -= heightY;
        }
        drawLabelIfFree(g, x, y, label);
    }

    /**
     * Example: with 89 pixels left, a 50-pixel label passes and leaves 39, and a following
     * 40-pixel label is refused.
     */
    private boolean reserveSpace(String label, int i) {

        int w;
        if ((w = metrics.stringWidth(label)) > remaining[i]) {
            return false;
        }
        remaining[i] -= w;
        return true;
    }

    private void drawLabelIfFree(Graphics g, int x, int y, String label) {
        // draw against a list of blocked areas reserved for previous labels
        int w = metrics.stringWidth(label);
        int x1, y1, x2, y2;
        if (leftToRight) {
            // The box is the text baseline shifted half a line height across toward the text
            // middle, running the label width along the reading direction.
            x1 = (int) (x + heightX / 2.0);
            y1 = (int) (y - heightY / 2.0);
            x2 = (int) (x1 + cosAngle * w);
            y2 = (int) (y1 + sinAngle * w);
        } else {
            x1 = (int) (x - heightX / 2.0);
            y1 = (int) (y + heightY / 2.0);
            x2 = (int) (x1 - cosAngle * w);
            y2 = (int) (y1 - sinAngle * w);
        }
        boolean overlaps = false;
        int m = distance(new int[] {
                x1, y1
        }, new int[] {
                x2, y2
        }) / 2;
        // m and o are the half length and half height given to the overlap test for both boxes.
        int o = metrics.getHeight() / 2;
        for (int i = 0; i < placedBoxes.size; i++) {
            int[] coords2 = (int[]) placedBoxes.elements[i];
            int mr = distance(new int[] {
                    coords2[0], coords2[1]
            }, new int[] {
                    coords2[2], coords2[3]
            }) / 2;
            if (PointFunctions.extendedSegmentsOverlap(x1, y1, x2, y2, o, m, coords2[0], coords2[1], coords2[2], coords2[3],
                    o, mr)) {
                overlaps = true;
                break;
            }
        }
        if (!overlaps) {
            placedBoxes.add(new int[] {
                    x1, y1, x2, y2
            });
        }
        if (overlaps) {
            return;
        }
        // a is turned by PI for right-to-left segments. drawScaled is called with a before drawing
        // and with -a after, at the same point.
        double a = leftToRight ? angle : angle + Math.PI;
        PlatformSpecifics.drawScaled(g, a, x, y);
        g.drawString(label, x, y);
        PlatformSpecifics.drawScaled(g, -a, x, y);
    }

}
