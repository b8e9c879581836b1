/*
 * Draws a configurable polyline feature whose points come from the "posList" config, with color
 * and width from "color" and "width" (defaults blue and 4). draw projects the geo points to
 * display coordinates and draws them as one polyline, in magenta when highlighted. A width above 1
 * is applied through PlatformSpecifics, and only when native support is enabled. intersects first
 * runs the inherited bounding-box test and then the exact line-versus-rectangle test.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.geometry.PointArray2D;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.PointFunctions;

public class CustomLine extends MutablePointShape {
  private NamedColor style = new NamedColor("default", Color.blue);
  public int lineWidth = 4;

  public CustomLine() {
    /* Empty */
  }

  /**
   * Rejects fewer than two points. The public no-arg constructor skips this check, so draw guards
   * against short arrays itself.
   */
  private CustomLine(PointArray2D points) {
    super(points);
    if (points.count < 2)
      throw new IllegalArgumentException("A CustomLine must have at least two points.");
  }

  private CustomLine(PointArray2D points, Color color, int width) {
    this(points);
    style.setColor(color);
    this.lineWidth = width;
  }

  public CustomLine(ConfigNode layerNode) throws MapException2 {
    this(ConfigStyles.getPointArray(layerNode, "posList", new PointArray2D()),
         ConfigStyles.getColor(layerNode, "color", Color.blue),
         layerNode.getValue("width", 4));
  }

  public final Color getColor() { return style.color; }
  public final void setColor(Color value) { style.setColor(value); }

  public final void draw(Graphics g, CoordinateTransformer trans)
  {
    if (points.count < 2) return;

    if (highlighted) g.setColor(Color.magenta);
    else g.setColor(getColor());

    RenderHintScope hints = new RenderHintScope(g, true);

    int n;
    PointArray ps = new PointArray(2, points.count);
    trans.geo2display(points, ps);
    n = ps.size();

    g.setColor(highlighted ? Color.magenta : style.color);

    Object oldGraphics = null;
    // The saved graphics state is put back after drawing so later features don't inherit the wider
    // stroke.
    if (lineWidth > 1 && PlatformSpecifics.isNativeEnabled()) {
      oldGraphics = PlatformSpecifics.saveState(g);
      PlatformSpecifics.restoreState(g, PlatformSpecifics.createBuffer(lineWidth));
    }

    int[] xs = new int[n];
    int[] ys = new int[n];
    ps.resize(n);
    for (int i = 0; i < n; ++i) {
      xs[i] = ps.getX(i);
      ys[i] = ps.getY(i);
    }

    g.drawPolyline(xs, ys, n);

    if (oldGraphics != null) {
      PlatformSpecifics.restoreState(g, oldGraphics);
    }

    // Undoes the rendering-hint changes made when the scope was opened.
    hints.restore();
  }

  public final boolean intersects(int[] min, int[] max, CoordinateTransformer trans)
  {
    PointArray ps = new PointArray();
    trans.geo2display(points, ps);

    // Cheap bounding-box rejection first; the per-segment overlap test runs only when the boxes
    // meet.
    if (super.intersects(min, max, trans)) {
      return PointFunctions.lineOverlapsRectangle(ps, min, max);
    }
    return false;
  }
}
