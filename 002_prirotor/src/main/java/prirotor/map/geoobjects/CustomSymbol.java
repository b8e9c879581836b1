package prirotor.map.geoobjects;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Enumeration;

import prirotor.geometry.PointArray2D;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.ImageCache;
import prirotor.server.impl.NamedColor;
import prirotor.server.impl.NamedSymbol;
import prirotor.server.impl.StyleParser;
import prirotor.server.impl.Url;

/**
 * A decorated <code>GeoObject</code> that can contain a text and image, instead of drawing
 * vector objects.
 * <p>
 * Strings added to the text attribute will be drawn on the map, at a default position
 * as described for the <code>setTextPosition</code>
 * @see #setTextPosition
 */
public class CustomSymbol extends GeoPointsObject
{
  /**
   * Text placement constants for setTextPosition; any other value is drawn as BELOW.
   */
  public static final int BELOW = 0, LEFT = 1, RIGHT = 2, ABOVE = 3;

  private String text;
  private NamedSymbol image, miniImage;
  private boolean drawMiniSymbol = false, drawLabel = true;
  private Font font;
  private NamedColor textColor = new NamedColor("default", Color.black), textBorderColor = null;
  /**
   * -1 marks an image center that was never set, so applyImageCenter leaves the symbol's own
   * offset alone.
   */
  private int textPosition = BELOW, imageCenterX = -1, imageCenterY = -1;

  public CustomSymbol()
  {
    image = null;
    miniImage = null;
    // The geometry holds exactly one point, the anchor, so every position accessor reads and
    // writes index 0.
    getGeometry(null).resize(1);
  }

  @Override
  public String getClassName()
  {
    return "CustomSymbol";
  }

  /**
   * Constructs a new CustomSymbol with icon image and caption text
   */
  public CustomSymbol(String text, Image image)
  {
    this.text = text;
    this.image = new NamedSymbol("symbol", image);
    getGeometry(null).resize(1);

  }

  /**
   * Constructs a new CustomSymbol with icon image from a URL and caption text
   */
  public CustomSymbol(String text, String path)
  {
    this.text = text;
    Image image = null;
    if (path != null)
    {
      image = ImageCache.getImage(Url.parsePath(path));
    }
    this.image = new NamedSymbol("symbol", image);
    getGeometry(null).resize(1);
  }

  /**
   * Constructs a new CustomSymbol from a configuration node
   */
  public CustomSymbol(ConfigNode style, MapResources res) throws ConfigException2
  {
    // Both text and image may be absent; only the position is mandatory.
    this.text = style.getValue("text", (String)null);
    this.image = StyleParser.getResourceSymbol(style, "image", res, (NamedSymbol)null);
    getGeometry(null).resize(1);
    PointArray2D p = StyleParser.getPointArray(style, "position", (PointArray2D)null);
    // Exactly one point is accepted, and anything else is rejected so the anchor at index 0 is
    // always defined.
    if (p != null && p.size() == 1)
    {
      setPosition(p.getX(0), p.getY(0));
    }
    else
    {
      throw new ConfigException2("A CustomSymbol must be configured with a position attribute with x and y.");
    }
  }

  /**
   * Sets the position of the symbol (where the anchor point is)
   */
  public final void setPosition(double[] gpos)
  {
    // Only the first two elements are read; a shorter array throws ArrayIndexOutOfBoundsException.
    setPosition(gpos[0], gpos[1]);
  }

  /**
   * Sets the position of the symbol (where the anchor point is)
   */
  public final void setPosition(double gposx, double gposy)
  {
    getGeometry(null).set(0, gposx, gposy);
  }

  /**
   * Returns the position X of the symbol
   */
  public final double getPositionX()
  {
    return getGeometry(null).getX(0);
  }

  /**
   * Returns the position Y of the symbol
   */
  public final double getPositionY()
  {
    return getGeometry(null).getY(0);
  }

  /**
   * Sets the point in the image that should be regarded as the "attach point". Using this
   * method the point won't move with respect to the drawn image.
   */
  public final void setImageCenter(int imageCenterX, int imageCenterY)
  {
    // The values are kept as well as applied, so an image set later through setImage gets the same
    // center.
    this.imageCenterX = imageCenterX;
    this.imageCenterY = imageCenterY;
    if (image != null)
    {
      image.setOffsetX(imageCenterX);
      image.setOffsetY(imageCenterY);
    }
  }

  /**
   * Sets the point in the image that should be regarded as the "attach point". Using this
   * method the point won't move with respect to the drawn image.
   */
  public final void setImageCenterX(int imageCenterX)
  {
    this.imageCenterX = imageCenterX;
    if (image != null)
    {
      image.setOffsetX(imageCenterX);
    }
  }

  /**
   * Sets the point in the image that should be regarded as the "attach point". Using this
   * method the point won't move with respect to the drawn image.
   */
  public final void setImageCenterY(int imageCenterY)
  {
    this.imageCenterY = imageCenterY;
    if (image != null)
    {
      image.setOffsetY(imageCenterY);
    }
  }

  /**
   * Gets the point in the image that is regarded as the "attach point". Returns 0 if no symbol is set.
   */
  public final int getImageCenterX()
  {
    // Reads the offset back from the full-size symbol, not the one currently drawn.
    return image == null ? 0 : image.symbol.getOffsetX();
  }

  /**
   * Gets the point in the image that is regarded as the "attach point". Returns 0 if no symbol is set.
   */
  public final int getCurrentImageCenterX()
  {
    NamedSymbol sn = getCurrentSymbol();
    return sn == null ? 0 : sn.symbol.getOffsetX();
  }

  /**
   * Gets the point in the image that is regarded as the "attach point". Returns 0 if no symbol is set.
   */
  public final int getImageCenterY()
  {
    return image == null ? 0 : image.symbol.getOffsetY();
  }

  /**
   * Gets the point in the image that is regarded as the "attach point". Returns 0 if no symbol is set.
   */
  public final int getCurrentImageCenterY()
  {
    NamedSymbol sn = getCurrentSymbol();
    return sn == null ? 0 : sn.symbol.getOffsetY();
  }

  public final Image getImage()
  {
    return image == null ? null : image.symbol.getImage();
  }

  public final Image getMiniImage()
  {
    return miniImage == null ? null : miniImage.symbol.getImage();
  }

  public final Image getCurrentImage()
  {
    NamedSymbol sn = getCurrentSymbol();
    return sn == null ? null : sn.symbol.getImage();
  }

  private NamedSymbol getCurrentSymbol()
  {
    // The mini symbol is used only when requested and present; otherwise the full image is the
    // fallback.
    if (drawMiniSymbol && miniImage != null)
    {
      return miniImage;
    }
    else
    {
      return image;
    }
  }

  /**
   * Sets the symbol text
   */
  public final void setText(String text)
  {
    this.text = text;
  }

  /**
   * Sets the position of the text using the constants in this class; BELOW, LEFT etc.
   * @param textPosition The default position is BELOW
   */
  public final void setTextPosition(int textPosition)
  {
    this.textPosition = textPosition;
  }

  /**
   * Returns the position of the text using the constants in this class; BELOW, LEFT etc.
   */
  public final int getTextPosition()
  {
    return textPosition;
  }

  /**
   * Gets the symbol text
   */
  public final String getText()
  {
    return text;
  }

  /**
   * Sets the font used when drawing the symbol text.
   */
  public final void setFont(Font font)
  {
    this.font = font;
  }

  /**
   * Returns the font used when drawing the symbol text or null if it has not been set.
   */
  public final Font getFont()
  {
    return font;
  }

  public final void setImage(Image image)
  {
    if (image == null)
    {
      // Clearing the image also makes getOffsetBounds collapse to the anchor point.
      this.image = null;
    }
    else
    {
      this.image = new NamedSymbol("setSymbol", image);
      applyImageCenter();
    }
  }

  public final void setImage(String path)
  {
    this.image = new NamedSymbol("setImage", path);
    applyImageCenter();
  }

  /**
   * Called only after image was just assigned a non-null symbol.
   */
  private void applyImageCenter()
  {
    if (imageCenterX != -1)
    {
      image.setOffsetX(imageCenterX);
    }
    if (imageCenterY != -1)
    {
      image.setOffsetY(imageCenterY);
    }
  }

  public final void setMiniImage(Image image)
  {
    if (image == null)
    {
      this.miniImage = null;
    }
    else
    {
      this.miniImage = new NamedSymbol("setMiniSymbol", image);
    }
  }

  public final void setMiniImage(String path)
  {
    this.miniImage = new NamedSymbol("setMiniSymbol", path);
  }

  /**
   * Sets the color of the text string, default is black.
   */
  public final void setTextColor(Color color)
  {
    this.textColor = new NamedColor("textColor", color);
  }

  /**
   * Returns the color of the text string
   * @see #setTextColor
   */
  public final Color getTextColor()
  {
    return this.textColor.color;
  }

  /**
   * If set a 1 pixel wide border is drawn around the text in this color. Default is none.
   */
  public final void setTextBorderColor(Color color)
  {
    this.textBorderColor = new NamedColor("borderColor", color);
  }

  /**
   * Gets the color of the text border, returns null if not set.
   * @see #setTextBorderColor
   */
  public final Color getTextBorderColor()
  {
    return this.textBorderColor == null ? null : this.textBorderColor.color;
  }

  @Override
  public void draw(Graphics graphics, CoordinateTransformer trans)
  {
    // The anchor is transformed to display pixels once per draw, and both symbol and text are
    // placed relative to it.
    int xy[] = new int[2];
    trans.geo2display(new double[]
        {
          getPositionX(),
          getPositionY()
        }, xy);

    int x = xy[0];
    int y = xy[1];

    NamedSymbol sn = getCurrentSymbol();
    if (sn != null)
    {
      sn.draw(graphics, x, y);
    }

    // An empty string draws no label and leaves the graphics font and color unchanged.
    if (text != null && !text.equals("") && drawLabel)
    {
      if (font != null)
      {
        graphics.setFont(font);
      }
      else
      {
        // Without an explicit font, a 10-point plain SansSerif font is set, so the label never
        // uses whatever font the caller left on the graphics.
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 10));
      }

      xy = getTextPosition(graphics, x, y);
      if (textBorderColor != null)
      {
        graphics.setColor(textBorderColor.color);
        graphics.drawString(text, xy[0] + 1, xy[1] + 1);
        graphics.drawString(text, xy[0] + 1, xy[1]);
        graphics.drawString(text, xy[0], xy[1] + 1);
        graphics.drawString(text, xy[0] - 1, xy[1] - 1);
        graphics.drawString(text, xy[0] - 1, xy[1]);
        graphics.drawString(text, xy[0], xy[1] - 1);
        graphics.drawString(text, xy[0] - 1, xy[1] + 1);
        graphics.drawString(text, xy[0] + 1, xy[1] - 1);
      }

      graphics.setColor(textColor.color);
      graphics.drawString(text, xy[0], xy[1]);
    }

    if (isSelected())
    {
      // Four 4x4 handles sit just outside the symbol's bounds corners; the label is not included.
      graphics.setColor(Color.magenta);
      int[] b = this.getOffsetBounds(x, y);
      graphics.fillRect(b[0] - 4, b[1] - 4, 4, 4);
      graphics.fillRect(b[2], b[1] - 4, 4, 4);
      graphics.fillRect(b[0] - 4, b[3], 4, 4);
      graphics.fillRect(b[2], b[3], 4, 4);

    }
  }

  public final void drawSnappedSymbol(Graphics grf, CoordinateTransformer trans, int drawX, int drawY)
  {
    // The draw is shifted by the snap offset and the translation is undone before the hook runs,
    // so the caller's graphics keeps its origin.
    grf.translate(drawX, drawY);
    draw(grf, trans);
    grf.translate(-drawX, -drawY);
    this.correctSnappedDrawing(drawX, drawY);
  }

  /**
   * Hook for subclasses after a snapped draw; does nothing here.
   */
  protected void correctSnappedDrawing(int drawX, int drawY)
  {
  }

  private final int[] getOffsetBounds(int x, int y)
  {
    NamedSymbol sn = getCurrentSymbol();
    if (sn == null)
    {
      // With no symbol the bounds are the single anchor point.
      return new int[]
              {
                x, y, x, y
              };
    }

    // The symbol's bounds are relative to the anchor, as {minX, minY, maxX, maxY}; they are
    // shifted here into display coordinates.
    int[] b = sn.getBounds();
    b[0] += x;
    b[1] += y;
    b[2] += x;
    b[3] += y;
    return b;
  }

  private final int[] getTextPosition(Graphics grf, int x, int y)
  {
    int[] b = getOffsetBounds(x, y);

    int textWidth = grf.getFontMetrics().stringWidth(text);
    int textHeight = grf.getFontMetrics().getHeight();
    // Half the line height serves as a rough baseline offset, because drawString positions text by
    // its baseline. For example, a height of 12 gives 6.
    int baseLine = textHeight / 2;
    int posx;
    int posy;
    switch (textPosition)
    {
      case BELOW:
        // Centered horizontally under the bounds. For example, bounds 10..30 and width 8 give posx
        // 16; the baseline sits 2 pixels plus half a line below the bottom.
        posx = (b[2] + b[0] - textWidth) / 2;
        posy = b[3] + baseLine + 2;
        break;
      case ABOVE:
        posx = (b[2] + b[0] - textWidth) / 2;
        posy = b[1] - 2;
        break;
      case LEFT:
        posx = b[0] - textWidth - 2;
        // Vertically centered on the bounds. For example, bounds 20..40 with a baseline offset of
        // 6 give posy 33.
        posy = (b[1] + b[3] + baseLine) / 2;
        break;
      case RIGHT:
        posx = b[2] + 2;
        posy = (b[1] + b[3] + baseLine) / 2;
        break;
      default:
        posx = (b[2] + b[0] - textWidth) / 2;
        posy = b[3] + baseLine + 2;
    }

    return new int[]
            {
              posx, posy
            };
  }

  @Override
  public void displayBounds(int[] min, int[] max, CoordinateTransformer trans)
  {
    int[] xy = new int[2];
    trans.geo2display(new double[]
        {
          getPositionX(),
          getPositionY()
        }, xy);
    // Only the symbol image counts toward the bounds, so a label drawn outside it is not covered
    // by picking or repainting.
    int b[] = getOffsetBounds(xy[0], xy[1]);
    min[0] = b[0];
    min[1] = b[1];
    max[0] = b[2];
    max[1] = b[3];
  }

  @Override
  public final String getAttribute(String attributeName)
  {
    if (attributeName.equals("text"))
    {
      return text;
    }
    else
    {
      return super.getAttribute(attributeName);
    }
  }

  public final void setDrawMiniSymbol(boolean drawMiniSymbol)
  {
    this.drawMiniSymbol = drawMiniSymbol;
  }

  public final void setDrawLabel(boolean drawLabel)
  {
    this.drawLabel = drawLabel;
  }

  public final boolean drawMiniSymbol()
  {
    return drawMiniSymbol;
  }

  public final boolean drawLabel()
  {
    return drawLabel;
  }

  /**
   * Yields the single name "text" once; nextElement returns null afterwards rather than throwing.
   */
  static final class AttributeNameEnumeration implements Enumeration
  {
    private int count = 0;

    public final boolean hasMoreElements()
    {
      if (count == 0)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    public final Object nextElement()
    {
      count++;
      if (count == 1)
      {
        return "text";
      }
      else
      {
        return null;
      }
    }
  }

  /**
   * Returns the names of the attributes of this object, see getAttribute
   * @see #getAttribute
   */
  @Override
  public Enumeration getAttributeNames()
  {
    return new AttributeNameEnumeration();
  }

}
