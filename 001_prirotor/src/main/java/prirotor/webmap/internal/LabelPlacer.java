/*
 * Places CustomSymbol labels on a grid of cellWidth by cellHeight cells anchored at
 * originX/originY. It searches outward in a square spiral from a symbol's own cell for a free
 * cell, and draws labels with optional connector lines back to their true points. The caller must
 * set cells, transformer and the origin before placeSymbol or drawSymbol run. screenMin and
 * screenMax are shared scratch arrays that overlaps and drawSymbol overwrite.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;
import java.awt.Point;

import prirotor.misc.CoordinateTransformer;

public final class LabelPlacer {

    public CustomSymbol[][] cells;
    public int cellWidth=25;
    public int cellHeight=25;

    public int gridHeight;
    public int gridWidth;

    public boolean drawConnectors=false;
    public NamedColor connectorStyle=null;

    public boolean debug=false;

    public int originX=-1;
    public int originY=-1;

    public int pad;

    public final ObjectList symbols=new ObjectList();

    public final CustomSymbol scratch=new CustomSymbol();

    public CoordinateTransformer transformer;
    public int[] screenMin=new int[2];
    public int[] screenMax=new int[2];


    public boolean overlaps(MapShape feature, int[] min, int[] max) {
        feature.toDisplay(screenMin, screenMax, transformer);
        return rectsOverlap(screenMin, screenMax, min, max);
    }

    /**
     * Inclusive on every side, so rectangles that only touch count as overlapping.
     */
    public static boolean rectsOverlap(int[] r1min, int[] r1max, int[] r2min, int[] r2max) {
        return r1min[0]<=r2max[0] && r1min[1]<=r2max[1] && 
               r1max[0]>=r2min[0] && r1max[1]>=r2min[1];
    }

    public void placeSymbol(CustomSymbol placemark, int cellX, int cellY, 
                            int numColumns, int numRows, int refX, int refY) {
        int width=cellWidth;
        int height=cellHeight;

        // dx and dy are the reference point's offsets inside its cell, and dl and dr its distances
        // to the cell's right and bottom edges. The nearest edge picks the starting orientation,
        // and the nearer perpendicular edge sets increasing.
        int dx=refX-originX-cellX*width;
        int dy=refY-originY-cellY*height;

        int dr=height-dy;
        int dl=width-dx;

        int orientation=0;
        boolean increasing=false;
        int min=Math.min(dx,dl);
        int min2=Math.min(dy,dr);

        // With 25x25 cells, a point 3 pixels from the left and 10 from the top gives dx=3, dl=22,
        // dy=10, dr=15. Then min=3 < min2=10, so orientation is 3, and increasing is true because
        // min2 equals dy.
        if(min<min2) {
            orientation=min==dl ? 1 : 3;
            if(orientation==1)
                increasing=min2==dr;
            else
                increasing=min2==dy;         
        }
        else {
            orientation=min2==dy ? 0 : 2;
            if(orientation==0)
                increasing=min==dl;
            else
                increasing=min==dx;
        }

        DrawOptions options = new DrawOptions(orientation,increasing);

        int xPos=cellX;
        int yPos=cellY;
        
        // walk outward in a spiral until a free cell inside the grid is found, or the spiral has
        // covered the whole grid
        do {
            // Pushed on every pass of the loop, so a symbol appears in symbols once for each step
            // the search takes.
            symbols.push(placemark);

            // now compute the next vector
            Point vec=new Point(0,0);

            // Steps along the current side until options.height reaches 0, then turns one way or
            // the other as options.antialias says, wrapping depth into 0..3. Every second turn
            // lengthens the side by one, which traces a square spiral.
            --options.height;
            if (options.height == 0) {
                options.depth  += options.antialias ? 1 : -1;
                if (options.depth == 4)
                    options.depth = 0;
                if (options.depth == -1)
                    options.depth = 3;
                if (options.enabled) {
                    options.enabled = false;
                    options.width++;
                }
                else
                    options.enabled = true;
                options.height = options.width;
                // Once the side exceeds twice the larger grid dimension, the spiral has passed the
                // whole grid, and the method returns without storing the symbol in cells.
                if (options.width > 2 * Math.max(numColumns, numRows))
                    return;
            }

            // Depths 0 to 3 step up, right, down and left in cell coordinates.
            switch (options.depth) {
                case 0:
                    vec.y = -1;
                    break;
                case 1:
                    vec.x = 1;
                    break;
                case 2:
                    vec.y = 1;
                    break;
                case 3:
                    vec.x = -1;
                    break;
            }

            xPos += vec.x;
            yPos += vec.y;
        } while (xPos<0 || yPos<0 || xPos>=numColumns || yPos>=numRows || cells[xPos][yPos] != null);

        // Reached only when (xPos, yPos) is inside the grid and the cell is empty.
        cells[xPos][yPos]=placemark;
    }

    /**
     * x and y are the label's pixel offset. The connector runs from the symbol's projected point
     * to the centre of its box shifted by that offset, which is where drawAt paints it.
     */
    public void drawSymbol(Graphics g, CustomSymbol symbol, int x, int y) {
        if(drawConnectors) {
            // connectorStyle must be non-null whenever drawConnectors is set.
            g.setColor(connectorStyle.color);

            int[] screenpt=new int[2];
            double[] datapt={ symbol.getX(), symbol.getY() };
            transformer.geo2display(datapt, screenpt);
            symbol.toDisplay(screenMin, screenMax, transformer);
            g.drawLine(screenpt[0], screenpt[1], x+(screenMin[0]+screenMax[0])/2, y+(screenMin[1]+screenMax[1])/2);
        }

        symbol.drawAt(g, transformer, x, y);
    }
}
