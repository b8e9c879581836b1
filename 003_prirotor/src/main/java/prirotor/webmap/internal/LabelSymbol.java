/*
 * Label layer that paints each pending label's text, split into lines at newlines, with an
 * optional rounded background box and an optional one-pixel outline. draw sets the color and text
 * metrics once. For each label it computes per-line offsets, then paints background, outline
 * passes and text in that order, so later layers cover earlier ones.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.RaveException;
import prirotor.labeler.TextAccessor;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class LabelSymbol
  extends AbstractLabelLayer2
{
  LabelSymbol(ConfigNode config, MapResources resources)
    throws ClassNotFoundException, IllegalAccessException, InstantiationException,
           RaveException, MapException, MapException2
  {
    super(config, resources);
  }

  protected final boolean isFixedScale() {
    return false;
  }

  public final void draw(Graphics g, RaveIterator iter)
  {
    g.setColor(getTextColor());
    g.setPaintMode();

    textAccessor.calculateMetrics(g);

    boolean antialias = PlatformSpecifics.supportsAcceleration(g);

    if (useNative) PlatformSpecifics.restoreState(g, savedState);

    while (labels.hasNext()) {
      LabelInfo label = labels.next();

      int x = label.x;
      int y = label.y;

      String [] lines = StringSplitter.split(label.text, '\n');
      int [] xOffs = new int[lines.length];
      int [] yOffs = new int[lines.length];

      int k = 0;
      int [] size = new int[2];
      TextAccessor acc = textAccessor;

      // Walks lines bottom-up so the last line sits on the label's y and each earlier line is
      // raised by the heights of the lines below it. Two 12-pixel lines get yOffs {-12, 0}.
      for (int i = lines.length - 1; i >= 0; i--) {
        acc.textSize(lines[i], label.icon, size);
        yOffs[i] = k;
        k += -size[1];
        // Centres each line within the label's rank width: rank 60 and line width 40 give offset
        // 10.
        xOffs[i] = (label.rank - size[0]) / 2;
      }

      g.setFont(textAccessor.getFont(label.icon));

      if (getBackgroundColor() != null) {
        int rank = label.rank;
        g.setColor(getBackgroundColor());
        // The box is padded 3 pixels left and right, and spans from the label's row height above y
        // to 2 pixels below y.
        g.fillRoundRect(x - 3, y - label.row, rank + 6, label.row + 2, 5, 5);
        g.setColor(Color.gray);
        g.drawRoundRect(x - 3, y - label.row, rank + 6, label.row + 2, 5, 5);
        g.setColor(getTextColor());
      }

      if (getOutlineColor() != null) {
        // Draws the text shifted one pixel in each of four directions before the real text goes on
        // top, which forms the outline.
        g.setColor(getOutlineColor());
        drawLines(g, lines, xOffs, yOffs, x - 1, y);
        drawLines(g, lines, xOffs, yOffs, x + 1, y);
        drawLines(g, lines, xOffs, yOffs, x, y - 1);
        drawLines(g, lines, xOffs, yOffs, x, y + 1);
        g.setColor(getTextColor());
      }

      drawLines(g, lines, xOffs, yOffs, x, y);
    }

    // Passes the acceleration value read before the loop back to setAntialias, only on the native
    // path.
    if (useNative) PlatformSpecifics.setAntialias(g, antialias);
  }

  private static void drawLines(Graphics g, String[] lines, int[] xOffs, int[] yOffs, int x, int y)
  {
    for (int i = 0; i < lines.length; ++i)
      g.drawString(lines[i], x + xOffs[i], y + yOffs[i]);
  }
}
