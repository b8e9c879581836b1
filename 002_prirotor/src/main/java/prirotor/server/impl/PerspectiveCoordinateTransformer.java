/*
 * Projects dataset coordinates onto a tilted ground plane seen in perspective, and maps display
 * points back. reset must run first. It caches the centre, the integer dataset size, a fixed-point
 * scale chosen from the dataset width, the pitch's sine and cosine, the horizon row and the
 * rotation for the up angle. The forward mapping has two stages: rotateToDisplay centres, scales
 * and rotates, then toPerspective divides by depth. The point-array version clips consecutive
 * points at a horizon threshold between the two stages. display2dataset inverts both stages, and
 * getBounds uses it to turn a display rectangle into dataset extents.
 */
package prirotor.server.impl;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

/**
 * Perspective coordinate transformer with rotation.
 * Clips lines at the horizon.
 */

public final class PerspectiveCoordinateTransformer extends CoordinateTransformer {

    private int datasetWidth = 1;
    /**
     * Fixed-point units spanning the dataset width after rotateToDisplay; recomputed by reset.
     */
    private int scaleBase = 4096;
    /**
     * scaleBase adjusted for the display's aspect ratio and used for the y axis.
     */
    private int displayHeightScale = 1;
    private int datasetHeight = 1;

    /**
     * Cosine and sine of the negated up angle in 12-bit fixed point, where 4096 stands for 1.0.
     */
    private int cosUp = 4096;
    private int sinUp = 0;

    private int centerX = 0;
    private int centerY = 0;

    /**
     * Screen row of the horizon; toPerspective measures projected heights upward from it.
     */
    private int horizonY = 0;
    private final int focalDistance = 1000;
    private float sinPitch = 1;
    private float cosPitch = 0;

    public PerspectiveCoordinateTransformer() {
    }

    @Override
    public final void reset() {
        datasetWidth = (int) (getGeoWidth() / getXFactor());
        datasetHeight = (int) (getGeoHeight() / getYFactor());

        if (datasetWidth == 0) datasetWidth = 1;
        if (datasetHeight == 0) datasetHeight = 1;

        centerX =  (int) (getGeoCenterX() / getXFactor());
        centerY =  (int) (getGeoCenterY() / getYFactor());

        sinPitch = (float) Math.sin(getPitch() * (Math.PI / 180));
        cosPitch = (float) Math.cos(getPitch() * (Math.PI / 180));

        scaleBase = 4096;
        // Halves from 4096 until the value is at most ten times the dataset width. A width of 100
        // steps 4096, 2048, 1024, 512; a width of 1 ends at 8; widths of 410 or more keep 4096.
        while (scaleBase > 10 * datasetWidth) {
            scaleBase = scaleBase / 2;
        }

        // Example: scaleBase 512 on a 400 by 300 display gives 384.
        displayHeightScale = scaleBase * getHeight() / getWidth();

        // height_ and width_ are base-class fields. A pitch of 45 puts the horizon 90 rows below
        // mid-screen; a pitch of 90 puts it exactly at mid-screen.
        horizonY =  (int) (height_ / 2 + (180.0 - (getPitch() * 2.0)));

        // The angle is negated here; display2dataset undoes this with the transposed matrix.
        cosUp = (int) (Math.cos(-getUp() * (Math.PI / 180)) * 4096);
        sinUp = (int) (Math.sin(-getUp() * (Math.PI / 180)) * 4096);
    }

    private void rotateToDisplay(int coord[], int out[]) {
        // Adding half the divisor rounds the result. With width 100 and scaleBase 512, an offset
        // of 3 gives (1536 + 50) / 100 = 15.
        int dx2 = (coord[0] - centerX) * scaleBase + datasetWidth / 2;
        dx2 /= datasetWidth;

        int dy2 = (coord[1] - centerY) * displayHeightScale + datasetHeight / 2;
        dy2 /= datasetHeight;

        // The shift by 12 removes the 4096 factor of the fixed-point rotation.
        out[0] = (cosUp * dx2 + sinUp * dy2) >> 12;
        out[1] = (-sinUp * dx2 + cosUp * dy2) >> 12;
    }

    private void toPerspective(int coord[], int out[]) {
        int ax = coord[0];
        // Rotated y splits into a height (times sin pitch) and a depth (times cos pitch, in
        // display-pixel terms). Adding focalDistance places y = 0 at the focal distance.
        int ay = (int) (coord[1] * sinPitch);

        int az = (int) (coord[1] * cosPitch * width_ / scaleBase) + focalDistance;

        // A depth of zero or below would divide by zero or flip the point, so depth is kept at 1
        // or more.
        if (az <= 0) { az = 1; }

        // The focal distance in display-pixel terms. Both axes use width_, so x and y are scaled
        // alike.
        int tx = focalDistance * width_ / scaleBase;
        int ty = focalDistance * width_ / scaleBase;

        // Perspective division, rounded by adding half of az.
        ax = (tx * ax + az / 2) / az;
        ay = (ty * ay + az / 2) / az;

        // x is centred on the screen; y is measured upward from horizonY.
        out[0] = ax + width_ / 2;
        out[1] = horizonY - ay;
    }

    @Override
    public final void dataset2display(int coord[], int out[]) {
        rotateToDisplay(coord, out);
        toPerspective(out, out);
    }

    @Override
    public final void dataset2display(PointArray a) {
        int rotated[] = new int[2];

        // rotated y below which points are clipped at the horizon
        int horizon = -900 - (displayHeightScale / 2);

        boolean skip = false;
        // The first pass rotates each point and writes it to slot i - skipped, where skipped
        // counts dropped slots. The write slot therefore never passes the read index, and points
        // not yet read are never overwritten. clipping starts true, so a leading run of points
        // under the threshold is dropped.
        int skipped = 0;

        int px = 0;
        int py = 0;

        boolean clipping = true;

        for (int i = 0; i < a.size(); i++) {
            rotated[0] = a.getX(i);
            rotated[1] = a.getY(i);

            rotateToDisplay(rotated, rotated);

            int ux = rotated[0];
            int uy = rotated[1];

            skip = false;

            if (rotated[1] < horizon) { // below this point, coordinate is clipped at horizon

                // clip, set to horizon
                if (clipping == false) {

                    clipping = true;
                    // The line goes under the threshold: this point is replaced by the horizon
                    // crossing of the segment from the previous point.
                    clipAtHorizon(px, py, rotated, horizon);

                } else {
                    // Further points under the threshold are dropped; only the first crossing is
                    // kept.
                    skipped += 1;
                    clipping = true;
                    skip = true;
                }

            } else {
                // The line comes back above the threshold: the crossing from the previous point is
                // written before this point.
                if (clipping == true && i > 0) {
                    //start of line segment is clipped
                    if (skipped == 0) {
                        // With no dropped slot free, the array grows by one, the points from i
                        // onward shift right, and i moves to the shifted copy. So above, below,
                        // above becomes above, crossing, crossing, above.
                        int size = a.size();
                        a.resize(size + 1);
                        for (int j = size; j > i; j--) {
                            a.setX(j, a.getX(j-1));
                            a.setY(j, a.getY(j-1));
                        }
                        i++;
                        skipped++;
                    }

                    int ou[] = new int[2];
                    ou[0] = rotated[0];
                    ou[1] = rotated[1];
                    clipAtHorizon(px, py, ou, horizon);

                    // Freed-slot case: P0 above, P1 and P2 below, P3 above gives P0, crossing
                    // P0-P1, crossing P2-P3, P3.
                    a.setX(i - skipped, ou[0]);
                    a.setY(i - skipped, ou[1]);
                    skipped--;
                }
                clipping = false;
            }

            if (skip == false) {
                a.setX(i - skipped, rotated[0]);
                a.setY(i - skipped, rotated[1]);
            }

            // The previous point is kept unclipped, so each crossing is computed on the real
            // segment.
            px = ux;
            py = uy;
        }

        if (skipped > 0) {
            // Trims the tail left behind by dropped points.
            a.resize(a.size() - skipped);
        }

        // Second pass: perspective projection of every kept or inserted point.
        for (int i = 0; i < a.size(); i++) {
            rotated[0] = a.getX(i);
            rotated[1] = a.getY(i);
            toPerspective(rotated, rotated);
            a.setX(i, rotated[0]);
            a.setY(i, rotated[1]);
        }
    }

    /**
     * Calculate intersection of line with horizon (y = horizon)
     *
     * Line is defined by points [startX, startY] and
     * [c2point[0], c2point[1]]
     *
     * @param startX x of the first point on the line
     * @param startY y of the first point on the line
     * @param c2point two-dimensional point of another
     *           point on the line
     * @param horizon coordinate of the horizon, the
     *           value to clip with (c2point[1] == horizon)
     */
    private static void clipAtHorizon(double startX,
                                      double startY,
                                      int[] c2point,
                                      int horizon) {

        if (c2point[1] == startY) {
            return;            // line is parallel with horizon
        }
        // Example: start (0, 0), other point (10, -20) and horizon -10 give x = -10 * 10 / -20 =
        // 5, so the point becomes (5, -10).
        int x2 = (int) ((horizon - startY) * (c2point[0] - startX)
                / (c2point[1] - startY) + startX);

        // add projection to the plane
        c2point[0] = x2;
        c2point[1] = horizon;
    }

    @Override
    public final void display2dataset(int coord[], int out[]) {
        // Undoes toPerspective's screen placement: x relative to the screen centre, and y as the
        // height above horizonY.
        int ax = coord[0] - width_ / 2;
        int ay = horizonY - coord[1];

        double az;

        double wfactor = (focalDistance * width_) / scaleBase;

        if (ay == 0) {
            az = 0;
        } else {
            // With k = cosPitch / sinPitch * width_ / scaleBase, this solves ay = wfactor * Y / (Y
            // * k + focalDistance) for Y, the rotated y times sin pitch. A row on the horizon
            // gives 0.
            az = focalDistance / ((wfactor / ay) - cosPitch / sinPitch * width_ / scaleBase);
        }

        double upperBound = displayHeightScale * 5;

        // Depths beyond five times displayHeightScale, or rows where the solution would turn
        // negative, are clamped. ay is then recomputed for that depth so that x is scaled
        // consistently.
        if (az > upperBound || (ay > 0 && (wfactor / ay < cosPitch / sinPitch * width_ / scaleBase))) {
            az = upperBound;
            ay = (int) (wfactor / (focalDistance / az + cosPitch / sinPitch * width_ / scaleBase));
        }

        double sx;
        if (az == 0) {
            // On the horizon row the depth equals focalDistance, which reduces x to ax * scaleBase
            // / width_.
            sx = ax * scaleBase / width_;
        } else {
            // x follows the same ratio as y: X = ax * Y / ay.
            sx = (az / ay) * ax;
        }

        int rx = (int) sx;
        // Dividing by sin pitch recovers the rotated y.
        int rz = (int) (az / sinPitch);

        // Applies the transpose of the rotateToDisplay matrix to undo that rotation.
        int ox = (cosUp * rx - sinUp * rz) >> 12;
        int oz = (sinUp * rx + cosUp * rz) >> 12;

        // Converts fixed-point units back to dataset units with rounding, then adds the centre
        // back.
        out[0] = (ox * datasetWidth + (scaleBase / 2)) / scaleBase + centerX;
        out[1] = (oz * datasetHeight + displayHeightScale / 2) / displayHeightScale + centerY;
    }

    /**
     * Calculate a rectangle whose projection covers the
     * bounds rectangle on the plane below horizon.
     * <p/>
     * The points are
     * [bounds[0], bounds[1]],
     * [bounds[0], bounds[3]],
     * [bounds[2], bounds[1]] and
     * [bounds[2], bounds[3]]
     *
     * @param bounds extents of rectangle defined by
     *               x-left, y-bottom, x-right, y-top,
     * values are replaced by the projected rectangle
     */
    @Override
    public final void getBounds(int[] bounds) {

        int[] a1 = new int[2];
        int[] a2 = new int[2];
        int[] b1 = new int[4];

        // Each corner is mapped separately because the perspective inverse turns the rectangle
        // into a trapezoid; the minimum and maximum over all four corners give the covering
        // extents.
        display2dataset(new int[]{bounds[0], bounds[1]}, a1);
        display2dataset(new int[]{bounds[2], bounds[3]}, a2);
        b1[0] = Math.min(a1[0], a2[0]);
        b1[1] = Math.min(a1[1], a2[1]);
        b1[2] = Math.max(a1[0], a2[0]);
        b1[3] = Math.max(a1[1], a2[1]);

        display2dataset(new int[]{bounds[0], bounds[3]}, a1);
        display2dataset(new int[]{bounds[2], bounds[1]}, a2);
        bounds[0] = Math.min(b1[0], Math.min(a1[0], a2[0]));
        bounds[1] = Math.min(b1[1], Math.min(a1[1], a2[1]));
        bounds[2] = Math.max(b1[2], Math.max(a1[0], a2[0]));
        bounds[3] = Math.max(b1[3], Math.max(a1[1], a2[1]));
    }

}
