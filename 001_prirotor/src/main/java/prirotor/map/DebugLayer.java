/*
 * Draws each feature from a cursor in a colour taken from a palette of 36 fixed entries. The
 * constructor reads the configuration, optionally binds a colour attribute and fills the palette.
 * drawFeatures then walks the cursor, converts each feature's points to display coordinates and
 * copies them into reusable int buffers. It picks a palette index from the builder's long value,
 * the bound attribute or a running feature count. The class's geometry type decides whether a
 * feature becomes a small square, a polyline or a filled polygon.
 */
package prirotor.map;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.webmap.internal.AttributeTable;
import prirotor.webmap.internal.ColorFontUtil;
import prirotor.webmap.internal.Cursor2;
import prirotor.webmap.internal.GeometryBuilder;
import prirotor.webmap.internal.LayerBase;
import prirotor.webmap.internal.MapException;
import prirotor.webmap.internal.TypeDescriptor;
import prirotor.webmap.internal.WebMapException;

public class DebugLayer extends LayerBase
{
  /**
   * Coordinate buffers shared across features; they grow to the largest point count seen and never
   * shrink, so a feature with 500 points replaces both 200-slot arrays.
   */
  private int[]   pointXs = new int[200],
                  pointYs = new int[200];
  private int     pointCount = 0;

  private AttributeTable colorTable;
  private int            attributeType;
  /**
   * Short.MAX_VALUE means no colour attribute is bound, and drawFeatures then uses the feature
   * count instead.
   */
  private short          colorAttribute = Short.MAX_VALUE;

  private boolean        useTileColors = false;
  private boolean        xorMode = false;
  private Color          color;

  public DebugLayer(ConfigNode configNode, MapResources resources) throws RaveException, MapException, WebMapException
  {
    super(configNode, resources);

    useTileColors = configNode.getValue("tileColors", useTileColors);
    xorMode = configNode.getValue("xor", xorMode);
    color = ColorFontUtil.parseColor(configNode.getValue("color","0 0 0"));
    
    colorTable = new AttributeTable(color);
    
    if (configNode.hasValue("colorAttribute"))
    {
      colorTable.bindColumn(dataset.classNamed(className), configNode.getValue("colorAttribute"));
      
      String attrName = configNode.getValue("colorAttribute");
      TypeDescriptor ftd = dataset.classNamed(className);
      colorAttribute = ftd.indexOfField(attrName);
      ftd = ftd.getFieldType(colorAttribute);
      // 13 marks string attributes
      attributeType = (ftd.isString() ? 13 : ftd.getDescriptorCode());
    }

    int i = 0;

    // Fills palette slots 0 to 35 with r in {0,120,240}, g in {0,80,160,240} and b in {0,120,240},
    // with b changing fastest; slot 1, for example, is (0,0,120).
    for (int r=0; r<3; r++)
    {
      for (int g=0; g<4; g++)
      {
        for (int b=0; b<3; b++)
        {
          colorTable.set(i++, new Color(r*120, g*80, b*120));
        }
      }
    }
  }

  public final void drawFeatures(Graphics g, Cursor2 fi) throws RaveException
  {
    Color defaultColor = (Color)colorTable.defaultValue;
    // The default colour holds until the first feature sets its own; in XOR mode it is the
    // alternation colour rather than the paint colour.
    if (xorMode) g.setXORMode(defaultColor);
    else
    {
      g.setPaintMode();
      g.setColor(defaultColor);
    }

    // Advanced only for features with at least one point, so empty geometries do not move the
    // colour sequence on.
    int tileNum = 0;
    GeometryBuilder ob = fi.createBuilder();
    PointArray pts = new PointArray();
    
    TypeDescriptor ftd = fi.getClassInfo();
    short type = ftd.position;
      
    while (fi.fillBuilder(ob))
    {
      ob.setPoints(pts);
      
      toDisplay(pts);

      int cc = pts.size();
      if (cc != 0)
      {
        if (pointXs.length < cc)
        {
          pointXs = new int[cc];
          pointYs = new int[cc];
        }
        
        pointCount = cc;
        for (int i=0; i<cc; i++)
        {
          pointXs[i] = pts.getX(i);
          pointYs[i] = pts.getY(i);
        }
  
        int colorNumber;
  
        // Takes the upper 32 bits of the builder's long value as the colour number.
        if (useTileColors) colorNumber = (int)(ob.getLong() >> 32);
        else
        {
          colorNumber = tileNum;
          if (colorAttribute != Short.MAX_VALUE)
          {
            switch (attributeType)
            {
              case 13: colorNumber = ob.shift(colorAttribute).getString().hashCode(); break;
              case 4: colorNumber = ob.shift(colorAttribute).getByte(); break;
              case 2: colorNumber = ob.shift(colorAttribute).getShort(); break;
              case 0: colorNumber = ob.shift(colorAttribute).getInt(); break;
              case 12: colorNumber = ob.shift(colorAttribute).getShort(); break;
              // Unhandled attribute types get -1, which the fold below maps to palette slot 0.
              default: colorNumber = -1;
            }
            
          }
        }
        
        // Folds bits 5 and up into the low five before masking to 0..31: 37 becomes 37^1=36, slot
        // 4, and -1 becomes -1^-1=0, slot 0.
        colorNumber = colorNumber ^ (colorNumber >> 5);
        Color color = (Color)colorTable.get(colorNumber & 31);
        if (xorMode) g.setXORMode(color);
        else g.setColor(color);
  
        if (pointCount != 0)
        {
          // geometry type codes: 1, 4, 7 points; 2, 5, 8 lines; 3, 6, 9 polygons
          switch (type)
          {
            case 1: case 4:
            case 7:
            {
              // A point is drawn as a 6-pixel square centred on the first coordinate; any further
              // points are ignored.
              g.drawRect(pointXs[0]-3,pointYs[0]-3,6,6);
              break;
            }
  
            case 2: case 5:
            case 8:
            {
              g.drawPolyline(pointXs,pointYs,pts.size());
              break;
            }
  
            case 3: case 6:
            case 9:
            {
              g.fillPolygon(pointXs,pointYs,pts.size());
              break;
            }
          }
        }
  
        tileNum++;
      }
    }
  }

}
