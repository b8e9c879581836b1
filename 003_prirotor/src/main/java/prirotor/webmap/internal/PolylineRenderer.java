/*
 * Strokes polylines onto an AWT Graphics. Lines under two pixels in both width and height go
 * straight to drawPolyline; wider ones become an outline polygon, with mitred or bevelled joins
 * and ends pushed past the endpoints, which is then filled with fillPolygon. Normals come from
 * sin/cos tables of atan(i/32) rather than square roots, and the two coordinate buffers are
 * static, shared by every instance. When a transformer is set, points pass through dataset2display
 * before drawing.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

/**
 * Rendering of polyline.
 */
public final class PolylineRenderer {

    // angle tables for normal lengths computation
    private static final float[] cosTable = new float[33];
    private static final float[] sinTable = new float[33];

    // shared point buffers
    private static int bufferSize = 1000;
    /**
     * Both buffers share one capacity and only ever grow; see ensureCapacity.
     */
    private static int[] xBuffer = new int[bufferSize];
    private static int[] yBuffer = new int[bufferSize];
    // renderer context
    public Graphics graphics;
    public CoordinateTransformer transformer;
    // cached data
    private int widthHint = 1;
    private int heightHint = 1;
    /**
     * Half-extent by which outline points are offset from the centre line; set by setSize.
     */
    private float xScale = 0.5f;
    private float yScale = 0.5f;
    /**
     * Output of computeNormal, read right after each call.
     */
    private float normX, normY;
    private boolean closed = false;

    // data
    private PointArray tempPoints = new PointArray(2, 0);

    static {
        // compute sin & cos lookup tables
        for (int i = 0; i <= 32; i++) {
            // Entry i holds the cosine and sine of the angle whose tangent is i/32, covering slope
            // ratios from 0 to 1.
            cosTable[i] = (float) Math.cos(Math.atan(i / 32.0));
        }
        for (int i = 0; i <= 32; i++) {
            sinTable[i] = (float) Math.sin(Math.atan(i / 32.0));
        }
    }

    private static final void ensureCapacity(final int capacity) {
        if (bufferSize < capacity) {
            // Grows to 1.5 times the request plus 2 (1200 becomes 1802) and allocates fresh arrays
            // without copying, so it must run before the buffers are filled.
            bufferSize = capacity * 3 / 2 + 2;
            xBuffer = new int[bufferSize];
            yBuffer = new int[bufferSize];
        }
    }

    public final void setSize(final int width, final int height) {
        this.widthHint = width;
        // Half the width plus 0.9: for width 4, xScale is 2.9, so a unit normal along an axis
        // lands (int) 2 pixels on each side of the centre.
        this.xScale = (this.widthHint) / 2f + 0.9f;
        this.heightHint = height;
        this.yScale = (this.heightHint) / 2f + 0.9f;
    }

    private static final float sign(final float number) {
        if (number > 0) {
            return +1;
        }
        if (number < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Sets normX, normY to about (dy, -dx)/length by looking up the angle from the
     * smaller-over-larger component ratio, rounded to 1/32; e.g. (32, 16) gives i=16 and roughly
     * (0.447, -0.894).
     */
    private final void computeNormal(final float dx, final float dy) {
        final float adx = Math.abs(dx);
        final float ady = Math.abs(dy);
        int i;
        if (adx > ady) {
            i = (int) (ady * 32 / adx + 0.5f);
            this.normX = sign(dy) * sinTable[i];
            this.normY = -sign(dx) * cosTable[i];
        } else if (dy == 0) {
            this.normX = 0;
            this.normY = -sign(dx);
        } else {
            i = (int) ((adx * 32 / ady) + 0.5f);
            this.normX = sign(dy) * cosTable[i];
            this.normY = -sign(dx) * sinTable[i];
        }
    }

    /**
     * offset and length select the points to stroke, and fewer than two points draw nothing.
     */
    public final void strokePath(PointArray geom, int offset, int length) {
        if (length < 2) {  // nothing to draw
            return;
        }

        // split closed path into two halves
        if (this.transformer == null && length > 2) {
            if (geom.getX(offset) == geom.getX(offset + length - 1) && geom.getY(offset) == geom.getY(offset + length - 1)) {
                strokePath(geom, offset, length / 2 + 1);
                strokePath(geom, offset + length / 2, length - length / 2);
                return;
            }
        }

        if (this.widthHint < 2 && this.heightHint < 2) {
            // one pixel wide lines can be drawn in simple way
            if (this.transformer != null) {
                // transform points if possible
                if (offset != 0) {
                    PointArray tmp = new PointArray(geom.getDimension(), length);
                    int[] array1 = geom.getArray();
                    int[] array2 = tmp.getArray();
                    int dimension = geom.getDimension();
                    for (int i = 0; i < length * dimension; i++) {
                        array2[i] = array1[offset * dimension + i];
                    }
                    geom = tmp;
                }
                this.transformer.dataset2display(geom);
                offset = 0;
                length = geom.size();
            }

            // do drawing
            ensureCapacity(length);
            for (int i = 0; i < length; i++) {
                xBuffer[i] = geom.getX(i + offset);
                yBuffer[i] = geom.getY(i + offset);
            }
            this.graphics.drawPolyline(xBuffer, yBuffer, length);
        } else {
            // destination coordinate structures
            ensureCapacity((length << 2) + 8);
            int lndx = bufferSize / 2;
            int rndx = lndx + 1;

            // initial point
            int x0 = geom.getX(offset + 0), y0 = geom.getY(offset + 0);
            int x1 = geom.getX(offset + 1), y1 = geom.getY(offset + 1);
            computeNormal(x1 - x0, y1 - y0);
            float x2 = normX, y2 = normY;
            // The normal of the normal is the unit vector pointing back along the first segment,
            // used to push the start cap behind x0.
            computeNormal(x2, y2);

            // draw overlapped butt end
            xBuffer[lndx] = x0 + (int) ((normX + x2) * xScale * 0.7f);
            yBuffer[lndx--] = y0 + (int) ((normY + y2) * yScale * 0.7f);
            xBuffer[rndx] = x0 + (int) ((normX - x2) * xScale * 0.7f);
            yBuffer[rndx++] = y0 + (int) ((normY - y2) * yScale * 0.7f);

            // add initial square
            xBuffer[lndx] = x0 + (int) (x2 * xScale);
            yBuffer[lndx--] = y0 + (int) (y2 * yScale);
            xBuffer[rndx] = x0 - (int) (x2 * xScale);
            yBuffer[rndx++] = y0 - (int) (y2 * yScale);

            // process intermediate points
            float nx1, ny1, nx2, ny2;
            // x2, y2 carry the previous segment's normal into each pass and hold the new one again
            // at its end.
            for (int i = 1; i < length - 1; i++) {
                x0 = x1;
                y0 = y1;
                x1 = geom.getX(offset + i + 1);
                y1 = geom.getY(offset + i + 1);

                nx1 = x2;
                ny1 = y2;
                x2 = x1 - x0;
                y2 = y1 - y0;
                nx2 = x2;
                ny2 = y2;
                computeNormal(x2, y2);
                // dir is 1 when the new direction has a positive component along the previous
                // normal, so the path bends toward the lndx side.
                int dir = ((nx1 * nx2 + ny1 * ny2) > 0) ? 1 : 0;
                x2 = nx1 - normX;
                y2 = ny1 - normY;
                // The index is 4 × the squared difference of the two unit normals, 0 for a
                // straight run and 16 for a full reversal. Straight gives 0.5, and (nx1 + normX)
                // then has length 2, so the vertex lands one half-width out; a right angle gives
                // index 8, factor 1.0, for a corner at sqrt 2 half-widths; from index 12 the
                // factor stays 2.0.
                float d = miterFactors[(int) (4 * (x2 * x2 + y2 * y2))];

                // The side the path bends toward gets one mitred vertex; the other side gets two
                // vertices, one on each segment's offset line, forming a bevel.
                if (dir != 0) {
                    xBuffer[lndx] = x0 + (int) ((nx1 + normX) * xScale * d);
                    yBuffer[lndx--] = y0 + (int) ((ny1 + normY) * yScale * d);
                    xBuffer[rndx] = x0 - (int) (nx1 * xScale);
                    yBuffer[rndx++] = y0 - (int) (ny1 * yScale);
                    xBuffer[rndx] = x0 - (int) (normX * xScale);
                    yBuffer[rndx++] = y0 - (int) (normY * yScale);
                } else {
                    xBuffer[rndx] = x0 - (int) ((nx1 + normX) * xScale * d);
                    yBuffer[rndx++] = y0 - (int) ((ny1 + normY) * yScale * d);
                    xBuffer[lndx] = x0 + (int) (nx1 * xScale);
                    yBuffer[lndx--] = y0 + (int) (ny1 * yScale);
                    xBuffer[lndx] = x0 + (int) (normX * xScale);
                    yBuffer[lndx--] = y0 + (int) (normY * yScale);
                }
                x2 = normX;
                y2 = normY;
            }

            // add last poligon vertex square
            xBuffer[lndx] = x1 + (int) (x2 * xScale);
            yBuffer[lndx--] = y1 + (int) (y2 * yScale);
            xBuffer[rndx] = x1 - (int) (x2 * xScale);
            yBuffer[rndx++] = y1 - (int) (y2 * yScale);

            // draw overlapped end
            computeNormal(x2, y2);
            xBuffer[lndx] = x1 + (int) ((x2 - normX) * xScale * 0.7f);
            yBuffer[lndx--] = y1 + (int) ((y2 - normY) * yScale * 0.7f);
            xBuffer[rndx] = x1 + (int) ((-normX - x2) * xScale * 0.7f);
            yBuffer[rndx++] = y1 + (int) ((-normY - y2) * yScale * 0.7f);

            // visualize points
            if (this.transformer != null) {
                // transform points if possible
                this.tempPoints.resize(rndx - lndx - 1);
                for (int x = 0; x < (rndx - lndx - 1); x++) {
                    this.tempPoints.setX(x, xBuffer[x + lndx + 1]);
                    this.tempPoints.setY(x, yBuffer[x + lndx + 1]);
                }
                this.transformer.dataset2display(this.tempPoints);
                length = this.tempPoints.size();
                if (length == 0) {  // all feature cutted out
                    return;
                }
                for (int x = 0; x < length; x++) {
                    xBuffer[x] = this.tempPoints.getX(x);
                    yBuffer[x] = this.tempPoints.getY(x);
                }
            } else {
                // Without a transformer the ring is moved down to index 0 in place;
                // System.arraycopy copes with the overlapping ranges.
                System.arraycopy(xBuffer, lndx + 1, xBuffer, 0, rndx - lndx - 1);
                System.arraycopy(yBuffer, lndx + 1, yBuffer, 0, rndx - lndx - 1);
                length = rndx - lndx - 1;
            }
            // do drawing
            this.graphics.fillPolygon(xBuffer, yBuffer, length);
        }
    }
    /**
     * Indexed by the join value computed in strokePath; its 17 entries cover indexes 0 to 16.
     */
    private static final float[] miterFactors = {
        0.5f, 0.535f, 0.570f, 0.615f, 0.664f,
        0.725f, 0.801f, 0.891f, 1.000f, 1.141f,
        1.336f, 1.602f, 2.000f, 2.000f, 2.000f, 2.000f, 2.000f
    };
}
