/*
 * Holds an ordered, growable array of map shapes, draws them in array order and picks them in
 * reverse, so later entries count as on top. Shapes come from CustomSymbol, CustomLine and
 * CustomPolygon config sub-nodes or from add, and reorder moves one to the end, to the start, or
 * one step. Only the first symbolCount slots are live, and getSymbols hands out a copy of them.
 * Drawing culls each shape against the transformer's view bounds enlarged by a fifth on every
 * side.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

public class SymbolLayer extends AbstractMapLayer
{
  MapShape[] symbols = new MapShape[20];

  public int symbolCount;

  private boolean background = false;

  public SymbolLayer()
  {
  }

  SymbolLayer(ConfigNode layerNode, MapResources resources)
    throws WebMapException
  {
    super(layerNode);
    // The background flag is what isDataReady reports.
    background = layerNode.getValue("background", background);
    ConfigNode[] subNodes = layerNode.getSubNodes();
    for(int j = 0; j < subNodes.length; j++)
    {
      ConfigNode shapeNode;
      String type;
      // Sub-nodes with any other name are ignored.
      if((type = (shapeNode = subNodes[j]).getName()).equals("CustomSymbol"))
        add(new CustomSymbol(subNodes[j], resources));
      else if(type.equals("CustomLine"))
        add(new CustomLine(subNodes[j]));
      else if(type.equals("CustomPolygon"))
        add(new CustomPolygon(subNodes[j]));
    }

  }

  public final void remove(MapShape shape)
  {
    for(int i = 0; i < symbolCount; i++)
      if(symbols[i] == shape)
      {
        removeAt(i);
        return;
      }

  }

  public void reorder(MapShape shape, int orderingMode)
  {
    for(int i = 0; i < symbolCount; i++)
      if(symbols[i] == shape)
        switch(orderingMode)
        {
        // Mode 0 moves the shape to the end of the array, which is drawn last and picked first.
        case 0:
          removeAt(i);
          add(shape);
          return;

        case 1:
          removeAt(i);
          // Mode 1 rebuilds the array with the shape at index 0 and the rest shifted up one;
          // removeAt has already lowered symbolCount, so the count returns to its old value, e.g.
          // 5 becomes 4 and then 5 again, in a new array of 5 * 3 / 2 + 4 = 11 slots.
          MapShape[] temp = new MapShape[(symbolCount + 1) * 3 / 2 + 4];
          if(symbolCount > 0)
          {
            System.arraycopy(symbols, 0, temp, 0, 0);
            System.arraycopy(symbols, 0, temp, 1, symbolCount);
          }
          temp[0] = shape;
          symbols = temp;
          symbolCount++;
          return;

        // Modes 2 and 3 swap the shape with its next or previous neighbour; a shape already at
        // that end stays put.
        case 2:
          if(i != symbolCount - 1)
          {
            symbols[i] = symbols[i + 1];
            symbols[i + 1] = shape;
          }
          return;

        case 3:
          if(i != 0)
          {
            symbols[i] = symbols[i - 1];
            symbols[i - 1] = shape;
          }
          return;

        default:
          return;
        }

  }

  public final MapShape[] getSymbols()
  {
    MapShape[] result = new MapShape[symbolCount];
    System.arraycopy(symbols, 0, result, 0, symbolCount);
    return result;
  }

  protected void update(boolean doSync, boolean isChrome, MapContainer mapPane)
    throws WebMapException
  {
    super.update(doSync, isChrome, mapPane);
  }

  protected void draw(Graphics graphics)
  {
    if(!visibleNow)
      return;
    double[] bounds = getExpandedBounds();
    double[] min = new double[2];
    double[] max = new double[2];
    for(int i = 0; i < symbolCount; i++)
    {
      MapShape shape;
      (shape = symbols[i]).setGeometry(min, max);
      if(max[0] <= bounds[0] || min[0] >= bounds[2] || max[1] <= bounds[1] || min[1] >= bounds[3])
        continue;
      shape.draw(graphics, coordinateTransformer);
    }

  }

  protected final double[] getExpandedBounds()
  {
    double[] bounds = new double[4];
    coordinateTransformer.getBounds(bounds);
    // Example: an x range from 0 to 100 expands to -20 to 120. The order is minX, minY, maxX,
    // maxY, as draw compares it.
    double dx = (bounds[2] - bounds[0]) * 0.20000000000000001D;
    double dy = (bounds[3] - bounds[1]) * 0.20000000000000001D;
    bounds[0] -= dx;
    bounds[1] -= dy;
    bounds[2] += dx;
    bounds[3] += dy;
    return bounds;
  }

  public final void add(MapShape shape)
  {
    int count = symbolCount;
    // Grows by half plus four when full; e.g. the initial 20 slots become 34.
    if(symbolCount == symbols.length)
      setCapacity(4 + symbolCount * 3 / 2, false);
    symbols[count] = shape;
    symbolCount = count + 1;
  }

  public final void setCapacity(int newCapacity, boolean keepGeometries)
  {
    // A count of zero always reallocates, even to a smaller size; a smaller capacity with live
    // shapes keeps the array and only trims the count.
    if(symbolCount == 0 || newCapacity > symbols.length)
    {
      MapShape[] temp = new MapShape[newCapacity];
      if(symbolCount > 0)
        System.arraycopy(symbols, 0, temp, 0, newCapacity > symbolCount ? symbolCount : newCapacity);
      symbols = temp;
    }
    // symbolCount is only reduced when the new capacity is smaller, so it never covers empty slots.
    if(symbolCount > newCapacity)
      symbolCount = newCapacity;
  }

  private void removeAt(int i)
  {
    // Shifts later shapes down one; the old last slot keeps its reference beyond symbolCount.
    for(int j = i; j < symbolCount - 1; j++)
      symbols[j] = symbols[j + 1];

    symbolCount--;
  }

  public void pick(int minX, int minY, int maxX, int maxY, int maxCount,
    ObjectList result)
  {
    if(!alwaysPickable)
    {
      if(!visibleNow)
        return;
      if(!pickable)
        return;
    }
    CoordinateTransformer coordinateTransformer;
    if((coordinateTransformer = this.coordinateTransformer) == null)
      return;
    int[] min = {
      minX, minY
    };
    int[] max = {
      maxX, maxY
    };
    int found = 0;
    // Walks from the end so shapes drawn last are reported first, stopping once maxCount hits are
    // found.
    for(int i = symbolCount - 1; i >= 0; i--)
    {
      MapShape shape = symbols[i];
      if(shape.intersects(min, max, this.coordinateTransformer))
      {
        result.push(symbols[i]);
        if(++found >= maxCount)
          return;
      }
    }

  }

  public final boolean isDataReady()
  {
    return background;
  }
}
