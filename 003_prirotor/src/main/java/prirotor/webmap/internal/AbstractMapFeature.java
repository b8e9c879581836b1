/*
 * Projects a feature's geographic bounding box into display pixels and tests whether a display
 * rectangle overlaps it. getBounds transforms all four corners of the geo box and keeps the
 * extremes, so the result holds whatever corner the transform maps to the smallest pixel values.
 * intersects builds on getBounds. Subclasses supply getGeoBounds and draw, and may override either
 * method.
 */
package prirotor.webmap.internal;

import prirotor.misc.CoordinateTransformer;

public abstract class AbstractMapFeature implements MapFeature {
  public boolean highlighted = false;

  public final void setHighlighted(boolean value)
  {
    highlighted = value;
  }

  /**
   * Empty here, so features that don't override it stay where they are.
   */
  public void moveTo(double x, double y)
  {
  }

  public void getBounds(int[] min, int[] max, CoordinateTransformer trans) {
    double[] minXY = new double[2], maxXY = new double[2];
    getGeoBounds(minXY, maxXY);
    int[] pos = new int[2];

    // Seeds min and max with the first projected corner so expandBounds has values to compare
    // against.
    trans.geo2display(minXY, pos);
    min[0] = pos[0];
    min[1] = pos[1];
    max[0] = pos[0];
    max[1] = pos[1];

    trans.geo2display(maxXY, pos);
    expandBounds(min, max, pos);

    double[] other = new double[2];
    other[0] = minXY[0];
    other[1] = maxXY[1];
    trans.geo2display(other, pos);
    expandBounds(min, max, pos);

    other[0] = maxXY[0];
    other[1] = minXY[1];
    trans.geo2display(other, pos);
    expandBounds(min, max, pos);
  }

  private static void expandBounds(int[] min, int[] max, int[] pos)
  {
    min[0] = Math.min(min[0], pos[0]);
    min[1] = Math.min(min[1], pos[1]);
    max[0] = Math.max(max[0], pos[0]);
    max[1] = Math.max(max[1], pos[1]);
  }

  public boolean intersects(int[] min, int[] max, CoordinateTransformer trans) {
    int[] bboxMin = new int[2], bboxMax = new int[2];
    getBounds(bboxMin, bboxMax, trans);

    // Closed-interval test, so boxes that only share an edge count as intersecting: a test box
    // with x 0..10 against a bbox with x 10..20 gives true.
    return min[0] <= bboxMax[0] && max[0] >= bboxMin[0] &&
           min[1] <= bboxMax[1] && max[1] >= bboxMin[1];
  }
}
