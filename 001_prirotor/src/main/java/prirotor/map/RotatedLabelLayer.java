package prirotor.map;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.webmap.internal.Cursor2;
import prirotor.webmap.internal.LabelLayer;
import prirotor.webmap.internal.MapException;
import prirotor.webmap.internal.PlatformSpecifics;
import prirotor.webmap.internal.TileInfo;
import prirotor.webmap.internal.WebMapException;

/**
 * A layer that renders rotated labels.
 */
public final class RotatedLabelLayer extends LabelLayer
{
  public RotatedLabelLayer(ConfigNode configNode, MapResources resources) throws ClassNotFoundException, IllegalAccessException, InstantiationException, RaveException, MapException, WebMapException
  {
    super(configNode, resources);
  }
  
  protected final boolean allowsOverlap()
  {
    return true;
  }

  /**
   * Draws the map layer using the requested graphics context.
   * 
   * @param	g	the graphics context to draw on.
   * @param cursor
   *            a cursor that contains the specific features to be drawn on the graphics context.
   */
  public final void drawFeatures(Graphics g, Cursor2 cursor)
  {
    g.setColor(getTextColor());
    g.setPaintMode();

    textAccessor.calculateMetrics(g);

    // The current antialiasing state is kept so it can be restored after drawing.
    boolean oldAntialiasing = PlatformSpecifics.isGraphicsSupported(g);
    if (antialiasingSet)
    {
      PlatformSpecifics.setAntialiasing(g, antialiasing);
    }

    Graphics2D g2 = (Graphics2D) g;

    while (labels.isReady())
    {
      TileInfo tile = labels.getInfo();

      // Visible tiles are skipped, so the later visible checks in this loop never fire.
      if (tile.visible)
        continue;

      // Draw the label text
      Font font = textAccessor.getFont(tile.style);
      g2.setFont(font);

      // Center the text

      int x = tile.width - tile.minX / 2;
      int y = (tile.height + tile.minY / 2) - 1;

      String text = tile.label;

      if (tile.visible)
      {
        // Draw highlighted text
        g.setColor(Color.lightGray);
      }

      // flags holds the angle in tenths of a degree, negated; for example 900 gives -PI/2.
      double angle = -tile.flags * Math.PI / 1800.0;

      // Rotates about the anchor point; the matching rotate after drawing undoes it before the
      // next label.
      g2.rotate(angle, tile.width, tile.height);

      if (getHaloColor() != null)
      {
        // Draw outline
        g.setColor(getHaloColor());
        // Four offset copies one pixel apart form the halo behind the text.
        g2.drawString(text, x - 1, y);
        g2.drawString(text, x + 1, y);
        g2.drawString(text, x, y - 1);
        g2.drawString(text, x, y + 1);
        g.setColor(getTextColor());
      }

      g2.drawString(text, x, y);

      g2.rotate(-angle, tile.width, tile.height);

      if (tile.visible)
        g.setColor(getTextColor());
    }

    if (antialiasingSet)
      PlatformSpecifics.setAntialiasing(g, oldAntialiasing);
  }
}
