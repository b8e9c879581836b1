/*
 * A map marker at a single geographic point, drawn as an optional image with an optional text
 * label centred below it. The active image is the alternate one when that is enabled and set,
 * otherwise the primary image. That choice drives drawing, the label position and the display
 * bounds, which span the image's pixel box around the projected point. Highlighting adds four
 * small magenta squares at the image box corners. drawAt draws at a pixel offset and then calls
 * the afterDraw hook.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import prirotor.geometry.PointArray2D;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

public class CustomSymbol extends MutablePointShape {
  public String text;
  public NamedSymbol image;

  public boolean alternateImageEnabled = false;
  public boolean textVisible = true;

  public NamedSymbol alternateImage;

  private NamedColor textStyle = new NamedColor("default", Color.black);
  private NamedColor highlightStyle = null;

  private int labelIndex = 0;

  // hotspot defines the "point" or "tip" of a symbol
  public int hotspotX = -1;
  public int hotspotY = -1;

  public CustomSymbol() {
    super();
    image = null;
    alternateImage = null;
    // Guarantees index 0 exists so that setPosition, getX and getY have a slot to use.
    points.resize(1);
  }

  public CustomSymbol(ConfigNode layerNode, MapResources resources)
    throws MapException2
  {
    text = layerNode.getValue("text", (String)null);

    image = ConfigStyles.getImage(layerNode, "image", resources, null);

    points.resize(1);

    PointArray2D p;
    p = ConfigStyles.getPointArray(layerNode, "position", null);
    // Requires exactly one position point; a missing or multi-point value is rejected.
    if (p == null || p.count != 1)
      throw new MapException2("A CustomSymbol must be configured with a position attribute with x and y.");

    setPosition(p.getX(0), p.getY(0));
  }

  public final void setPosition(double x, double y) {
    points.set(0, x, y);
  }

  public final double getX() {
    return points.getX(0);
  }

  public final double getY() {
    return points.getY(0);
  }

  public final Image getImage() {
    NamedSymbol symbol = getCurrentImage();
    return (symbol == null ? null : symbol.symbol.toImage());
  }

  public NamedSymbol getCurrentImage() {
    if  (alternateImageEnabled && alternateImage != null) {
      return alternateImage;
    }
    return image;
  }

  public void draw(Graphics g, CoordinateTransformer trans)
  {
    final int[] p = new int[2];
    final double[] d = new double[] { getX(), getY() };

    trans.geo2display(d, p);

    int x = p[0];
    int y = p[1];

    NamedSymbol s = getCurrentImage();
    if (s != null)
      s.draw(g, x, y);

    if (text != null && !text.equals("") && textVisible) {
      g.setFont(new Font("SansSerif", Font.PLAIN, 10));

      int[] b = getLabelBounds(x, y);
      int w = g.getFontMetrics().stringWidth(text);
      int h = g.getFontMetrics().getHeight() / 2;

      // Centres the text under the image box, with its baseline half a line height plus 2 pixels
      // below the box. A box spanning x 90..110 with text width 30 gives x = (90+110-30)/2 = 85.
      p[0] = (b[0] + b[2] - w) / 2;
      p[1] = b[3] + h + 2;

      g.setColor(textStyle.color);
      g.drawString(text, p[0], p[1]);
    }

    if (highlighted) {
      g.setColor(Color.magenta);
      int[] b = getLabelBounds(x, y);
      // Each 4x4 square sits just outside one corner of the image box.
      g.fillRect(b[0] - 4, b[1] - 4, 4, 4);
      g.fillRect(b[2], b[1] - 4, 4, 4);
      g.fillRect(b[0] - 4, b[3], 4, 4);
      g.fillRect(b[2], b[3], 4, 4);
    }
  }

  public final void drawAt(Graphics g, CoordinateTransformer trans, int dx, int dy) {
    g.translate(dx, dy);
    draw(g, trans);
    // Restores the origin before afterDraw, so the hook and any later drawing see untranslated
    // coordinates.
    g.translate(-dx, -dy);
    afterDraw(dx, dy);
  }

  public void afterDraw(int dx, int dy) {}

  /**
   * Returns {minX, minY, maxX, maxY} in pixels: the image box shifted so its offset point lands at
   * (x, y). A 16x16 image with offset (8,16) at (100,50) gives {92,34,108,50}. With no image, the
   * result is a zero-size box at the point.
   */
  private final int[] getLabelBounds(int x, int y)
  {
    NamedSymbol s = getCurrentImage();
    if (s == null) return new int[] {x, y, x, y};

    int w = s.symbol.width();
    int h = s.symbol.height();
    int[] b = new int[] {
      -s.symbol.offsetX(), -s.symbol.offsetY(),
      w - s.symbol.offsetX(), h - s.symbol.offsetY()
    };

    b[0] += x;
    b[1] += y;
    b[2] += x;
    b[3] += y;

    return b;
  }

  /**
   * Replaces the corner-based bounds: only the projected position and the image box count, so the
   * text drawn below the box lies outside these bounds.
   */
  public void getBounds(int min[], int max[], CoordinateTransformer trans)
  {
    double[] d = new double[] { getX(), getY() };
    int[] p = new int[2];

    trans.geo2display(d, p);

    int[] b = getLabelBounds(p[0], p[1]);

    min[0] = b[0];
    min[1] = b[1];
    max[0] = b[2];
    max[1] = b[3];
  }
}
