package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.misc.CoordinateTransformer;

/**
 * Interface for objects that can be painted on a CustomLayer.
 */
public interface MapFeature {
  /**
   * Draw the symbol to the given graphics context using the given geographic
   * transformer.
   */
  void draw(Graphics g, CoordinateTransformer trans);

  /**
   * Get the bounding box of this feature in geographic coordinates. The (x, y)
   * parts of the minXY and maxXY arrays will be set by the callee.
   */
  void getGeoBounds(double[] minXY, double[] maxXY);

  /**
   * Returns the bounding box of this feature in display coordinates.
   * @param min the minimum extent of the bounding box upon return.
   * @param max the maximum extent of the bounding box upon return.
   * @param trans the geo transformer to use to calculate the bounds.
   */
  void getBounds(int min[], int max[], CoordinateTransformer trans);

  /**
   * Returns true if the display coordinates specified by the min/max arrays
   * intersects with the bounds of the symbol.
   *
   * @param min the bounds of the test box.
   * @param max the bounds of the test box.
   * @param trans the geo transformer to use to calculate the bounds.
   * @return true if the min and max coordinates intersect with the bounds of
   *         the feature
   */
  boolean intersects(int min[], int max[], CoordinateTransformer trans);

  /**
   * Indicates that the feature is currently highlighted
   *
   * @param isHighlighted - if true feature should be drawn highlighted.
   */
  void setHighlighted(boolean isHighlighted);

  /**
   * Moves feature to a new location, does nothing for not moveable features.
   * @param x geo co-ordinate in feature's crs
   * @param y geo co-ordinate in feature's crs
   */
  void moveTo(double x, double y);
}
