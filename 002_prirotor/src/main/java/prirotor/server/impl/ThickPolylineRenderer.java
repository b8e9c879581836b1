package prirotor.server.impl;

import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

/**
  * Draws polylines of a given pixel width. Thin lines are drawn as plain polylines;
  * thicker lines are outlined as a single polygon with mitred joints and bevelled
  * ends, and that polygon is filled.
  *
  * <p>A {@code CoordinateTransformer}, if used, is applied to the finished outline
  * polygon, so it should do a linear mapping to the screen.</p>
 */
public final class ThickPolylineRenderer {

  /**
   * Must be set before drawPolyline is called; every draw path ends in a call on it.
   */
  public Graphics graphics;

  private int width = 1, height = 1;
  private float scaleX = 0.50f, scaleY = 0.50f, normalX, normalY;
  private boolean hasNormal = false;
  public CoordinateTransformer transformer;
  private PointArray pointBuffer = new PointArray(2,0);

  /**
   * Indexed by round(32*t) for a slope t in [0,1]; entry i is cos/sin of atan(i/32), so 33 entries
   * cover slope 0 to 1 inclusive.
   */
  private static final float[] COS_TABLE;
  private static final float[] SIN_TABLE;
  /**
   * The coordinate buffers are static and shared by every instance, so concurrent draws from
   * different threads would overwrite each other.
   */
  private static int bufferCapacity = 1000;
  private static int[] xBuffer = new int[1000], yBuffer = new int[1000];

  static {
    COS_TABLE = new float[33];
    for (int i=0; i<=32; i++) COS_TABLE[i] = (float) Math.cos(Math.atan(i/32.0));

    SIN_TABLE = new float[33];
    for (int i=0; i<=32; i++) SIN_TABLE[i] = (float) Math.sin(Math.atan(i/32.0));
  }

  /**
   * Indexed by (int)(4*|n1-n0|^2) for two unit normals, giving 0..16; entry 16 is reached when the
   * normals are opposite (squared distance 4).
   */
  private static final float[] MITER_TABLE = { 0.5f, 0.535f, 0.570f, 0.615f, 0.664f, 0.725f, 0.801f, 0.891f, 1f, 1.141f, 1.336f, 1.602f, 2f, 2f, 2f, 2f, 2f };

  private static final void ensureCapacity(int i) {
    if (bufferCapacity < i) {
      // Grows by about half again, discarding old contents; callers refill the buffers after
      // calling this.
      xBuffer = new int[bufferCapacity = 3*i/2+2];
      yBuffer = new int[bufferCapacity];
    }
  }

  public final void setSize(int width, int height) {
    this.width = width;
    // Half the pen size plus a little, so a normal of length 1 reaches the line edge; width 5
    // gives 3.4.
    this.scaleX = this.width/2f+0.9f;
    this.height = height;
    this.scaleY = this.height/2f+0.9f;
  }

  private static final float sign(float f) { return f > 0 ? 1f : f < 0 ? -1f : 0f; }

  /**
   * Gives the unit normal (y, -x)/|(x,y)| from the table, swapping the roles of the axes so the
   * index slope stays in [0,1].
   */
  private final void computeNormal(float x, float y) {
    final float ax = Math.abs(x), ay = Math.abs(y);
    int i;

    if (ax > ay) {
      // Rounded slope index; ay/ax < 1 here, so i stays within 0..32.
      i = (int) (32f*ay/ax + 0.5f);
      normalX = sign(y)*SIN_TABLE[i];
      normalY = -sign(x)*COS_TABLE[i];
    }
    else if (y == 0) {
      normalX = 0;
      normalY = -sign(x);
    }
    else {
      i = (int) (32f*ax/ay + 0.5f);
      normalX = sign(y)*COS_TABLE[i];
      normalY = -sign(x)*SIN_TABLE[i];
    }
  }

  /**
    * @param line The line point sequence. In the default case (no transformer), it
    *   is assumed that coordinates are given in display units (pixels).
    * @param i The line sequence start index.
    * @param n The number of points in the line sequence.
    */
  public final void drawPolyline(PointArray line, int i, int n) {
    // Closed lines without a transformer are drawn as two halves
    while (true) {
      if (n < 2) return;
      // A closed line drawn as one outline would leave a notch at its shared start and end, so
      // without a transformer it is split and each half drawn with its own caps.
      if (transformer != null || n <= 2 || line.getX(i) != line.getX(i+n-1) || line.getY(i) != line.getY(i+n-1)) break;
      // The halves share the middle point: n=9 draws points 0..4, then loops on 4..8.
      drawPolyline(line, i, n/2+1);
      i += n/2;
      n -= n/2;
    }

    // fast case
    if (width < 2 && height < 2) {
      int n2;
      if (transformer != null) {
        // dataset2display works on the whole array, so a sub-range that is not the whole array is
        // first copied into its own array.
        if (i != 0 || n != line.size()) {
          final PointArray redimLine = new PointArray(line.getDimension(), n);
          final int dim = line.getDimension();
          final int[] src = line.getArray(), destination = redimLine.getArray();

          for (int k=0; k<n*dim; k++) destination[k] = src[i*dim+k];
          line = redimLine;
          i = 0;
        }
        transformer.dataset2display(line);
        // The transformer may change the point count.
        n2 = line.size();
      }
      else n2 = n;
      ensureCapacity(n2);

      for (int k=0; k<n2; k++) {
        xBuffer[k] = line.getX(k+i);
        yBuffer[k] = line.getY(k+i);
      }
      graphics.drawPolyline(xBuffer, yBuffer, n2);
      return;
    }

    // Each inner point adds at most three outline points and the caps add eight, so 4n+8 always
    // fits.
    ensureCapacity((n << 2)+8);
    // The outline grows outward from the middle: one side towards lower indices, the other towards
    // higher ones.
    int px2 = bufferCapacity/2, py2 = px2+1;
    int x1, y1;
    int x = line.getX(i), y = line.getY(i);

    // Add the line start polygon
    x1 = line.getX(i+1);
    y1 = line.getY(i+1);
    computeNormal(x1-x, y1-y);

    float dx = normalX, dy = normalY;

    // The normal of the normal points back along the line, used to bevel the start cap.
    computeNormal(dx, dy);
    xBuffer[px2] = x + (int) ((normalX+dx)*scaleX*0.7f);
    yBuffer[px2--] = y + (int) ((normalY+dy)*scaleY*0.7f);
    xBuffer[py2] = x + (int) ((normalX-dx)*scaleX*0.7f);
    yBuffer[py2++] = y + (int) ((normalY-dy)*scaleY*0.7f);
    xBuffer[px2] = x + (int) (dx*scaleX);
    yBuffer[px2--] = y + (int) (dy*scaleY);
    xBuffer[py2] = x - (int) (dx*scaleX);
    yBuffer[py2++] = y - (int) (dy*scaleY);

    // Add the end points and mitres of mid-line sections
      for (int k=1; k < n-1; k++) {
      x = x1; y = y1;
      x1 = line.getX(i+k+1);
      y1 = line.getY(i+k+1);
      computeNormal(x1-x, y1-y);

      // The sign shows which side of the previous segment the new one turns to, and so which side
      // gets the mitre point; the other side gets two points.
      float dot = (dx*(x1-x)+dy*(y1-y));
      boolean normal = dot > 0f;
      float nx = normalX - dx, ny = normalY - dy;
      // The mitre grows as the turn sharpens; a straight joint gives index 0 and factor 0.5, so
      // (dx+normalX) of length 2 spans one half-width.
      float miter = MITER_TABLE[(int) (4f*(nx*nx+ny*ny))];

      if (normal) {
        xBuffer[px2] = x + (int) ((dx+normalX)*scaleX*miter);
        yBuffer[px2--] = y + (int) ((dy+normalY)*scaleY*miter);
        xBuffer[py2] = x - (int) (dx*scaleX);
        yBuffer[py2++] = y - (int) (dy*scaleY);
        xBuffer[py2] = x - (int) (normalX*scaleX);
        yBuffer[py2++] = y - (int) (normalY*scaleY);
      }
      else {
        xBuffer[py2] = x - (int) ((dx+normalX)*scaleX*miter);
        yBuffer[py2++] = y - (int) ((dy+normalY)*scaleY*miter);
        xBuffer[px2] = x + (int) (dx*scaleX);
        yBuffer[px2--] = y + (int) (dy*scaleY);
        xBuffer[px2] = x + (int) (normalX*scaleX);
        yBuffer[px2--] = y + (int) (normalY*scaleY);
      }
      dx = normalX;
      dy = normalY;
    }

    // Join the end polygon
    xBuffer[px2] = x1 + (int) (dx*scaleX);
    yBuffer[px2--] = y1 + (int) (dy*scaleY);
    xBuffer[py2] = x1 - (int) (dx*scaleX);
    yBuffer[py2++] = y1 - (int) (dy*scaleY);

    // Same bevel as at the start, mirrored with a negated normal to point forward.
    computeNormal(dx, dy);
    xBuffer[px2] = x1 + (int) ((-normalX+dx)*scaleX*0.7f);
    yBuffer[px2--] = y1 + (int) ((-normalY+dy)*scaleY*0.7f);
    xBuffer[py2] = x1 + (int) ((-normalX-dx)*scaleX*0.7f);
    yBuffer[py2++] = y1 + (int) ((-normalY-dy)*scaleY*0.7f);

    // Points filled lie in px2+1 .. py2-1.
    int n2 = py2-px2-1;

    if (transformer != null) {
      pointBuffer.resize(n2);

      for (int k=0; k<n2; k++) {
        pointBuffer.setX(k, xBuffer[k+px2+1]);
        pointBuffer.setY(k, yBuffer[k+px2+1]);
      }
      transformer.dataset2display(pointBuffer);
      n2 = pointBuffer.size();
      // An outline that maps to no points is not drawn.
      if (n2 == 0) return;

      for (int k=0; k<n2; k++) {
        xBuffer[k] = pointBuffer.getX(k);
        yBuffer[k] = pointBuffer.getY(k);
      }
    }
    else {
      System.arraycopy(xBuffer, px2+1, xBuffer, 0, n2);
      System.arraycopy(yBuffer, px2+1, yBuffer, 0, n2);
    }
    graphics.fillPolygon(xBuffer, yBuffer, n2);
  }

}
