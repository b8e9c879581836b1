/*
 * Lays a text label along a polyline. place() grows a run of the line outward from its longest
 * step and stores the run's ends in rank/spanX (start x,y) and spanY/extra (end x,y). It then
 * scores the label in order from the line's end-to-end length and the run's bend. tryPlace() later
 * trims or stretches that run to exactly minX, borrowing points from touching same-text LineLabels
 * through searchChain when the label's own line is too short or bent. It then derives the midpoint
 * and angle and asks the QuickLabeler whether the label collides with labels already placed.
 * LineLabels link into prev/next chains at shared end points, their visited and visible flags
 * decide which neighbours a search may still use, and propagateDisabled resets those flags after
 * each attempt; place() must run before tryPlace(), which reads the fields place() sets.
 */
package prirotor.webmap.internal;

import prirotor.PointArray;
import prirotor.labeler.QuickLabeler;
import prirotor.misc.PointFunctions;

public final class LineLabel extends LabelItem {
    PointArray points;
    private LineLabel next, prev;
    boolean visited;
    /**
     * Largest squared distance of an inner span point from the span's chord, set by place().
     */
    private int maxDeviation;
    /**
     * Squared distance between the line's first and last points, not between the chosen span's
     * ends.
     */
    private int squaredLength;

    /**
     * boundsX becomes minX, the span length tryPlace aims for; boundsY becomes minY, used as bend
     * tolerance and as padding.
     */
    public LineLabel(PointArray line,
                     short boundsX,
                     short boundsY,
                     String label,
                     short level,
                     LabelAnchor placement,
                     GeometryBuilder style) {
        visited = false;
        points = line;
        minX = boundsX;
        minY = boundsY;
        this.label = label;
        this.level = level;
        this.owner = placement;
        this.style = style;
    }

    // chooses a long, straight span of the line and computes the label's order from it
    public final void place(QuickLabeler cache) {
        // Target squared span length is 90% of minX, squared: minX 100 gives 90, so 8100.
        int limitSq = 9 * minX / 10;
        limitSq *= limitSq;
        int[] rect = new int[2];
        int startIndex = 0;
        int largestSquaredDistance = 0;
        // Finds the longest single step, from which the span is grown; index 1 is read afterwards,
        // so the line needs at least two points.
        for (int i = 1; i < points.size(); i++) {
            final int gap = squaredSegmentLength(points, i - 1, i);
            if (gap > largestSquaredDistance) {
                startIndex = i - 1;
                largestSquaredDistance = gap;
            }
        }
        int start = startIndex;
        int end = startIndex + 1;
        int squaredLength = squaredSegmentLength(points, start, end);
        // Alternately advances end, then moves start back, until the chord reaches limitSq or both
        // line ends are hit; the continue skips the backward step once the chord is long enough or
        // start is 0, and the loop test then ends it.
        while (squaredLength < limitSq && (end < points.size() - 1 || start > 0)) {
            if (end < points.size() - 1) {
                end++;
                squaredLength = squaredSegmentLength(points, start, end);
            }
            if (squaredLength >= limitSq || start == 0) continue;
            start--;
            squaredLength = squaredSegmentLength(points, start, end);
        }
        int iMin = start;
        int iMax = end;
        rect[0] = iMin;
        rect[1] = iMax;

        iMin = rect[0];
        iMax = rect[1];
        rank = points.getX(rect[0]);
        spanX = points.getY(rect[0]);
        spanY = points.getX(rect[1]);
        extra = points.getY(rect[1]);
        // Centered anchors flip the span so that spanY >= rank.
        if (owner.centered) {
            if (spanY < rank) {
                int t = spanY;
                spanY = rank;
                rank = t;
                t = extra;
                extra = spanX;
                spanX = t;
            }
        }
        // maximum squared distance of the inner points from the line through the span's ends
        maxDeviation = 0;
        for (int i = iMin + 1; i < iMax; i++) {
            final int x = points.getX(i);
            final int y = points.getY(i);
            final int x1 = points.getX(iMin);
            final int y1 = points.getY(iMin);
            final int x2 = points.getX(iMax);
            final int y2 = points.getY(iMax);
            final int normalX = -(y2 - y1);
            final int normalY = x2 - x1;
            final int normalSq = normalX * normalX + normalY * normalY;
            final int px = x - x1;
            final int py = y - y1;
            final int dx;
            // Coincident span ends have no normal, so the plain squared distance to the start is
            // used, which avoids dividing by zero.
            if (normalSq == 0) {
                dx = px * px + py * py;
            } else {
                final int dot = normalX * px + normalY * py;
                // Squared perpendicular distance is (normal·p)²/|normal|², truncated by integer
                // division.
                dx = dot * dot / normalSq;
            }
            if (dx > maxDeviation) maxDeviation = dx;
        }
        int x = points.size() - 1;
        int d1 = points.getX(x) - points.getX(0);
        int d2 = points.getY(x) - points.getY(0);
        this.squaredLength = d1 * d1 + d2 * d2;
        int diagonalRatio = 0;
        // Example: first-to-last distance 200 with minX 100 gives 100*40000/10000 = 400; with
        // maxDeviation 20, order = 400 - 100 = 300. A minX of 0 leaves the ratio at 0.
        if (minX > 0) diagonalRatio = 100 * this.squaredLength / (minX * minX);
        order = diagonalRatio - 5 * maxDeviation;
        if (cache.viewOptimization) {
            // A span end outside the view removes the length bonus, leaving order =
            // -5*maxDeviation.
            if (cache.isOutside(rank, spanX) || cache.isOutside(spanY, extra)) order = order - diagonalRatio;
        }
    }

    // tries to place the label; when its own line is too short or too curved, the label is
    // extended along neighbouring labels with the same text
    public final boolean tryPlace(final int idx, final QuickLabeler cache, final int numberOfItems) {
        if (numberOfItems == -1) return false;
        final int r = minX * minX;
        // Lines whose two ends lie within 2 units of each other are rejected.
        if (squaredLength <= 4) return false;
        boolean nice = true;
        if (squaredLength < r || maxDeviation >= minY) {
            // The chain search works on copies, so a failed search leaves the span fields
            // untouched.
            final int[] greatStart = new int[]{rank, spanX};
            final int[] greatEnd = new int[]{spanY, extra};
            nice = searchChain(cache, this, true, greatStart, this, false, greatEnd);
            if (nice) {
                rank = greatStart[0];
                spanX = greatStart[1];
                spanY = greatEnd[0];
                extra = greatEnd[1];
            }
        }
        if (nice) {
            int dx = spanY - rank;
            int dy = extra - spanX;
            int len = (int) Math.sqrt(dx * dx + dy * dy);
            if (len == 0) len = 1;
            // Moves both ends by the same share so the span becomes minX long around its old
            // midpoint: (0,0)-(200,0) with minX 100 gives adjust 25 and (50,0)-(150,0). A shorter
            // span gives a negative adjust, pushing the ends outward; len 0 becomes 1 to avoid
            // dividing by zero.
            int adjust = 100 * (len - minX) / 2 / len;
            rank += dx * adjust / 100;
            spanX += dy * adjust / 100;
            spanY -= dx * adjust / 100;
            extra -= dy * adjust / 100;
        } else return false;
        if (owner.centered) {
            if (spanY < rank) {
                int t = spanY;
                spanY = rank;
                rank = t;
                t = extra;
                extra = spanX;
                spanX = t;
            }
        }
        // width/height hold the span midpoint. flags holds the start-to-end angle in tenths of a
        // degree (1800/π per radian); the y difference is negated, so an end with smaller y gives
        // a positive angle.
        width = (rank + spanY) / 2;
        height = (spanX + extra) / 2;
        double radians = Math.atan2(spanX - extra, spanY - rank);
        flags = (short) (572.9577951308232 * radians);
        // check against view bounds
        if (cache.strictlyInside) {
            // This local minY shadows the field; the padding on every side uses this.minY/2.
            int minY = Math.min(spanX, extra);
            int maxY = Math.max(spanX, extra);
            if (cache.isOutside(rank - this.minY / 2, minY - this.minY / 2, spanY + this.minY / 2, maxY + this.minY / 2)) {
                visible = true;
                return false;
            }
        }
        // cache.tryMode must be at least 2, or the divisor is zero and this throws
        // ArithmeticException.
        int b = minY / (cache.tryMode / 2);
        alpha = (byte) PointFunctions.nSubrectangles(rank, spanX, spanY, extra, minY / 3, b);
        // On overlap, the chain's members get visible false so they can be tried again. On success
        // they get visible true, which keeps searchChain from reusing them, and this label alone
        // is reset to visible false before hideSameText and placeLabel run.
        if (cache.overlapsPlaced(this)) {
            propagateDisabled(false);
            return false;
        } else {
            propagateDisabled(true);
        }
        visible = false;
        cache.hideSameText(idx, label);
        cache.placeLabel(this);
        return true;
    }

    /**
     * Follows next links forward and recurses on prev links, entering only members that
     * searchChain marked visited. visited is cleared before recursing, so the walk never returns
     * through a label it has already reset.
     */
    private void propagateDisabled(final boolean disabled) {
        LineLabel c = this;
        do {
            c.visited = false;
            c.visible = disabled;
            if (c.prev != null && c.prev.visited) c.prev.propagateDisabled(disabled);
            if (c.next == null || !c.next.visited) break;
            c = c.next;
        } while (true);
    }

    /**
     * Moves point start0 past lbl's first end (testPrev) or last end along same-text neighbours,
     * while lbl0/testPrev0/start1 describe the opposite end, so calls alternate between the two
     * ends. Returns true once start0 and start1 are minX apart; the arrays change in place even
     * when it fails.
     */
    private boolean searchChain(QuickLabeler cache, final LineLabel lbl, final boolean testPrev,
                                final int[] start0, final LineLabel lbl0, final boolean testPrev0,
                                final int[] start1) {
        LineLabel chainCandidate = null;
        if (testPrev) {
            // A missing link is found by a linear scan of the first candidateCount labels for an
            // unused same-text LineLabel with an end equal to lbl's end. The link is then stored
            // on both labels, on whichever end of the candidate matched; the scan excludes this
            // label, not lbl.
            if (lbl.prev == null) {
                final int tX = lbl.points.getX(0);
                final int tY = lbl.points.getY(0);
                final LineLabel self = this;
                for (int i = 0; i < cache.candidateCount; i++)
                    if (cache.labels.elements[i] instanceof LineLabel) {
                        LineLabel cand = (LineLabel) cache.labels.elements[i];
                        if (cand != self && !cand.visited && !cand.placed && !cand.visible)
                            if (cand.label.equals(self.label)) {
                                final boolean ends = (cand.points.getX(0) == tX && cand.points.getY(0) == tY) ||
                                        (cand.points.getX(cand.points.size() - 1) == tX && cand.points.getY(cand.points.size() - 1) == tY);
                                if (ends) {
                                    chainCandidate = cand;
                                    break;
                                }
                            }
                    }
                if (chainCandidate != null) {
                    lbl.prev = chainCandidate;
                    boolean c = chainCandidate.points.getX(0) == tX && chainCandidate.points.getY(0) == tY;
                    if (c) chainCandidate.prev = lbl;
                    else chainCandidate.next = lbl;
                }
            } else if (!lbl.prev.visible && !lbl.prev.visited) chainCandidate = lbl.prev;
        } else {
            if (lbl.next == null) {
                final int tX = lbl.points.getX(lbl.points.size() - 1);
                final int tY = lbl.points.getY(lbl.points.size() - 1);
                final LineLabel self = this;
                for (int i = 0; i < cache.candidateCount; i++)
                    if (cache.labels.elements[i] instanceof LineLabel) {
                        LineLabel cand = (LineLabel) cache.labels.elements[i];
                        if (cand != self && !cand.visited && !cand.placed && !cand.visible)
                            if (cand.label.equals(self.label)) {
                                final boolean ends = (cand.points.getX(0) == tX && cand.points.getY(0) == tY) ||
                                        (cand.points.getX(cand.points.size() - 1) == tX && cand.points.getY(cand.points.size() - 1) == tY);
                                if (ends) {
                                    chainCandidate = cand;
                                    break;
                                }
                            }
                    }
                if (chainCandidate != null) {
                    lbl.next = chainCandidate;
                    boolean c = chainCandidate.points.getX(0) == tX && chainCandidate.points.getY(0) == tY;
                    if (c) chainCandidate.prev = lbl;
                    else chainCandidate.next = lbl;
                }
            } else if (!lbl.next.visible && !lbl.next.visited) chainCandidate = lbl.next;
        }
        // With no neighbour, the other end is tried once; passing null as lbl0 stops it bouncing
        // back. If that fails too, a span of at least minX²/8 squared (1250 for minX 100) is
        // accepted after start0 is pushed a quarter of the span further out: (0,0)-(40,0) becomes
        // (-10,0)-(40,0).
        if (chainCandidate == null) {
            boolean nice = (lbl0 == null) ? false : searchChain(cache, lbl0, testPrev0, start1, null, true, start0);
            if (!nice && squaredSpan(start0, start1) >= (minX * minX << 1) / 16) {
                int dx = start1[0] - start0[0];
                int dy = start1[1] - start0[1];
                start0[0] -= dx / 4;
                start0[1] -= dy / 4;
                nice = true;
            }
            return nice;
        }
        LineLabel max = chainCandidate;
        // the candidate is linked to lbl at its first point
        boolean correctPlacement = chainCandidate.prev == lbl;
        int chainLength = chainCandidate.points.size();
        // Neighbour points must stay within minY/2 of the line through this label's span, compared
        // squared as minY²/4. The loops skip the point the neighbour shares with lbl.
        int deviationSq = minY * minY / 4;
        if (correctPlacement)
            for (int j = 1; j < chainLength; j++) {
                final int x = chainCandidate.points.getX(j);
                final int y = chainCandidate.points.getY(j);
                if (PointFunctions.pointDistance2ToLine(x,
                        y, rank, spanX, spanY, extra) > deviationSq) {
                    max = null;
                    break;
                }
                start0[0] = x;
                start0[1] = y;
                if (squaredSpan(start0, start1) >= minX * minX) {
                    return true;
                }
            }
        else
            for (int j = chainLength - 2; j >= 0; j--) {
                final int x = chainCandidate.points.getX(j);
                final int y = chainCandidate.points.getY(j);
                if (PointFunctions.pointDistance2ToLine(x, y,
                        rank,
                        spanX,
                        spanY,
                        extra) > deviationSq) {
                    max = null;
                    break;
                }
                start0[0] = x;
                start0[1] = y;
                if (squaredSpan(start0, start1) >= minX * minX) {
                    return true;
                }
            }

        // If the neighbour's far end is reached without enough length, it is marked visited and
        // the search goes on. With nothing pending, it continues past the neighbour's other end.
        // Otherwise it turns to the pending end, and the neighbour (or null after a deviation)
        // becomes pending; a deviation with nothing pending fails.
        boolean nice = (max != null) || (lbl0 != null);
        chainCandidate.visited = true;
        if (nice) {
            if (lbl0 == null) nice = searchChain(cache, max, !correctPlacement, start0, null, testPrev0, start1);
            else nice = searchChain(cache, lbl0, testPrev0, start1, max, !correctPlacement, start0);
        }
        return nice;
    }

    /**
     * int arithmetic overflows for coordinate differences above 46340.
     */
    private static int squaredSpan(int[] from, int[] to) {
        final int dx = to[0] - from[0];
        final int dy = to[1] - from[1];
        return dx * dx + dy * dy;
    }

    private static final int squaredSegmentLength(PointArray line, int start, int end) {
        int endX = line.getX(end);
        int endY = line.getY(end);
        int startX = line.getX(start);
        int startY = line.getY(start);
        int dX = startX - endX;
        int dY = startY - endY;
        return dX * dX + dY * dY;
    }

    /**
     * Recomputes the bounding box of every point on each call. Edges that only touch the query
     * rectangle count as overlap, and an empty line never overlaps.
     */
    public final boolean overlaps(int l, int t, int r, int b) {
        int[] min = new int[2];
        int[] max = new int[2];
        final int size = points.size();
        if (size == 0) return false;
        min = points.get(0, min);
        max = points.get(0, max);
        for (int i = 1; i < size; i++)
            for (int j = 0; j < 2; j++) {
                int v = points.get(j, i);
                if (v < min[j]) min[j] = v;
                if (v > max[j]) max[j] = v;
            }
        // true if the bounding box of the points intersects (l, t, r, b)
        if (max[0] >= l && min[0] <= r && max[1] >= t && min[1] <= b) return true;
        return false;

    }
}
