package prirotor.webmap.internal;

import java.awt.Cursor;
import java.util.HashMap;
import java.util.Map;

public final class MapView3
{
////////////////////////////////////////////////
// Object
////////////////////////////////////////////////

    /**
     * Constructs a map.
     *
     * @param canvas    canvas for which to define a map
     * @param layers     the map's layers
     * @param callback  used to call back to Javascript
     * @param renderer  the pan tool
     * @param tileSource   the zoom tool
     */
    public MapView3(MapView canvas, MapView2 layers,
        JavaScriptBridge callback, PanTool renderer, ZoomTool tileSource)
    {
        this.canvas = canvas;
        this.layers = layers;
        this.callback = callback;
        // The coordinate transformer is taken from the canvas once and kept for the life of the
        // view.
        this.transformer = canvas.getView();
        this.renderer = renderer;
        this.tileSource = tileSource;

        // Set the initial animation duration.

        final MapAnimator ready = canvas.engine.step();
        // The duration is in milliseconds, so 2000 is two seconds, and is set on the step returned
        // here.
        ready.duration = 2000;
        // The base cursor starts as the move cursor; restoreCursor returns to it.
        currentCursor = moveCursor;
    } // MapView3()

////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////

    /**
     * Returns the map layer with the given integer identifier.
     *
     * @param id  layer identifier
     */
    public final MapLayer getLayer(int id)
    {
        // Returns null for an index that has no layer.
        return (MapLayer) shapesByIndex.get(new Integer(id));
    } // getLayer()

    /**
     * Returns the closest feature in the given pixel region.
     *
     * @param x  pick region origin
     * @param y  pick region origin
     *
     * @return  closest feature
     */
    public final FeatureKey findShapeAt(int x, int y)
    {
        // Pick within a small square region around the point.

        final int radius = 5;

        // Layers are searched from layerCount down to 0, so the layer with the highest index wins.
        // This assumes indices run from 0 to layerCount.
        for (int i = layerCount; i >= 0; i--)
        {
            final MapLayer layer = getLayer(i);
            if (layer == null)
            {
                continue;
            }

            MapItem foundShape;
            if (layer.style.pickable)
            {
                final ShapeCollector found = new ShapeCollector(1);
                // Picks in an 11 by 11 pixel box centred on the point, with radius 5, and asks for
                // at most one item.
                layer.style.pick(x - radius, y - radius, x + radius, y
                    + radius, 1, found);
                foundShape = (MapItem) found.items[0];
            }
            else
            {
                foundShape = null;
            }
            if (foundShape != null)
            {
                return new FeatureKey(layer, foundShape, i);
            }
        }

        return null;
    } // findShapeAt()

    /**
     * Restores the cursor to its current base type.
     */
    public final void restoreCursor()
    {
        canvas.setCursor(currentCursor);
    } // restoreCursor()

    /**
     * Detaches the map tool bound to the given key from the map.
     *
     * @param keyCode  character code
     */
    public final void dispatchKey(char keyCode)
    {
        // The key is the character itself; an unbound key does nothing.
        final MapTool oldTool =
            (MapTool) keyHandlers.get(new Character(keyCode));
        if (oldTool != null)
        {
            // Setting the tool's map to null detaches it from the map; the canvas is repainted to
            // remove what the tool drew.
            oldTool.setMap(null);
            canvas.repaint();
        }
    } // dispatchKey()

////////////////////////////////////////////////
// Constants and variables
////////////////////////////////////////////////

    /**
     * The map canvas.
     */
    public final MapView canvas;

    /**
     * The map's layers.
     */
    public final MapView2 layers;

    /**
     * An object to convert from geographic to display coordinates and vice
     * versa.
     */
    public final GeoMap transformer;

    /**
     * The pan tool.
     */
    public final PanTool renderer;

    /**
     * The zoom tool.
     */
    public final ZoomTool tileSource;

    public final JavaScriptBridge callback;

    /**
     * Map layers keyed by layer index.
     */
    public final Map shapesByIndex = new HashMap();

    /**
     * A total layer count.
     */
    int layerCount = 0;

    /**
     * The move cursor; the initial base cursor.
     */
    public final Cursor moveCursor = new Cursor(Cursor.MOVE_CURSOR);

    /**
     * The default cursor.
     */
    public final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

    /**
     * The base cursor set by restoreCursor().
     */
    public Cursor currentCursor;

    /**
     * Map tools keyed by character.
     */
    public Map keyHandlers = new HashMap();

    /**
     * The map feature currently under the cursor.
     */
    public volatile MapItem hoveredShape = null;
} // class MapView3
