/*
 * Draws a layer of custom geo objects. At scales inside the arranging range, it snaps each symbol
 * onto a screen grid so that nearby icons do not overlap, and it picks against that same grid. The
 * draw method fills the shared SymbolPlacer in two passes: first each visible symbol is assigned
 * to the cell holding its centre, then each cell is walked to decide whether its symbol stays at
 * its own position or is shifted to the cell centre. The pick method reads the grid, offsets and
 * placed set left by the last arranged draw, so its hits follow what was last drawn. Without a
 * transformer, or outside the arranging range, both methods fall back to CustomLayer, while the
 * scale thresholds still switch labels and the mini cell size.
 */
package prirotor.map;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.map.geoobjects.CustomGeoObject;
import prirotor.map.geoobjects.CustomSymbol;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.ObjectArray;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.NamedColor;
import prirotor.server.impl.StyleParser;
import prirotor.server.impl.SymbolPlacer;

public final class ArrangingCustomLayer extends CustomLayer {

    /**
     * Object most recently raised with TOP while arranging was on; draw holds it back and paints
     * it after every other grid symbol so it ends up on top.
     */
    private CustomGeoObject topObject = null;

 
    /**
     * Holds the grid state written by draw and read by pick: cell size, grid dimensions, offsets,
     * symbolGrid and placedSymbols; its showLeaderLines, leaderStyle and debugEnabled fields carry
     * this layer's drawLeadLines, leadLinesColor and moveFromCenter settings.
     */
    private final SymbolPlacer placer = new SymbolPlacer();

   
    /**
     * Cell size used when mini symbols are off; fixed at construction and the size that
     * getProperty reports.
     */
    private final int baseGridWidth;
    private final int baseGridHeight;

  
    /**
     * Cell size used when mini symbols are drawn; it starts equal to the base size and only
     * setMiniGridSize changes it.
     */
    private int miniGridWidth;
    private int miniGridHeight;

    /**
     * Arranging happens only when this is true and the scale lies within arrangeMinScale and
     * arrangeMaxScale, both inclusive.
     */
    private boolean arrangeGeoObjects = true;
    private int arrangeMinScale = 0;
    private int arrangeMaxScale = Integer.MAX_VALUE;

    /**
     * Mini symbols are drawn from this scale up.
     */
    private int miniSymbolMinScale = Integer.MAX_VALUE;

    /**
     * Inclusive scale range in which symbol labels are switched on; the defaults cover every
     * non-negative scale.
     */
    private int labelMinScale = 0;
    private int labelMaxScale = Integer.MAX_VALUE;

    /**
     * Uses the same cell size for the base and mini grids, with lead lines off and the default
     * leader colour.
     */
    public ArrangingCustomLayer(int gridWidth, int gridHeight) {
        miniGridWidth = baseGridWidth = gridWidth;
        miniGridHeight = baseGridHeight = gridHeight;
        placer.showLeaderLines = false;
        placer.leaderStyle = StyleParser.defaultColor;
    }

    /**
     * The superclass reads the layer settings and child objects; the grid defaults to 25 by 25
     * when gridWidth or gridHeight is absent.
     */
    public ArrangingCustomLayer(ConfigNode node, MapResources mapResources) throws Exception {
        super(node, mapResources);{
            miniGridWidth = baseGridWidth = node.getValue("gridWidth", 25);
            miniGridHeight = baseGridHeight = node.getValue("gridHeight", 25);
        }
        readConfig(node, mapResources);
    }

    /**
     * Scale keys absent from the node keep the current field values, so setProperties can apply a
     * partial update; moveFromCenter defaults to the drawLeadLines value, which is why
     * drawLeadLines is read first.
     */
    private void readConfig(ConfigNode node, MapResources mapResources) throws ConfigException2 {
        boolean showLeaderLines = node.getValue("drawLeadLines", false);
        placer.showLeaderLines = showLeaderLines;

        placer.debugEnabled = node.getValue("moveFromCenter", showLeaderLines);

        placer.leaderStyle = StyleParser.getResourceColor(node, "leadLinesColor", mapResources, StyleParser.defaultColor);

        arrangeMinScale = node.getValue("arrangeMinScale", arrangeMinScale);
        arrangeMaxScale = node.getValue("arrangeMaxScale", arrangeMaxScale);
        labelMinScale = node.getValue("labelMinScale", labelMinScale);
        labelMaxScale = node.getValue("labelMaxScale", labelMaxScale);
        miniSymbolMinScale = node.getValue("miniSymbolMinScale", miniSymbolMinScale);
    }

    /**
     * Grid sizes returned are the base sizes even after a mini grid size was set; unknown names go
     * to CustomLayer.
     */
    @Override
    public final String getProperty(String name) {
        if (("gridWidth").equals(name)) {
            return "" + baseGridWidth;
        } else if (("gridHeight").equals(name)) {
            return "" + baseGridHeight;
        } else if (("drawLeadLines").equals(name)) {
            return "" + placer.showLeaderLines;
        } else if (("leadLinesColor").equals(name)) {
            return placer.leaderStyle.toString();
        } else if (("arrangeMinScale").equals(name)) {
            return "" + arrangeMinScale;
        } else if (("arrangeMaxScale").equals(name)) {
            return "" + arrangeMaxScale;
        } else if (("labelMinScale").equals(name)) {
            return "" + labelMinScale;
        } else if (("labelMaxScale").equals(name)) {
            return "" + labelMaxScale;
        } else if (("miniSymbolMinScale").equals(name)) {
            return "" + miniSymbolMinScale;
        } else if (("moveFromCenter").equals(name)) {
            return "" + placer.debugEnabled;
        } else {
            return super.getProperty(name);
        }
    }

    /**
     * Reads this class's keys before passing the node to the superclass, and passes null as
     * mapResources for the colour lookup.
     */
    @Override
    public final void setProperties(ConfigNode node) throws ConfigException2 {
        readConfig(node, null);
        super.setProperties(node);
    }

    /**
     * The label and mini flags are pushed to every symbol, and the cell size is chosen, before the
     * arrange and active checks, so they apply even when drawing falls back to CustomLayer or
     * nothing is drawn.
     */
    @Override
    public final void draw(java.awt.Graphics g) {

        CustomGeoObject[] objects = getCustomGeoObjects();

        int length = objects.length;

        CoordinateTransformer transformer = getTransformer();

        final int scale = transformer.getScale();

        // Labels are drawn within the label scale range, mini symbols from their minimum scale up.
        final boolean drawLabels = scale >= labelMinScale && scale <= labelMaxScale;
        // With miniSymbolMinScale left at Integer.MAX_VALUE this is false at every smaller scale.
        final boolean drawMini = (scale >= miniSymbolMinScale);

        // Set label and mini symbol visibility of each symbol for the current scale.
        for (int i = 0; i < length; i++) {
            if (objects[i] instanceof CustomSymbol) {
                CustomSymbol cs = (CustomSymbol) objects[i];
                cs.setDrawLabel(drawLabels);
                cs.setDrawMiniSymbol(drawMini);
            }
        }

        // The mini grid size applies only while mini symbols are drawn; for example, with a 25 by
        // 25 base grid and mini off, cells are 25 pixels.
        placer.cellWidth = drawMini ? miniGridWidth : baseGridWidth;
        placer.cellHeight = drawMini ? miniGridHeight : baseGridHeight;

        if (!arrangeEnabled()) {
            super.draw(g);
            return;
        }

        if (!isActive()) {
            return;
        }

        // The 100 extra pixels leave about 50 on each side, matching gridOrigin -50 below; an 800
        // by 600 view with 25-pixel cells gives gridWidth 900/25+2 = 38 and gridHeight 700/25+2 =
        // 30.
        int w = transformer.getWidth() + 100;
        int h = transformer.getHeight() + 100;
        // Initialize the placer. Allocate more cells than would cover the screen
        // so that symbols will not suddenly disappear from edges of the screen.
        placer.gridWidth = w / placer.cellWidth + 2;
        placer.gridHeight = h / placer.cellHeight + 2;
        // The extra column and row let the second pass index corner cells equal to gridWidth or
        // gridHeight without leaving the array.
        placer.symbolGrid = new CustomSymbol[placer.gridWidth + 1][placer.gridHeight + 1];
        // Cleared on each draw so that the second pass and later picks see only this frame's
        // centred symbols.
        placer.placedSymbols.clear();
        // -1 marks the offsets as unset, so the first counted symbol fixes the grid alignment.
        placer.offsetY = -1;
        placer.offsetX = -1;
        placer.gridOrigin = -50;
        placer.transformer = transformer;

        // The geographic bounds of the area we cover with our placer.
        double[] geoBounds = getGeoBounds();

        double[] objectGeoBounds = new double[2];
        double[] objectGeoBounds2 = new double[2];


        int[] objDisplayBounds = new int[2];
        int[] objDisplayBounds2 = new int[2];

        int placements = 0;

        // Caps counted symbols at one per cell; once the cap is reached the loop ends, and later
        // objects of any type are neither placed nor drawn this frame.
        int maxSymbols = placer.gridWidth * placer.gridHeight;

        // Place icons in a grid system.
        for (int i = 0; i < length && placements < maxSymbols; i++) {

            CustomGeoObject ao = objects[i];

            // Fills the lower and upper geographic corners; the strict comparisons below skip
            // objects that only touch the edge of the view widened by 20 percent per side.
            ao.bounds(objectGeoBounds, objectGeoBounds2);

            // Process only objects which cover or intersect our evaluation geometry.
            if (objectGeoBounds2[0] > geoBounds[0]
                    && objectGeoBounds[0] < geoBounds[2]
                    && objectGeoBounds2[1] > geoBounds[1]
                    && objectGeoBounds[1] < geoBounds[3]) {

                // Lines and polygons are drawn at once, in array order, and take no grid cell.
                if (!(ao instanceof CustomSymbol)) {
                    ao.draw(g, transformer);
                    continue;
                }

                CustomSymbol symbol = (CustomSymbol) ao;

                // Every symbol inside the bounds counts toward maxSymbols, including one whose
                // cell falls outside the grid.
                placements++;

                // Try to place the symbol to a free position in a grid.
                ao.displayBounds(objDisplayBounds, objDisplayBounds2, transformer);
                int centerX = (objDisplayBounds[0] + objDisplayBounds2[0]) / 2;
                int centerY = (objDisplayBounds[1] + objDisplayBounds2[1]) / 2;
                // The grid is aligned to the center of the first placed symbol.
                if (placer.offsetX == -1) {
                    // Example with cellWidth 25 and centerX 130: (130+50)%25 = 5, and 5-12-50 =
                    // -57; then cellX = (130+57)/25 = 7, and cell 7 spans 118 to 143 with the
                    // symbol centre near its middle.
                    placer.offsetX = (centerX - placer.gridOrigin) % placer.cellWidth - placer.cellWidth / 2 + placer.gridOrigin;
                    placer.offsetY = (centerY - placer.gridOrigin) % placer.cellHeight - placer.cellHeight / 2 + placer.gridOrigin;
                }
                // Integer division truncates toward zero, so a centre up to one cell left of or
                // above the offset still maps to cell 0.
                int cellX = (centerX - placer.offsetX) / placer.cellWidth;
                int cellY = (centerY - placer.offsetY) / placer.cellHeight;
                // A symbol whose cell lies outside symbolGrid gets no cell and is not drawn this
                // frame.
                if (cellX >= 0 && cellY >= 0 && cellX <= placer.symbolGrid.length - 1
                        && cellY <= placer.symbolGrid[0].length - 1) {
                    // The first symbol to reach a free cell claims it, and later arrivals are
                    // handed to placeSymbol.
                    if (placer.symbolGrid[cellX][cellY] == null) {
                        placer.symbolGrid[cellX][cellY] = symbol;
                    } else {
                        // With moveFromCenter on, the current occupant is handed to placeSymbol
                        // with its own centre, and the cell is marked with sampleSymbol so that
                        // later arrivals skip this step and only they go to placeSymbol.
                        if (placer.debugEnabled && placer.symbolGrid[cellX][cellY] != placer.sampleSymbol) {
                            // Move the symbol already in the cell away as well and mark the cell as shared.
                            placer.symbolGrid[cellX][cellY].displayBounds(placer.objectBounds, placer.symbolBounds, placer.transformer);
                            int otherX = (placer.objectBounds[0] + placer.symbolBounds[0]) / 2;
                            int otherY = (placer.objectBounds[1] + placer.symbolBounds[1]) / 2;
                            placer.placeSymbol(placer.symbolGrid[cellX][cellY], cellX, cellY, placer.gridWidth, placer.gridHeight, otherX, otherY);
                            placer.symbolGrid[cellX][cellY] = placer.sampleSymbol;
                        }
                        placer.placeSymbol(symbol, cellX, cellY, placer.gridWidth, placer.gridHeight, centerX, centerY);
                    }
                }
            }
        }

        // Now draw the symbolGrid so that they don't overlap. Symbols that fit are drawn at
        // their geographic coordinate, others at the center of their allocated square.
        CustomGeoObject topOnStack = this.topObject;
        // The top object is held back during the grid walk and drawn once afterwards, over every
        // other symbol.
        boolean topNeedsToBeDrawn = false;
        int topDX = 0;
        int topDY = 0;
        // Only the first gridWidth by gridHeight cells are walked here; the extra row and column
        // are not visited.
        for (int i = 0; i < placer.gridWidth; i++) {
            for (int j = 0; j < placer.gridHeight; j++) {

                CustomSymbol s = placer.symbolGrid[i][j];

                // sampleSymbol only marks a shared cell and is never drawn itself.
                if (s == placer.sampleSymbol) {
                    s = null;
                }

                if (s != null) {
                    s.displayBounds(placer.objectBounds, placer.symbolBounds, placer.transformer);

                    // true = drawn to the center of its square, false = at its geographic coord.
                    boolean drawToCenter = true;


                    // Symbols already in placedSymbols skip the overlap test and keep drawToCenter
                    // true.
                    if (!placer.placedSymbols.contains(s)) {
                        // Check whether the squares covered by the symbol are taken by other symbols.
                        int firstCoveredSquareI = (placer.objectBounds[0] - placer.offsetX) / placer.cellWidth;
                        int firstCoveredSquareJ = (placer.objectBounds[1] - placer.offsetY) / placer.cellHeight;
                        int lastCoveredSquareI = (placer.symbolBounds[0] - placer.offsetX) / placer.cellWidth;
                        int lastCoveredSquareJ = (placer.symbolBounds[1] - placer.offsetY) / placer.cellHeight;
                        // Symbols extending out of our grid are drawn at their geographic coordinate.
                        if (firstCoveredSquareI < 0 || firstCoveredSquareJ < 0
                                || lastCoveredSquareI > placer.gridWidth
                                || lastCoveredSquareJ > placer.gridHeight) {
                            // A rectangle reaching beyond the grid keeps its own position.
                            drawToCenter = false;
                        } else if ((placer.symbolGrid[firstCoveredSquareI][firstCoveredSquareJ] != null
                                && placer.symbolGrid[firstCoveredSquareI][firstCoveredSquareJ] != s)
                                || (placer.symbolGrid[firstCoveredSquareI][lastCoveredSquareJ] != null
                                && placer.symbolGrid[firstCoveredSquareI][lastCoveredSquareJ] != s)
                                || (placer.symbolGrid[lastCoveredSquareI][firstCoveredSquareJ] != null
                                && placer.symbolGrid[lastCoveredSquareI][firstCoveredSquareJ] != s)
                                || (placer.symbolGrid[lastCoveredSquareI][lastCoveredSquareJ] != null
                                && placer.symbolGrid[lastCoveredSquareI][lastCoveredSquareJ] != s)) {

                            // Only the four corner cells are checked; if any of them holds another
                            // symbol, this symbol is recorded as placed and moved to its cell
                            // centre, otherwise it stays at its geographic position.
                            placer.placedSymbols.add(s);
                        } else {
                            drawToCenter = false;
                        }
                    }

                    // Symbols left at their own position are drawn with no shift; the top object
                    // only sets the flag here so that it is drawn later.
                    if (!drawToCenter) {
                        if (s == topOnStack) {
                            topNeedsToBeDrawn = true;
                        } else {
                            s.draw(g, placer.transformer);
                        }
                        continue;
                    }
                    // Move the symbols center point to the center of square allocated for it.
                    // That way, icons of points which are next to each others won't overlap.
                    int newSymX = i * placer.cellWidth + placer.offsetX + (placer.cellWidth - placer.symbolBounds[0] + placer.objectBounds[0]) / 2;
                    int newSymY = j * placer.cellHeight + placer.offsetY + (placer.cellHeight - placer.symbolBounds[1] + placer.objectBounds[1]) / 2;
                    int[] result = new int[]{newSymX, newSymY};
                    int dx = result[0] - placer.objectBounds[0];
                    int dy = result[1] - placer.objectBounds[1];

                    // The top object's shift is saved so it can be drawn later with the same
                    // offset.
                    if (s == topOnStack) {
                        topNeedsToBeDrawn = true;
                        topDX = dx;
                        topDY = dy;
                    } else {
                        placer.drawSymbol(g, s, dx, dy);
                    }
                }
            }
        }

        // Membership in placedSymbols reproduces the choice made in the loop, because only centred
        // symbols are ever added to it.
        if (topNeedsToBeDrawn) {
            if (placer.placedSymbols.contains(topOnStack)) {
                placer.drawSymbol(g, (CustomSymbol) topOnStack, topDX, topDY);
            } else {
                topOnStack.draw(g, placer.transformer);
            }
        }

    }

    /**
     * Change draw order.
     *
     * @param ao        the object to change
     * @param direction one of TOP, BOTTOM, RAISE or LOWER
     */
    @Override
    public final void changeDrawOrder(CustomGeoObject ao,
                                      int direction) {

        // While arranging, TOP only records the object for draw to paint last and leaves the array
        // order untouched; other directions, and TOP while not arranging, reorder the array in
        // CustomLayer.
        if (arrangeEnabled() && direction == CustomLayer.TOP) {
            topObject = ao;
        } else {
            super.changeDrawOrder(ao, direction);
        }
    }

    public final void setLeadLinesVisible(boolean b) {
        placer.showLeaderLines = b;
    }

    /**
     * A null colour becomes black, and setting any colour also switches lead lines on.
     */
    public final void setLeadLinesColor(Color c) {
        placer.showLeaderLines = true;
        if (c == null) {
            c = Color.black;
        }

        placer.leaderStyle = new NamedColor("constant", c);
    }

    /**
     * Sets whether a symbol already occupying a square is moved away too when
     * another symbol falls into the same square.
     */
    public final void setMoveFromCenter(boolean b) {
        placer.debugEnabled = b;
    }

    /**
     * Arranged symbols are matched through the grid of the last arranged draw, and the later loop
     * tests only the other object types.
     */
    @Override
    public final void pick(int x, int y, int x2, int y2, int maxPicks, ObjectArray array) {

        if (!arrangeEnabled()) {
            super.pick(x, y, x2, y2, maxPicks, array);
            return;
        }
        if (!isAlwaysPickable() && (!isActive() || !isPickable())) {
            return;
        }

        int[] hitPoint1 = {x, y};
        int[] hitPoint2 = {x2, y2};

        // Both passes count against this starting size, so together they add at most maxPicks
        // entries.
        final int initialSize = array.size();

        // Test the squares which are close to the click position which the placer has laid out.
        if (placer.symbolGrid != null) {
            // Same cell arithmetic as draw, using the offsets kept from the last frame; with
            // offsetX -57 and cellWidth 25, x 130 gives gridX1 7.
            int gridX1 = (hitPoint1[0] - placer.offsetX) / placer.cellWidth;
            int gridX2 = (hitPoint2[0] - placer.offsetX) / placer.cellWidth;
            int gridY1 = (hitPoint1[1] - placer.offsetY) / placer.cellHeight;
            int gridY2 = (hitPoint2[1] - placer.offsetY) / placer.cellHeight;

            int startMaxPicks = array.size();

            // ny walks the column range and nx the row range, each widened by one ring of cells
            // around the hit range.
            for (int ny = gridX1 - 1; ny <= gridX2 + 1 && (array.size() - startMaxPicks < maxPicks); ny++) {
                for (int nx = gridY1 - 1; nx <= gridY2 + 1 && (array.size() - startMaxPicks < maxPicks); nx++) {

                    // Negative indices are skipped, including ring cells left of or above cell 0.
                    if (ny < 0 || nx < 0) {
                        continue;
                    }
                    // Indices at or past the array length are skipped before the element access
                    // below.
                    if (ny >= placer.symbolGrid.length || nx >= placer.symbolGrid[ny].length) {
                        continue;
                    }

                    if (placer.symbolGrid[ny][nx] == null
                            || placer.symbolGrid[ny][nx] == placer.sampleSymbol) {
                        continue;
                    }

                    CustomGeoObject ao = placer.symbolGrid[ny][nx];
                    // Squares strictly inside the picked area are picked without further tests.
                    boolean picked = true;

                    // Cells strictly inside the hit range are picked without a test, cells on its
                    // border are tested, and ring cells go to the else branch.
                    if (ny != gridX1 - 1 && ny != gridX2 + 1
                            && nx != gridY1 - 1 && nx != gridY2 + 1) {
                        if (ny == gridX1 || ny == gridX2 || nx == gridY1 || nx == gridY2) {
                            // A symbol not in placedSymbols sits at its own position, which
                            // fitsWithin tests; a centred symbol needs its shifted bounds rebuilt
                            // below.
                            if (!placer.placedSymbols.contains(ao)) {
                                picked = placer.fitsWithin(ao, hitPoint1, hitPoint2);
                            } else {
                                // Test the bounds of the object moved to the center of its square.
                                ao.displayBounds(placer.objectBounds, placer.symbolBounds, placer.transformer);
                                // With cellWidth 25 and a symbol 15 wide, the offset is (25-15)/2
                                // = 5, so the rebuilt rectangle runs from 5 to 20 pixels into the
                                // cell; this overwrites the placer's bounds arrays, which draw
                                // also uses as scratch.
                                int offsetX = (placer.cellWidth - placer.symbolBounds[0] + placer.objectBounds[0]) / 2;
                                int offsetY = (placer.cellHeight - placer.symbolBounds[1] + placer.objectBounds[1]) / 2;
                                placer.objectBounds[0] = ny * placer.cellWidth + placer.offsetX + offsetX;
                                placer.objectBounds[1] = nx * placer.cellHeight + placer.offsetY + offsetY;
                                placer.symbolBounds[0] = ny * placer.cellWidth + placer.offsetX + placer.cellWidth - offsetX;
                                placer.symbolBounds[1] = nx * placer.cellHeight + placer.offsetY + placer.cellHeight - offsetY;
                                picked = SymbolPlacer.boundsContain(placer.objectBounds, placer.symbolBounds, hitPoint1, hitPoint2);
                            }
                        }
                    } else {
                        // A ring cell is picked only when its symbol stays at its own position and
                        // fitsWithin accepts it, so centred symbols in the ring are not picked.
                        CustomSymbol s = (CustomSymbol) ao;
                        boolean collision = placer.placedSymbols.contains(s);
                        boolean fits = !collision && placer.fitsWithin(s, hitPoint1, hitPoint2);
                        picked = fits;
                    }
                    if (picked) {
                        array.add(ao);
                    }
                }
            }
        }

        // Pick the other geo objects, which are not arranged.
        CustomGeoObject[] objects = getCustomGeoObjects();
        // Runs from the end of the array, so objects drawn later are found first.
        for (int i = objects.length - 1; i >= 0 && ((array.size() - initialSize) < maxPicks); i--) {

            // Symbols were handled through the grid above.
            if (objects[i] instanceof CustomSymbol) {
                continue;
            }

            if (objects[i].pick(hitPoint1, hitPoint2, getTransformer())) {
                array.add(objects[i]);
            }
        }
    }

    /**
     * Only delegates to CustomLayer.
     */
    @Override
    public final void prepare(boolean highQuality, boolean reissueOnError,
                                 MapComponent mapComp) throws Exception {
        super.prepare(highQuality, reissueOnError, mapComp);
    }

    public final void setArrangeGeoObjects(boolean arrGeoObjs) {
        this.arrangeGeoObjects = arrGeoObjs;
    }

    /**
     * A positive value sets the lower bound and turns arranging on; zero or a negative value
     * removes the lower bound without changing arrangeGeoObjects.
     */
    public final void setArrangeMinScale(int s) {
        if (s > 0) {
            arrangeGeoObjects = true;
            arrangeMinScale = s;
        } else {
            arrangeMinScale = 0;
        }
    }

    /**
     * A positive value sets the upper bound and turns arranging on; zero or a negative value
     * removes the upper bound.
     */
    public final void setArrangeMaxScale(int s) {
        if (s > 0) {
            arrangeGeoObjects = true;
            arrangeMaxScale = s;
        } else {
            arrangeMaxScale = Integer.MAX_VALUE;
        }
    }

    /**
     * Zero or a negative value means labels have no lower scale limit.
     */
    public final void setLabelMinScale(int s) {
        if (s > 0) {
            labelMinScale = s;
        } else {
            labelMinScale = 0;
        }
    }

    /**
     * Zero or a negative value means labels have no upper scale limit.
     */
    public final void setLabelMaxScale(int s) {
        if (s > 0) {
            labelMaxScale = s;
        } else {
            labelMaxScale = Integer.MAX_VALUE;
        }
    }
    
    /**
     * Zero or a negative value turns mini symbols off at every scale below Integer.MAX_VALUE.
     */
    public final void setMiniSymbolMinScale(int s) {
        if (s > 0) {
            miniSymbolMinScale = s;
        } else {
            miniSymbolMinScale = Integer.MAX_VALUE;
        }
    }

    /**
     * Sets the square size of the internal grid which is used to
     * arrange mini symbols.
     *
     * @param w square width
     * @param h square height
     */
    public final void setMiniGridSize(int w, int h) {
        // Both values become divisors in draw and pick whenever mini symbols are drawn, so they
        // need to be positive; getProperty keeps reporting the base size.
        miniGridWidth = w;
        miniGridHeight = h;
    }

    /**
     * Arranging needs a transformer, the arrangeGeoObjects flag and a current scale inside the
     * inclusive range.
     */
    private boolean arrangeEnabled() {
        CoordinateTransformer transformer = getTransformer();
        if (transformer == null) {
            return false;
        }
        final int scale = transformer.getScale();
        if (arrangeGeoObjects && scale >= arrangeMinScale && scale <= arrangeMaxScale) {
            return true;
        }

        return false;
    }
}
