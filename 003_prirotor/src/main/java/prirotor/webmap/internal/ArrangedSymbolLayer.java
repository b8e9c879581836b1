/*
 * Draws a group of map features so that, inside a configured scale range, its symbols snap to a
 * grid of fixed-size screen cells instead of overlapping at their own positions. Outside that
 * range, or when arranging is disabled, drawing, picking and top-reordering fall back to the plain
 * group behavior. `draw` first sets each symbol's label and alternate-image flags from the current
 * scale. It then fills the shared `grid` with one symbol per cell, passes collisions to the
 * placer, and walks the cells to draw each symbol either in place or centered in its cell. `pick`
 * reads the grid state left by the last `draw`, so its results match what was last drawn.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

// Element group whose symbols are arranged automatically into a grid.
public final class ArrangedSymbolLayer extends ElementGroup
{
   // Symbol moved to the top while arranging is active; it is drawn last.
   private MapFeature pendingSymbol=null;
   /**
    * Shared placement state: the cell array, offsets, the collision cursor and the scratch bounds
    * are rebuilt by every arranged draw and read back by pick.
    */
   public final LabelPlacer2 grid=new LabelPlacer2();
   /**
    * Cell size fixed at construction; draw uses it instead of gridWidth/gridHeight whenever
    * mini-symbols are off at the current scale.
    */
   private final int baseGridWidth,baseGridHeight;
   public int gridWidth,gridHeight;
   public boolean enabled2=true;
   /**
    * Arranging applies only while enabled2 is set and the scale lies in this inclusive range.
    */
   public int arrangeMinScale=0;
   public int arrangeMaxScale=Integer.MAX_VALUE;
   /**
    * With the default Integer.MAX_VALUE, mini images are enabled only when the scale equals that
    * value.
    */
   public int miniSymbolMinScale=Integer.MAX_VALUE;
   public int labelMinScale=0;
   public int labelMaxScale=Integer.MAX_VALUE;

   public ArrangedSymbolLayer(int gridWidth,int gridHeight)
   {
      this.gridWidth=gridWidth;
      baseGridWidth=gridWidth;
      this.gridHeight=gridHeight;
      baseGridHeight=gridHeight;
      grid.drawLeaders=false;
      grid.leaderStyle=ConfigStyles.defaultStyle;
   }

   public ArrangedSymbolLayer(ConfigNode config,MapResources styles) throws MapException2
   {
      super(config,styles);
      gridWidth=config.getValue("gridWidth",25);
      gridHeight=config.getValue("gridHeight",25);
      baseGridWidth=gridWidth;
      baseGridHeight=gridHeight;
      grid.drawLeaders=
         config.getValue("drawLeadLines",false);
      // moveFromCenter defaults to whatever drawLeadLines resolved to, so turning on lead lines
      // also turns on moving displaced symbols unless set explicitly.
      grid.placementFlag=
         config.getValue("moveFromCenter",grid.drawLeaders);
      grid.leaderStyle=ConfigStyles.readStyle(
         config,"leadLinesColor",styles,ConfigStyles.defaultStyle);
      arrangeMinScale=config.getValue("arrangeMinScale",arrangeMinScale);
      arrangeMaxScale=config.getValue("arrangeMaxScale",arrangeMaxScale);
      labelMinScale=config.getValue("labelMinScale",labelMinScale);
      labelMaxScale=config.getValue("labelMaxScale",labelMaxScale);
      miniSymbolMinScale=config.getValue(
         "miniSymbolMinScale",miniSymbolMinScale);
   }

   public final void draw(Graphics g)
   {
      MapFeature[] symbols=getElements();
      // Set label and mini-symbol visibility of all child symbols.
      int scale=coordinateTransformer.getScale();
      // Labels show only inside the inclusive [labelMinScale, labelMaxScale] range; these flags
      // are written before the arrange check, so they also apply when falling back.
      boolean full=
         scale>=labelMinScale&&scale<=labelMaxScale;
      boolean mini=
         scale>=miniSymbolMinScale;
      for (int i=0;i<symbols.length;i++)
         if (symbols[i] instanceof CustomSymbol)
         {
            CustomSymbol symbol=(CustomSymbol)symbols[i];
            symbol.textVisible=full;
            symbol.alternateImageEnabled=mini;
         }
      // Determine cell size.
      int cellWidth=(mini)?gridWidth:baseGridWidth,
         cellHeight=(mini)?gridHeight:baseGridHeight;
      // Only mini mode reads the public gridWidth/gridHeight, so changing them has no effect while
      // mini images are off.
      grid.cellWidth=cellWidth;
      grid.cellHeight=cellHeight;
      // Outside the arrange scale range, draw as an ordinary element group.
      if (!isVisibleAtScale())
      {
         super.draw(g); return;
      }
      // The fallback draw checks visibleNow itself, so this check is needed only on the arranged
      // path.
      if (!visibleNow) return;
      // Draw non-symbols and place symbols into grid cells.
      int count=symbols.length;
      CoordinateTransformer transform=coordinateTransformer;
      int width=transform.getWidth()+100,
         height=transform.getHeight()+100;
      // The grid covers the view plus a 100-pixel margin and two spare cells per axis; e.g. an
      // 800x600 view with 25-pixel cells gives 900/25+2 = 38 columns and 700/25+2 = 30 rows, and
      // the array gets one extra of each.
      int cols=width/grid.cellWidth+2,
         rows=height/grid.cellHeight+2;
      grid.cells=new CustomSymbol[cols+1][rows+1];
      grid.cols=cols; grid.rows=rows;
      grid.cursor.clear();
      // offsetX of -1 marks the grid as not yet aligned; the first in-view symbol sets both
      // offsets.
      grid.offsetY=-1;
      grid.offsetX=-1;
      grid.zoomLevel=-50;
      grid.transformer=transform;
      double[] viewBounds=getViewBounds();
      double[] min=new double[2],max=new double[2];
      int[] zoomedSymbolMin=new int[2],
         zoomedSymbolMax=new int[2];
      // Once as many in-view symbols as cells have been counted, the loop ends, which also skips
      // any later non-symbol elements.
      int maxCell=grid.cols*grid.rows,
         frustumCount=0;
      for (int i=0;i<count;i++)
      {
         if (frustumCount>=maxCell) break;
         MapFeature element=symbols[i];
         element.getGeoBounds(min,max);
         // Strict overlap test against the widened view bounds in geographic coordinates.
         if (max[0]>viewBounds[0]&&min[0]<viewBounds[2]&&
            max[1]>viewBounds[1]&&min[1]<viewBounds[3])
			{
            if (!(element instanceof CustomSymbol))
				{
            	// Non-symbols are drawn during this pass, so they end up beneath every symbol
            	// drawn from the grid afterwards.
            	element.draw(g,transform);
					continue;
				}
            CustomSymbol symbol=(CustomSymbol)element;
            frustumCount++;
            element.getBounds(zoomedSymbolMin,zoomedSymbolMax,transform);
            int symbolX=(zoomedSymbolMin[0]+zoomedSymbolMax[0])/2,
               symbolY=(zoomedSymbolMin[1]+zoomedSymbolMax[1])/2;
            // Aligns the grid so that the first symbol's center sits in the middle of a cell; e.g.
            // symbolX 110, cellWidth 25: (110+50)%25 = 10, then 10-12-50 gives offsetX -52, and
            // cell 6 spans 98..123 with 110 at its center.
            if (grid.offsetX==-1)
            {
               grid.offsetX=(symbolX-grid.zoomLevel)%grid.cellWidth
                  -grid.cellWidth/2+grid.zoomLevel;
               grid.offsetY=(symbolY-grid.zoomLevel)%grid.cellHeight
                  -grid.cellHeight/2+grid.zoomLevel;
            }
            int cellX=(symbolX-grid.offsetX)/grid.cellWidth,
               cellY=(symbolY-grid.offsetY)/grid.cellHeight;
            // Skip symbols whose cell lies outside the grid.
            if (cellX<0||cellY<0||cellX>grid.cells.length-1||
               cellY>grid.cells[0].length-1) continue;
            if (grid.cells[cellX][cellY]==null)
               grid.cells[cellX][cellY]=symbol;
            else
            {
               // Move the symbol already in this cell.
               if (grid.placementFlag&&
                  grid.cells[cellX][cellY]!=grid.anchor)
               {
                  // With placementFlag on, the current occupant is re-placed from its own center,
                  // and the cell is marked with grid.anchor so that later collisions here do not
                  // move anything again.
                  grid.cells[cellX][cellY].getBounds(
                     grid.labelMin,grid.labelMax,grid.transformer);
                  int moveOldX=(grid.labelMin[0]+grid.labelMax[0])/2,
                     moveOldY=(grid.labelMin[1]+grid.labelMax[1])/2;
                  grid.placeLabel(grid.cells[cellX][cellY],
                     cellX,cellY,grid.cols,grid.rows,moveOldX,moveOldY);
                  grid.cells[cellX][cellY]=grid.anchor;
               }
               // The colliding symbol is passed to the placer, starting from this cell and its own
               // center.
               grid.placeLabel(symbol,cellX,cellY,grid.cols,grid.rows,
                  symbolX,symbolY);
            }
         }
      }

      // Draw symbols.
      MapFeature selection=pendingSymbol;
      // Set when the pending top symbol turns up in the grid; its drawing is held back until every
      // other cell is done.
      boolean zoomedInForPending=false;
      int pendingSymbolX=0,pendingSymbolY=0;
      for (int i=0;i<grid.cols;i++)
         for (int j=0;j<grid.rows;j++)
         {
            CustomSymbol element=grid.cells[i][j];
            // Anchor entries are markers, not symbols.
            if (element==grid.anchor) element=null;
            if (element==null) continue;
            element.getBounds(grid.labelMin,grid.labelMax,grid.transformer);
            boolean onscreen=false;
            // The cursor holds symbols already found not to fit in place; they skip the fit test
            // and go straight to cell-centered drawing.
            if (!grid.cursor.contains(element))
            {
               int minX=(grid.labelMin[0]-grid.offsetX)/grid.cellWidth,
                  minY=(grid.labelMin[1]-grid.offsetY)/grid.cellHeight,
                  maxX=(grid.labelMax[0]-grid.offsetX)/grid.cellWidth,
                  maxY=(grid.labelMax[1]-grid.offsetY)/grid.cellHeight;
               // A symbol is drawn at its own position when its pixel bounds reach outside the
               // grid, or when each of the four cells under its bounds' corners is empty or holds
               // the symbol itself; otherwise it is added to the cursor.
               onscreen=minX<0||minY<0||maxX>grid.cols||
                  maxY>grid.rows||((grid.cells[minX][minY]==null||
                  grid.cells[minX][minY]==element)&&(grid.cells[minX][maxY]==
                  null||grid.cells[minX][maxY]==element)&&(grid.cells[maxX][
                  minY]==null||grid.cells[maxX][minY]==element)&&(
                  grid.cells[maxX][maxY]==null||grid.cells[maxX][maxY]==
                  element));
               if (!onscreen) grid.cursor.add(element);
            }
            if (onscreen)
            {
               if (element!=selection) element.draw(g,grid.transformer);
               else zoomedInForPending=true;
            }
            else
            {
               int cellMinX=i*grid.cellWidth+grid.offsetX,
                  cellMinY=j*grid.cellHeight+grid.offsetY;
               // Half of the space left in the cell centers the symbol's bounds; e.g. a
               // 10-pixel-wide symbol in a 25-pixel cell is inset (25-10)/2 = 7 pixels.
               int cellLabelMinX=(grid.cellWidth-grid.labelMax[0]+
                  grid.labelMin[0])/2,
                  cellLabelMinY=(grid.cellHeight-grid.labelMax[1]+
                  grid.labelMin[1])/2;
               int labelX1=cellMinX+cellLabelMinX,
                  labelY1=cellMinY+cellLabelMinY;
               int[] labelPos={ labelX1,labelY1 };
               // Shift from the symbol's own bounds to the centered box, as taken by drawLabel.
               int labelX=labelPos[0]-grid.labelMin[0],
                  labelY=labelPos[1]-grid.labelMin[1];
               if (element!=selection) grid.drawLabel(g,element,labelX,labelY);
               else
               {
                  zoomedInForPending=true;
                  pendingSymbolX=labelX;
                  pendingSymbolY=labelY;
               }
            }
         }
      if (zoomedInForPending)
      {
         // The pending symbol is drawn last: centered in its cell if it ended in the cursor,
         // otherwise at its own position.
         if (grid.cursor.contains(pendingSymbol))
            grid.drawLabel(g,(CustomSymbol)pendingSymbol,
               pendingSymbolX,pendingSymbolY);
         else pendingSymbol.draw(g,grid.transformer);
      }
   }

   /**
    * Only a move to the top while arranging is intercepted; the element list stays unchanged, and
    * the symbol is just remembered so that draw paints it last.
    */
   public final void reorder(MapFeature element,int where)
	{
		if (!isVisibleAtScale()||where!=0)
		{
			super.reorder(element,where);
			return;
		}
		// While arranging, only remember the symbol to draw on top.
		pendingSymbol=element;
	}

	public final void pick(int xMin,int yMin,int xMax,int yMax,int limit,
		ObjectList objects)
	{
      if (!isVisibleAtScale())
		{
			super.pick(xMin,yMin,xMax,yMax,limit,objects);
			return;
		}
		if (!alwaysPickable)
		{
			if (!visibleNow) return;
			if (!pickable) return;
		}
		int[] min={ xMin,yMin },max={ xMax,yMax };
		int objectStart=objects.size;
		if (grid.cells!=null)
		{
			// Add any symbols that should be picked.
			int minGridX=(min[0]-grid.offsetX)/grid.cellWidth,
				maxGridX=(max[0]-grid.offsetX)/grid.cellWidth,
				minGridY=(min[1]-grid.offsetY)/grid.cellHeight,
				maxGridY=(max[1]-grid.offsetY)/grid.cellHeight;
			objectStart=objects.size;
			// Scans the cells covering the rectangle plus one ring of neighbors, because symbols
			// drawn in place can extend past their cell.
			for (int x=minGridX-1;x<=maxGridX+1;x++)
				for (int y=minGridY-1;y<=maxGridY+1;y++)
				{
					// This break leaves only the inner loop; later columns also break at once
					// because the count does not drop.
					if (objects.size-objectStart>=limit) break;
					if (x<0||y<0||x>=grid.cells.length||y>=grid.cells[x].length)
						continue;
					if (grid.cells[x][y]==null||grid.cells[x][y]==grid.anchor)
						continue;
					MapFeature element=grid.cells[x][y];
					// Cells just outside the pick rectangle: only symbols drawn
					// in place can reach into it.
					if (x==minGridX-1||x==maxGridX+1||y==minGridY-1||
						y==maxGridY+1)
					{
						// In the outer ring, only symbols drawn in place count, and only when the
						// placer reports that their bounds meet the rectangle.
						CustomSymbol symbol=(CustomSymbol)element;
						boolean picked=!grid.cursor.contains(symbol)&&
							grid.placeLabelBounds(symbol,min,max);
						if (!picked) continue;
					}
					// Cells on the edge of the pick rectangle: test the drawn
					// position against it.
					else if (x==minGridX||x==maxGridX||y==minGridY||
						y==maxGridY)
					{
						// On the rectangle's edge, symbols drawn in place are tested by their own
						// bounds, and relocated ones by the centered box that draw used.
						boolean picked=false;
						if (!grid.cursor.contains(element))
							picked=grid.placeLabelBounds(element,min,max);
						else
						{
							element.getBounds(grid.labelMin,grid.labelMax,
								grid.transformer);
							int buffer=
								(grid.cellWidth-grid.labelMax[0]+
								grid.labelMin[0])/2,
								buffer2=(grid.cellHeight-grid.labelMax[1]+
								grid.labelMin[1])/2;
							grid.labelMin[0]=x*grid.cellWidth+grid.offsetX+
								buffer;
							grid.labelMin[1]=y*grid.cellHeight+grid.offsetY+
								buffer2;
							grid.labelMax[0]=x*grid.cellWidth+grid.offsetX+
								grid.cellWidth-buffer;
							grid.labelMax[1]=y*grid.cellHeight+grid.offsetY+
								grid.cellHeight-buffer2;
							if (!LabelPlacer2.contains(grid.labelMin,
								grid.labelMax,min,
								max)) continue;
							else picked=true;
						}
						if (!picked) continue;
					}
					// Cells fully inside the rectangle reach here without a test.
					objects.add(element);
				}
		}
		// Add other elements after symbols.  Iterate from top to bottom.
		int pickedSoFar=objects.size-objectStart;
		MapFeature[] symbols=getElements();
		// Non-symbol elements follow, topmost first, and share the limit with the symbols already
		// added.
		for (int i=symbols.length-1;i>=0&&pickedSoFar<limit;i--)
		{
			if (symbols[i] instanceof CustomSymbol) continue;
			if (symbols[i].intersects(min,max,coordinateTransformer))
			{
				objects.add(symbols[i]);
				pickedSoFar++;
			}
		}
	}

	public final void update(boolean forZoom,boolean forPan,
		MapComponent component) throws MapException2
	{
		super.update(forZoom,forPan,component);
	}

   /**
    * True only when a transformer exists, arranging is enabled and the scale lies in the inclusive
    * arrange range.
    */
   private boolean isVisibleAtScale()
	{
		CoordinateTransformer transform=coordinateTransformer;
		if (transform==null) return false;
		int scale=transform.getScale();
		if (enabled2&&scale>=arrangeMinScale&&scale<=arrangeMaxScale)
			return true;
		return false;
	}
}
