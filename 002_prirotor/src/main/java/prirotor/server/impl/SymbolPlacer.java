package prirotor.server.impl;

import java.awt.Graphics;
import java.awt.Point;

import prirotor.map.geoobjects.CustomGeoObject;
import prirotor.map.geoobjects.CustomSymbol;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.ObjectArray;

/** A class for laying out custom symbols in grids. */

public final class SymbolPlacer {

  // Fill in the following fields

  public int cellWidth=25;                                          // The width of one cell
  public int cellHeight=25;                                         // The height of one cell
  public boolean showLeaderLines=false;                             // True if leader lines are to be drawn
  public NamedColor leaderStyle=null;                               // Style of the leader lines
  public boolean debugEnabled=false;                                // Debug flag

  public CustomSymbol[][] symbolGrid;                               // 2D array of symbols in grid
  public int gridWidth;                                             // Width of the grid in cells
  public int gridHeight;                                            // Height of the grid in cells
  public int offsetX=-1;                                            // Horizontal offset of the grid in display pixels
  public int offsetY=-1;                                            // Vertical offset of the grid in display pixels
  public int gridOrigin;
  
  /**
   * Every spiral step adds the symbol again, so one placement can add it many times.
   */
  public final ObjectArray placedSymbols=new ObjectArray();         // Symbols added while searching for free cells
  public final CustomSymbol sampleSymbol=new CustomSymbol();
  public CoordinateTransformer transformer;                         // Transformer between geographic and display coordinates
  
  private ObjectArray pendingSymbols=null;
  
  // Reusable arrays for temporary storage

  public int[] objectBounds=new int[2];
  public int[] symbolBounds=new int[2];

  /** Adds the symbol that is given as an argument to the symbol grid.
   * Starting at the preferred cell, the grid is walked in a spiral until
   * a free cell inside the grid is found, and the symbol is put there. */

  public void placeSymbol(CustomSymbol symbol,int preferredGridX,int preferredGridY,int gridWidth,int gridHeight,int symbolX,int symbolY) { 

    // Search for an empty slot while walking in a spiral around the preferred cell position
    
    SpiralStepper stepper=createStepper(symbolX,symbolY,preferredGridX,preferredGridY);
    // Loops until a free cell is found or every cell in the grid has been tested; the spiral
    // never returns to the preferred cell, which is taken.
    int cellsLeft=gridWidth*gridHeight;
    if(preferredGridX>=0&&preferredGridY>=0&&preferredGridX<gridWidth&&preferredGridY<gridHeight) cellsLeft--;
    while(cellsLeft>0) {
      placedSymbols.add(symbol);
      Point localSuggestion=stepper.nextStep();
      preferredGridX+=localSuggestion.x;
      preferredGridY+=localSuggestion.y;
      // Positions outside the grid are skipped but the spiral continues, since later rings can
      // return inside.
      if(preferredGridX<0||preferredGridY<0||preferredGridX>=gridWidth||preferredGridY>=gridHeight) continue; // If we already passed the limits, no point in testing emptiness of illegal indices
      cellsLeft--;
      if(symbolGrid[preferredGridX][preferredGridY]==null) {
        symbolGrid[preferredGridX][preferredGridY]=symbol;                                                    // Place and break
        break;
      }
    }
    
  }

  /** Creates a stepper whose first step goes towards the cell edge nearest to the symbol position. */

  private SpiralStepper createStepper(int symbolX,int symbolY,int preferredGridX,int preferredGridY) {

    // Compute the position of the symbol within its cell

    int startCellX=(symbolX-offsetX-preferredGridX*cellWidth);
    int startCellY=(symbolY-offsetY-preferredGridY*cellHeight);
    int distBottom=cellHeight-startCellY;
    int distRight=cellWidth-startCellX;
    int distTop=startCellY;
    int distLeft=startCellX;
    
    int minHor=Math.min(distLeft,distRight);  
    int minVer=Math.min(distTop,distBottom);
    
    int initialStepDir;                                                                                                                                   // Initial step direction
    boolean suggestRight;
    // Steps first towards the nearest edge; ties go to the vertical direction. Directions are 0
    // up, 1 right, 2 down and 3 left.
    if(minHor<minVer) {
      initialStepDir=(minHor==distRight?1:3);
      suggestRight=initialStepDir==1?minVer==distBottom:minVer==distTop;
    } else {
      initialStepDir=(minVer==distTop?0:2);
      suggestRight=initialStepDir==0?minHor==distRight:minHor==distLeft;
    }   
    return new SpiralStepper(initialStepDir,suggestRight);

  }

  /** Tests if the display bounds of the supplied geoobject overlap the given box. */

  public boolean fitsWithin(CustomGeoObject geoObject,int[] objectBounds,int[] maxBounds) {

    // Writes into this placer's own arrays, so it is not reentrant; the parameter objectBounds is
    // the other box's minimum.
    geoObject.displayBounds(this.objectBounds,this.symbolBounds,transformer);
    return boundsContain(this.objectBounds,this.symbolBounds,objectBounds,maxBounds);
    
  }

  /** Returns true if the box given by the first pair of points (upper left and lower right) overlaps the box given by the second pair. */
  
  public static boolean boundsContain(int[] minCoord1,int[] maxCoord1,int[] minCoord2,int[] maxCoord2) {

    // Touching edges count as overlap, since the comparisons are strict.
    if(minCoord1[0]>maxCoord2[0]||minCoord1[1]>maxCoord2[1]||maxCoord1[0]<minCoord2[0]||maxCoord1[1]<minCoord2[1]) return false;
    else return true;
    
  }
  
  /** Draws the custom symbol snapped to the given position, with a leader line from the
   * symbol's geographic position to the middle of its bounds if leader lines are enabled. */

  public void drawSymbol(Graphics g,CustomSymbol symbol,int sgDocumentX,int sgDocumentY) {
    
    if(showLeaderLines) {
      g.setColor(leaderStyle.color);
      int pixelMiddleX,pixelMiddleY;
      final int[] displayCoords=new int[2];
      double[] coordToConvert = new double[] { symbol.getPositionX(),symbol.getPositionY() };
      transformer.geo2display(coordToConvert,displayCoords);                // Find out display coordinates of the object itself
      symbol.displayBounds(objectBounds,symbolBounds,transformer);                                         // Retrieve symbol boundary
      // Bounds midpoint, e.g. corners 10 and 30 give 20; it is offset by the snap position.
      pixelMiddleX=(objectBounds[0]+symbolBounds[0])/2;                                                    // Middle point is average between upper left and bottom right corner
      pixelMiddleY=(objectBounds[1]+symbolBounds[1])/2;
      g.drawLine(displayCoords[0],displayCoords[1],sgDocumentX+pixelMiddleX,sgDocumentY+pixelMiddleY);
    }
    symbol.drawSnappedSymbol(g,transformer,sgDocumentX,sgDocumentY);

  }
  
}
