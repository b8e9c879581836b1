/*
 * Filled polygon feature configured from "posList" and "color" (default green). draw projects each
 * vertex separately. It fills the polygon, or draws one segment when there are exactly two points,
 * and uses magenta when highlighted. intersects passes the inherited bounding-box test first, then
 * closes the projected ring if needed and runs a ring-versus-rectangle overlap test.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.geometry.PointArray2D;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.PointFunctions;

public class CustomPolygon extends MutablePointShape {
  private NamedColor style = new NamedColor("default", Color.green);

  public CustomPolygon() {
    /* Empty */
  }

  private CustomPolygon(PointArray2D points) {
    super(points);
    if (points.count < 2)
      throw new IllegalArgumentException("A CustomPolygon must have at least two points.");
  }

  private CustomPolygon(PointArray2D points, Color color) {
    this(points);
    setColor(color);
  }

  public CustomPolygon(ConfigNode layerNode) throws MapException2 {
    this(ConfigStyles.getPointArray(layerNode, "posList", new PointArray2D()),
         ConfigStyles.getColor(layerNode, "color", Color.green));
  }

  public final Color getColor() { return style.color; }
  public final void setColor(Color value) { style.setColor(value); }

  public final void draw(Graphics g, CoordinateTransformer trans)
  {
    if (highlighted) g.setColor(Color.magenta);
    else g.setColor(getColor());

    RenderHintScope hints = new RenderHintScope(g, true);

    double[] point = new double[2];
    int[] displayPoint = new int[2];
    PointArray2D ps = points;
    int n = ps.count;
    int[] xs = new int[n];
    int[] ys = new int[n];
    for (int i = 0; i < n; ++i) {
      point[0] = ps.getX(i);
      point[1] = ps.getY(i);
      trans.geo2display(point, displayPoint);
      xs[i] = displayPoint[0];
      ys[i] = displayPoint[1];
    }

    // Two points can't enclose an area, so a two-point posList is drawn as a single line segment.
    if (xs.length == 2) {
      g.drawLine(xs[0], ys[0], xs[1], ys[1]);
    } else {
      g.fillPolygon(xs, ys, xs.length);
    }

    hints.restore();
  }

  public final boolean intersects(int[] min, int[] max, CoordinateTransformer trans)
  {
    // Fewer than two points never intersect, which covers features built with the no-arg
    // constructor.
    if (points.count < 2) return false;

    if (super.intersects(min, max, trans)) {
      // Capacity of count + 1 leaves room for the closing point that may be added below.
      PointArray ps = new PointArray(2, points.count + 1);
      trans.geo2display(points, ps);

      // Closes the ring if the first and last points differ: projected (0,0),(10,0),(10,10)
      // becomes (0,0),(10,0),(10,10),(0,0). An already closed ring is left unchanged.
      if (ps.getX(0) != ps.getX(ps.size() - 1) ||
          ps.getY(0) != ps.getY(ps.size() - 1))
      {
        ps.resize(ps.size() + 1);
        ps.setX(ps.size() - 1, ps.getX(0));
        ps.setY(ps.size() - 1, ps.getY(0));
      }
      return PointFunctions.ringOverlapsRectangle(ps, min, max);
    }

    return false;
  }
}
