package prirotor.map.geoobjects;

import java.util.Enumeration;
import java.util.Vector;

import prirotor.geometry.PointArray2D;
import prirotor.misc.CoordinateTransformer;

/**
 * Default implementation of CustomGeoObject.
 */
public abstract class GeoObjectDefault implements CustomGeoObject
{
  private boolean selected = false;

  public String getClassName()
  {
    return "CustomGeoObject";
  }
  
  public final boolean isSelected()
  {
    return this.selected;
  }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }
  
  public void move(double deltaX, double deltaY)
  {
  }

  public void displayBounds(int[] min, int[] max, CoordinateTransformer trans)
  {
    // The geographic bounding box is projected corner by corner, so a rotating or flipping
    // transform still gives correct display minimum and maximum values.
    double[] dmin = new double[2];
    double[] dmax = new double[2];
    bounds(dmin, dmax);
    int xy[] = new int[2];
    trans.geo2display(dmin, xy);
    min[0] = xy[0];
    min[1] = xy[1];
    max[0] = xy[0];
    max[1] = xy[1];
    trans.geo2display(dmax, xy);
    expandBounds(min, max, xy);

    double temp[] = new double[]
            {
              dmin[0], dmax[1]
            };
    trans.geo2display(temp, xy);
    expandBounds(min, max, xy);

    temp[0] = dmax[0];
    temp[1] = dmin[1];
    trans.geo2display(temp, xy);
    expandBounds(min, max, xy);
  }

  /**
   * Grows the display bounds min/max so that they include the point xy.
   */
  private static void expandBounds(int[] min, int[] max, int[] xy)
  {
    min[0] = Math.min(min[0], xy[0]);
    min[1] = Math.min(min[1], xy[1]);
    max[0] = Math.max(max[0], xy[0]);
    max[1] = Math.max(max[1], xy[1]);
  }

  public boolean pick(int min[], int max[], CoordinateTransformer trans)
  {
    int bmin[] = new int[2];
    int bmax[] = new int[2];
    displayBounds(bmin, bmax, trans);
    // Overlap test with inclusive edges, so rectangles that only touch each other still count as
    // picked.
    if (min[0] <= bmax[0] && max[0] >= bmin[0] && min[1] <= bmax[1] && max[1] >= bmin[1])
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Extract an attribute from underlying database object or other data. Default for non-data
   * objects is to throw an IllegalArgumentException because there is not possible to return a
   * valid value.
   */
  public String getAttribute(String attributeName)
  {
    // This default has no attributes, so every name is rejected.
    throw new IllegalArgumentException(attributeName);
  }

  /**
   * Returns the names of the attributes of this object, see getAttribute
   * @see #getAttribute
   */
  public Enumeration getAttributeNames()
  {
    Vector dummyVector = new Vector();
    return dummyVector.elements();
  }

  public PointArray2D getGeometry(PointArray2D out)
  {
    // The default holds no geometry and returns a new empty array on each call, ignoring out.
    return new PointArray2D();
  }
  
}
