/*
 * Draws a layer's polyline features from a cursor, either as thick strokes through a
 * PolylineRenderer or as one-pixel Graphics.drawPolyline calls. drawFeatures picks the route from
 * the width style, the scaled default width and the thinLines/interacting2 flags, then sets color
 * and width once or per feature within that route. One GeometryBuilder and one PointArray are
 * reused for every feature, and the thin route copies points into int buffers that only grow. A
 * GraphicsStateGuard is created at the start and restored before each return.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class PolylineLayer extends LineLayerBase
{
  private final PolylineRenderer lineRenderer = new PolylineRenderer();

  private int[] xBuffer = new int[200];

  private int[] yBuffer = new int[200];

  PolylineLayer(ConfigNode node, MapResources resources, boolean isNamedLayer)
    throws RaveException, MapException, WebMapException
  {
    super(node, resources);
  }

  public final void drawFeatures(Graphics graphics, Cursor2 cursor)
    throws RaveException
  {
    GraphicsStateGuard guard = new GraphicsStateGuard(graphics, computeLevel());
    graphics.setPaintMode();
    int defaultWidth = getDefaultWidth();
    // bufferSize acts as a factor in 1/256 units; e.g. default width 4 with bufferSize 128 gives 4
    // * 128 >> 8 = 2 pixels.
    int bufferDisplaySize = defaultWidth * bufferSize >> 8;
    graphics.setColor(getDefaultColor());
    // Thick strokes are skipped only when thinLines and interacting2 are both set; otherwise they
    // are used when widths vary per feature or the scaled default exceeds one pixel.
    if(!thinLines || !interacting2)
      if(widthStyle.hasValues() || bufferDisplaySize > 1)
      {
        lineRenderer.graphics = graphics;
        GeometryBuilder feature = cursor.createBuilder();
        PointArray pa = new PointArray();
        if(!widthStyle.hasValues())
        {
          if(!colorStyle.hasValues())
          {
            // With neither width nor color varying, the scale is set once and the default color
            // set above is used for every feature.
            lineRenderer.setScale(bufferDisplaySize, bufferDisplaySize);
            while(cursor.fillBuilder(feature))
            {
              feature.setPoints(pa);
              toDisplay(pa);
              int end = pa.size();
              lineRenderer.draw(pa, 0, end);
            }
            guard.restore();
            return;
          }
        }
        while(cursor.fillBuilder(feature))
        {
          feature.setPoints(pa);
          toDisplay(pa);
          graphics.setColor(getColor(feature));
          int size = getWidth(feature);
          // Each feature's own width gets the same 1/256 scaling as the default.
          size = size * bufferSize >> 8;
          lineRenderer.setScale(size, size);
          int end = pa.size();
          lineRenderer.draw(pa, 0, end);
        }

        guard.restore();
        return;
      }
    GeometryBuilder feature = cursor.createBuilder();
    PointArray pa = new PointArray();
    if(colorStyle.hasValues())
    {
      while(cursor.fillBuilder(feature))
      {
        feature.setPoints(pa);
        toDisplay(pa);
        graphics.setColor(getColor(feature));
        int points = pa.size();
        // The buffers may be longer than this feature; drawPolyline reads only the first points
        // entries.
        ensureBufferSize(points);
        for(int i = 0; i < points; i++)
        {
          xBuffer[i] = pa.getX(i);
          yBuffer[i] = pa.getY(i);
        }

        graphics.drawPolyline(xBuffer, yBuffer, points);
      }

    } else
    {
      while(cursor.fillBuilder(feature))
      {
        feature.setPoints(pa);
        toDisplay(pa);
        int points = pa.size();
        ensureBufferSize(points);
        for(int i = 0; i < points; i++)
        {
          xBuffer[i] = pa.getX(i);
          yBuffer[i] = pa.getY(i);
        }

        graphics.drawPolyline(xBuffer, yBuffer, points);
      }

    }
    guard.restore();
  }

  private final void ensureBufferSize(int newSize)
  {
    // Both arrays grow together to exactly the requested size and never shrink, so checking
    // xBuffer covers yBuffer too.
    if(xBuffer.length < newSize)
    {
      xBuffer = new int[newSize];
      yBuffer = new int[newSize];
    }
  }
}
