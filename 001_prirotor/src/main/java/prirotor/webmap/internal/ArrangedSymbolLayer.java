/*
 * Draws and hit-tests a layer of map symbols by snapping CustomSymbol shapes into a screen-space
 * grid when the map scale is inside the arrange range, and otherwise falls back to plain
 * SymbolLayer behaviour. draw rebuilds the grid on every call. Its first pass assigns each symbol
 * to the cell under its screen center and hands colliding symbols to the LabelPlacer. Its second
 * pass draws each occupant either at its true position or centered in its cell. pick reads the
 * grid, origin and moved-symbol set left by the last draw, so hits reflect the most recent
 * drawing. reorder with mode 0 only records a top symbol, which draw paints after all others.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

public final class ArrangedSymbolLayer extends SymbolLayer
{
  /**
   * The shape chosen by reorder mode 0 while arranging; draw holds it back during the grid pass
   * and paints it after every other symbol so it sits on top.
   */
  private MapShape topSymbol = null;
  public final LabelPlacer grid = new LabelPlacer();

  /**
   * Cell size fixed at construction; draw uses it below miniSymbolMinScale, and the mutable
   * gridWidth/gridHeight at or above it.
   */
  private final int baseGridWidth;

  private final int baseGridHeight;

  public int gridWidth;

  public int gridHeight;

  public boolean enabled = true;

  public int arrangeMinScale = 0;

  public int arrangeMaxScale = Integer.MAX_VALUE;

  public int miniSymbolMinScale = Integer.MAX_VALUE;

  public int labelMinScale = 0;

  public int labelMaxScale = Integer.MAX_VALUE;

  public ArrangedSymbolLayer(int cellWidth, int cellHeight)
  {
    this.gridWidth = cellWidth;
    baseGridWidth = cellWidth;
    gridHeight = cellHeight;
    baseGridHeight = cellHeight;
    grid.drawConnectors = false;
    grid.connectorStyle = ColorFontUtil.defaultColor;
  }

  public ArrangedSymbolLayer(ConfigNode node, MapResources mapResources)
    throws WebMapException
  {
    super(node, mapResources);
    baseGridWidth = gridWidth = node.getValue("gridWidth", 25);
    baseGridHeight = gridHeight = node.getValue("gridHeight", 25);
    boolean drawLeadLines = node.getValue("drawLeadLines", false);
    grid.drawConnectors = drawLeadLines;
    // moveFromCenter defaults to the drawLeadLines setting and is stored in grid.debug, which draw
    // uses to decide whether a cell's first occupant is also relocated on a collision.
    boolean moveFromCenter = node.getValue("moveFromCenter", drawLeadLines);
    grid.debug = moveFromCenter;
    NamedColor leadLinesColor = ColorFontUtil.getColorResource(node,
      "leadLinesColor", mapResources, ColorFontUtil.defaultColor);
    grid.connectorStyle = leadLinesColor;
    arrangeMinScale = node.getValue("arrangeMinScale", arrangeMinScale);
    arrangeMaxScale = node.getValue("arrangeMaxScale", arrangeMaxScale);
    labelMinScale = node.getValue("labelMinScale", labelMinScale);
    labelMaxScale = node.getValue("labelMaxScale", labelMaxScale);
    miniSymbolMinScale = node.getValue("miniSymbolMinScale", miniSymbolMinScale);
  }

  public final void draw(Graphics graphics)
  {
    // getSymbols returns a fresh copy, so the flag setting and both passes below iterate a
    // snapshot of the layer's order.
    MapShape[] shapes = getSymbols();
    int scale = coordinateTransformer.getScale();
    boolean isInLabelScaleRange = scale >= labelMinScale && scale <= labelMaxScale;
    boolean isInMiniSymbolScaleRange = scale >= miniSymbolMinScale;
    for(int i = 0; i < shapes.length; i++)
      if(shapes[i] instanceof CustomSymbol)
      {
        CustomSymbol symbol = (CustomSymbol)shapes[i];
        // The label and mini-symbol flags are set on every CustomSymbol even when arranging is
        // off, so the plain draw path also honours them.
        symbol.showText = isInLabelScaleRange;
        symbol.hovered = isInMiniSymbolScaleRange;
      }

    int cellWidth = isInMiniSymbolScaleRange ? gridWidth : baseGridWidth;
    int cellHeight = isInMiniSymbolScaleRange ? gridHeight : baseGridHeight;
    grid.cellWidth = cellWidth;
    grid.cellHeight = cellHeight;
    // When arranging is disabled, there is no transformer, or the scale is outside the arrange
    // range, the layer draws like an ordinary SymbolLayer.
    if(!isInScaleRange())
    {
      super.draw(graphics);
      return;
    }
    if(!visibleNow)
      return;
    int length = shapes.length;
    CoordinateTransformer coordinateTransformer = this.coordinateTransformer;
    // The 100-pixel margin plus two extra cells let the grid cover symbols whose centers fall
    // slightly off screen; e.g. an 800 x 600 view with 25-pixel cells gives 900/25+2 = 38 by
    // 700/25+2 = 30 cells.
    int width = 100 + coordinateTransformer.getWidth();
    int height = 100 + coordinateTransformer.getHeight();
    int gridWidth = width / grid.cellWidth + 2;
    int gridHeight = height / grid.cellHeight + 2;
    // One spare row and column keep the corner lookups in the second pass in bounds, since that
    // check lets a cell index equal gridWidth or gridHeight.
    grid.cells = new CustomSymbol[gridWidth + 1][gridHeight + 1];
    grid.gridWidth = gridWidth;
    grid.gridHeight = gridHeight;
    grid.symbols.clear();
    // -1 marks the origin as unset until the first symbol in view fixes it.
    grid.originY = -1;
    grid.originX = -1;
    grid.pad = -50;
    grid.transformer = coordinateTransformer;
    double[] bounds = getExpandedBounds();
    double[] min = new double[2];
    double[] max = new double[2];
    int[] screenMin = new int[2];
    int[] screenMax = new int[2];
    // Caps the first pass at one counted symbol per cell; once reached, later symbols in the array
    // are neither placed nor drawn.
    int maxSymbolCount = grid.gridWidth * grid.gridHeight;
    int symbolCount = 0;
    // Assign each visible symbol to a grid cell by its screen center
    for(int i = 0; i < length && symbolCount < maxSymbolCount; i++)
    {
      MapShape shape = shapes[i];
      shape.setGeometry(min, max);
      // Culls by map-coordinate extent against the view enlarged by 20% on each side.
      if(max[0] <= bounds[0] || min[0] >= bounds[2] || max[1] <= bounds[1] || min[1] >= bounds[3])
        continue;
      if(!(shape instanceof CustomSymbol))
      {
        // Non-symbol shapes are drawn immediately, so they end up beneath every arranged symbol.
        shape.draw(graphics, coordinateTransformer);
        continue;
      }
      symbolCount++;
      CustomSymbol symbol = (CustomSymbol)shape;
      shape.toDisplay(screenMin, screenMax, coordinateTransformer);
      int x = (screenMin[0] + screenMax[0]) / 2;
      int y = (screenMin[1] + screenMax[1]) / 2;
      if(grid.originX == -1)
      {
        // The first symbol's center fixes the origin so that this symbol sits in the middle of its
        // cell; e.g. x = 110, cell 25, pad -50 gives 160 % 25 - 12 - 50 = -52, and px = (110 + 52)
        // / 25 = 6, a cell spanning 98 to 123.
        grid.originX = (x - grid.pad) % grid.cellWidth - grid.cellWidth / 2 + grid.pad;
        grid.originY = (y - grid.pad) % grid.cellHeight - grid.cellHeight / 2 + grid.pad;
      }
      int px = (x - grid.originX) / grid.cellWidth;
      int py = (y - grid.originY) / grid.cellHeight;
      // Symbols mapped outside the grid are neither placed nor drawn.
      if(py < 0 || px < 0 || px > grid.cells.length - 1 || py > grid.cells[0].length - 1)
        continue;
      if(grid.cells[px][py] == null)
        grid.cells[px][py] = symbol;
      else
      {
        // With moveFromCenter, the cell's first occupant is also relocated from its own center,
        // and the cell is then marked with grid.scratch so later collisions there skip this step
        // and the second pass draws nothing from it.
        if(grid.debug && grid.cells[px][py] != grid.scratch)
        {
          grid.cells[px][py].toDisplay(grid.screenMin, grid.screenMax, grid.transformer);
          int tx = (grid.screenMin[0] + grid.screenMax[0]) / 2;
          int ty = (grid.screenMin[1] + grid.screenMax[1]) / 2;
          grid.placeSymbol(grid.cells[px][py], px, py, grid.gridWidth, grid.gridHeight, tx, ty);
          // mark the cell as taken by moved symbols
          grid.cells[px][py] = grid.scratch;
        }
        // The incoming symbol is handed to placeSymbol with its cell and its own screen center.
        grid.placeSymbol(symbol, px, py, grid.gridWidth, grid.gridHeight, x, y);
      }
    }

    MapShape topSymbol = this.topSymbol;
    boolean drawTopSymbol = false;
    int topSymbolX = 0;
    int topSymbolY = 0;
    for(int px = 0; px < grid.gridWidth; px++)
      for(int py = 0; py < grid.gridHeight; py++)
      {
        CustomSymbol symbol = grid.cells[px][py] == grid.scratch ? null : grid.cells[px][py];
        if(symbol == null)
          continue;
        symbol.toDisplay(grid.screenMin, grid.screenMax, grid.transformer);
        boolean drawInCell = true;
        // A symbol not yet in grid.symbols keeps its real position unless a corner of its screen
        // box lands in a cell held by another symbol; then it is recorded and drawn centered in
        // its cell. Symbols already recorded are always drawn in their cell.
        if(!grid.symbols.contains(symbol))
        {
          int minX = (grid.screenMin[0] - grid.originX) / grid.cellWidth;
          int minY = (grid.screenMin[1] - grid.originY) / grid.cellHeight;
          int maxX = (grid.screenMax[0] - grid.originX) / grid.cellWidth;
          int maxY = (grid.screenMax[1] - grid.originY) / grid.cellHeight;
          // Boxes reaching past the grid are drawn in place without the corner test.
          if(minX < 0 || minY < 0 || maxX > grid.gridWidth || maxY > grid.gridHeight)
            drawInCell = true;
          else if(grid.cells[minX][minY] != null && grid.cells[minX][minY] != symbol || grid.cells[minX][maxY] != null && grid.cells[minX][maxY] != symbol || grid.cells[maxX][minY] != null && grid.cells[maxX][minY] != symbol || grid.cells[maxX][maxY] != null && grid.cells[maxX][maxY] != symbol)
          {
            drawInCell = false;
            grid.symbols.push(symbol);
          }
        } else
        {
          drawInCell = false;
        }
        if(drawInCell)
        {
          if(symbol == topSymbol)
            drawTopSymbol = true;
          else
            symbol.draw(graphics, grid.transformer);
        } else
        {
          // Centers the symbol's box in cell (px, py) and turns that into an offset from its real
          // position; e.g. cell 25, box 15 wide, px 6, originX -52 gives x = 150 - 52 + 5 = 103.
          int x = px * grid.cellWidth + grid.originX + (grid.cellWidth - grid.screenMax[0] + grid.screenMin[0]) / 2;
          int y = py * grid.cellHeight + grid.originY + (grid.cellHeight - grid.screenMax[1] + grid.screenMin[1]) / 2;
          int[] temp = {
            x, y
          };
          int deltaX = temp[0] - grid.screenMin[0];
          int deltaY = temp[1] - grid.screenMin[1];
          // The top symbol's offset is kept so it can be drawn after the loop.
          if(symbol == topSymbol)
          {
            topSymbolX = deltaX;
            topSymbolY = deltaY;
            drawTopSymbol = true;
          } else
          {
            grid.drawSymbol(graphics, symbol, deltaX, deltaY);
          }
        }
      }

    if(drawTopSymbol)
    {
      // The top symbol is drawn with its cell offset if it was moved, otherwise at its real
      // position.
      if(grid.symbols.contains(topSymbol))
        grid.drawSymbol(graphics, (CustomSymbol)topSymbol, topSymbolX, topSymbolY);
      else
        topSymbol.draw(graphics, grid.transformer);
    }
  }

  public final void reorder(MapShape shape, int orderingMode)
  {
    // Mode 0 while arranging only remembers the shape and leaves the array order unchanged; other
    // modes, or any mode outside the range, reorder the array.
    if(isInScaleRange() && orderingMode == 0)
      topSymbol = shape;
    else
      super.reorder(shape, orderingMode);
  }

  public final void pick(int minX, int minY, int maxX, int maxY, int maxCount,
    ObjectList result)
  {
    if(!isInScaleRange())
    {
      super.pick(minX, minY, maxX, maxY, maxCount, result);
      return;
    }
    if(!alwaysPickable)
    {
      if(!visibleNow)
        return;
      if(!pickable)
        return;
    }
    int[] min = {
      minX, minY
    };
    int[] max = {
      maxX, maxY
    };
    int initialResultSize = result.size;
    // cells stays null until draw has arranged once; until then only non-symbol shapes can be
    // picked.
    if(grid.cells != null)
    {
      int minPX = (min[0] - grid.originX) / grid.cellWidth;
      int maxPX = (max[0] - grid.originX) / grid.cellWidth;
      int minPY = (min[1] - grid.originY) / grid.cellHeight;
      int maxPY = (max[1] - grid.originY) / grid.cellHeight;
      // Scans one extra ring of cells around the query rectangle, because a symbol's box can
      // extend into neighbouring cells.
      for(int px = minPX - 1; px <= maxPX + 1; px++)
      {
        for(int py = minPY - 1; py <= maxPY + 1; py++)
        {
          if(result.size - initialResultSize < maxCount)
          {
            if(px >= 0 && py >= 0 && px < grid.cells.length && py < grid.cells[px].length && grid.cells[px][py] != null && grid.cells[px][py] != grid.scratch)
            {
              MapShape shape = grid.cells[px][py];
              boolean add = false;
              // Ring cells contribute only symbols left in place whose real box overlaps the
              // query.
              if(px == minPX - 1 || px == maxPX + 1 || py == minPY - 1 || py == maxPY + 1)
                add = !grid.symbols.contains(shape) && grid.overlaps(shape, min, max);
              else
              if(px == minPX || px == maxPX || py == minPY || py == maxPY)
              {
                if(!grid.symbols.contains(shape))
                {
                  add = grid.overlaps(shape, min, max);
                } else
                {
                  // symbol was moved into this cell, test against its placed bounds
                  shape.toDisplay(grid.screenMin, grid.screenMax, grid.transformer);
                  // Rebuilds the box the symbol was drawn with, centered in cell (px, py),
                  // matching the offset used in draw.
                  int dx = (grid.cellWidth - grid.screenMax[0] + grid.screenMin[0]) / 2;
                  int dy = (grid.cellHeight - grid.screenMax[1] + grid.screenMin[1]) / 2;
                  grid.screenMin[0] = px * grid.cellWidth + grid.originX + dx;
                  grid.screenMin[1] = py * grid.cellHeight + grid.originY + dy;
                  grid.screenMax[0] = px * grid.cellWidth + grid.originX + grid.cellWidth - dx;
                  grid.screenMax[1] = py * grid.cellHeight + grid.originY + grid.cellHeight - dy;
                  add = LabelPlacer.rectsOverlap(grid.screenMin, grid.screenMax, min, max);
                }
              } else
              {
                // Cells strictly inside the query's cell range are taken without a geometric test.
                add = true;
              }
              if(add)
                result.push(shape);
            }
          } else
          {
            // break leaves only the inner loop; each later column breaks at once, so the count
            // stays capped.
            break;
          }
        }

      }

    }
    // Non-symbol shapes share the maxCount budget with grid hits and are tested from the end of
    // the order first.
    int symbolCount = result.size - initialResultSize;
    MapShape[] shapes = getSymbols();
    for(int i = shapes.length - 1; i >= 0 && symbolCount < maxCount; i--)
      if(!(shapes[i] instanceof CustomSymbol))
      {
        MapShape shape = shapes[i];
        if(shape.intersects(min, max, coordinateTransformer))
        {
          result.push(shapes[i]);
          symbolCount++;
        }
      }

  }

  public final void update(boolean doSync, boolean isChrome, MapContainer mapPane)
    throws WebMapException
  {
    super.update(doSync, isChrome, mapPane);
  }

  private boolean isInScaleRange()
  {
    // Returns false when no transformer is set, so draw, pick and reorder use the inherited
    // behaviour.
    CoordinateTransformer coordinateTransformer;
    if((coordinateTransformer = this.coordinateTransformer) == null)
      return false;
    int arrangeScale = coordinateTransformer.getScale();
    return enabled && arrangeScale >= arrangeMinScale && arrangeScale <= arrangeMaxScale;
  }
}
