package prirotor.map.geoobjects;

import prirotor.geometry.PointArray2D;

/**
 * A generical class for storing and handling raster of coordinates.
 */
public abstract class GeoPointsObject extends GeoObjectDefault
{
  /**
   * This array is owned by the object and returned directly by getGeometry, so callers that modify
   * it change this object.
   */
  private final PointArray2D points = new PointArray2D();

  protected GeoPointsObject()
  {
  }

  /**
   * Constructs an object from a coordinate array. The coordinate array will be copied
   */
  protected GeoPointsObject(PointArray2D pointArray)
  {
    points.copy(pointArray);
  }

  @Override
  public void bounds(double[] min, double[] max)
  {
    getGeometry(null).bounds(min, max);
  }

  /**
   * The argument is ignored, and the live internal array is always returned.
   */
  public final PointArray2D getGeometry(PointArray2D dummy)
  {
    return points;
  }

  /**
   * Copies a coordinate array to this object.
   */
  public void setGeometry(PointArray2D pointArray)
  {
    // Copying an array onto itself is skipped, which guards against copy clearing its own source.
    if (pointArray != points)
    {
      points.copy(pointArray);
    }
  }

  /**
   * Moves the object by the given offsets.
   */
  @Override
  public void move(double deltaX, double deltaY)
  {
    int n = points.size();
    for (int i = 0;i < n;i++)
    {
      points.set(i, points.getX(i) + deltaX, points.getY(i) + deltaY);
    }
  }  
}
