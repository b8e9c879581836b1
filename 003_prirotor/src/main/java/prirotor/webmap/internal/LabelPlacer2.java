/*
 * Places labels on a grid of cells so that each label gets its own free cell near its anchor, and
 * draws them with optional leader lines. placeLabel walks outward from the anchor's cell in a
 * square spiral until it reaches an empty cell inside the given bounds. placeLabelBounds and
 * drawLabel share the labelMin/labelMax buffers and the transformer.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;
import java.awt.Point;

import prirotor.misc.CoordinateTransformer;

public final class LabelPlacer2 {

    public final ObjectList cursor = new ObjectList();
    public final CustomSymbol anchor = new CustomSymbol();
    /**
     * Occupancy grid indexed [column][row]; a non-null entry blocks that cell for later labels.
     */
    public CustomSymbol[][] cells;
    public int rows;
    public int cols;

    /**
     * X offset.
     */
    public int offsetX = -1;
    /**
     * Y offset.
     */
    public int offsetY = -1;
    /**
     * Cell width. (25 by default)
     */
    public int cellWidth = 25;
    /**
     * Cell height. (25 by default)
     */
    public int cellHeight = 25;
    /**
     * If should render leaders from label anchor to the symbol.
     */
    public boolean drawLeaders = false;
    /**
     * Color of the leader lines.
     */
    public NamedColor leaderStyle = null;
    public boolean placementFlag = false;
    /**
     * Zoom Level.
     */
    public int zoomLevel;
    /**
     * Coordinate transformer.
     */
    public CoordinateTransformer transformer;
    public int[] labelMin = new int[2];
    public int[] labelMax = new int[2];

    /**
     * The spiral starts toward the cell edge nearest to (x, y): with 25-pixel cells and zero
     * offsets, x=20, y=10 in cell (0,0) is 5 from the right edge and 10 from the top, so the walk
     * first steps right and then turns up.
     */
    public void placeLabel(final CustomSymbol symbol, final int column, final int row, final int localColumns, final int localRows, final int x, final int y) {
        int colCount = column;
        int rowCount = row;

        // lokalna koordinata
        int xOffset = x - this.offsetX - colCount * this.cellWidth;
        int yOffset = y - this.offsetY - rowCount * this.cellHeight;

        // hsize1 and vsize1 are the distances to the bottom and right cell edges; hsize and vsize
        // below are the distances to the nearest vertical and nearest horizontal edge.
        int hsize1 = this.cellHeight - yOffset;
        int vsize1 = this.cellWidth - xOffset;

        int hsize = Math.min(xOffset, vsize1);
        int vsize = Math.min(yOffset, hsize1);

        int mrole;
        boolean smooth;
        // mrole is the starting direction (0 up, 1 right, 2 down, 3 left, as in the switch below),
        // and smooth sets the turn direction so the first turn heads toward the nearer of the
        // other two edges.
        if (hsize < vsize) {
            mrole = (hsize == vsize1) ? 1 : 3;
            smooth = (mrole == 1) ? (vsize == hsize1) : (vsize == yOffset);
        } else {
            mrole = (vsize == yOffset) ? 0 : 2;
            smooth = (mrole == 0) ? (hsize == vsize1) : (hsize == xOffset);
        }

        RenderOptions ro = new RenderOptions(mrole, smooth);
        // The starting cell itself is never tested, because each pass steps before the check;
        // every step also appends the symbol to cursor.
        do {
            this.cursor.add(symbol);
            RenderOptions cell = ro;
            Point coordinate = new Point();
            // quality counts the steps left on the current leg; at zero the direction turns a
            // quarter, wrapping within 0..3, and mode, the leg length, grows by one on every
            // second turn.
            --cell.quality;
            if (cell.quality == 0) {
                cell.depth += cell.smooth ? 1 : -1;
                if (cell.depth == 4) {
                    cell.depth = 0;
                }
                if (cell.depth == -1) {
                    cell.depth = 3;
                }
                if (cell.enabled) {
                    cell.enabled = false;
                    ++cell.mode;
                } else {
                    cell.enabled = true;
                }
                cell.quality = cell.mode;
            }
            switch (cell.depth) {
                case 0:
                    coordinate.y = -1;
                    break;
                case 1:
                    coordinate.x = 1;
                    break;
                case 2:
                    coordinate.y = 1;
                    break;
                case 3:
                    coordinate.x = -1;
                    break;
            }
            Point offset = coordinate;
            colCount += offset.x;
            rowCount += offset.y;
        } while (colCount < 0 || rowCount < 0 || colCount >= localColumns || rowCount >= localRows || this.cells[colCount][rowCount] != null);
        this.cells[colCount][rowCount] = symbol;
    }

    public boolean placeLabelBounds(final MapFeature feature, final int[] upperLeft, final int[] lowerRight) {
        feature.getBounds(this.labelMin, this.labelMax, this.transformer);
        return contains(this.labelMin, this.labelMax, upperLeft, lowerRight);
    }

    /**
     * True when box a1..a2 and box b1..b2 overlap or touch, each given as min and max corners; one
     * box need not lie inside the other.
     */
    public static boolean contains(
            final int[] a1, final int[] a2, final int[] b1, final int[] b2) {
        return a1[0] <= b2[0] && a1[1] <= b2[1] && a2[0] >= b1[0] && a2[1] >= b1[1];
    }

    public void drawLabel(final Graphics g, final CustomSymbol pointShape, final int x, final int y) {
        if (this.drawLeaders) {
            NamedColor leader = this.leaderStyle;
            g.setColor(leader.color);
            int[] leaderPoint = new int[2];
            double[] tmpPoint = new double[]{pointShape.getX(), pointShape.getY()};
            this.transformer.geo2display(tmpPoint, leaderPoint);
            pointShape.getBounds(labelMin, labelMax, this.transformer);
            // The leader runs from the symbol's geographic position, converted to display
            // coordinates, to the centre of its bounds shifted by (x, y); leaderStyle must be set
            // whenever drawLeaders is true.
            int cX = (labelMin[0] + labelMax[0]) / 2;
            int cY = (labelMin[1] + labelMax[1]) / 2;
            g.drawLine(leaderPoint[0], leaderPoint[1], x + cX, y + cY);
        }
        pointShape.drawAt(g, this.transformer, x, y);
    }
}
