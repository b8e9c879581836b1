/*
 * Holds the shared state for one interactive map: the host view, script bridge, layers keyed by
 * index, cursors, key-to-tool bindings and the selected shape. pickShape searches the layers from
 * the highest index down, so the first visible layer with a shape near the point wins.
 */
package prirotor.webmap.internal;

import java.awt.Cursor;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the map view, its layers, cursors and key bindings.
 */
public final class MapCanvas
{
    public final MapView host;
    public final WebMapContext context;
    public final AppletScriptBridge bridge;
    public final GeoMap transformer;
    public final PanTool panTool;
    public final MapMouseController mouseController;
    /**
     * Keys are Integer layer indexes; getLayer returns null for an index with no layer, and
     * layerCount is the index pickShape starts from.
     */
    public final Map layersByIndex;   // Integer -> WebMapLayer
    int layerCount = 0;

    public final Cursor moveCursor;
    public final Cursor defaultCursor;
    public Cursor currentCursor;

    public Map keyBindings;

    public volatile MapFeature selectedShape = null;

    public MapCanvas(MapView host, WebMapContext context, AppletScriptBridge bridge, PanTool panTool, MapMouseController mouseController)
    {
        this.layersByIndex = new HashMap();
        this.moveCursor = new Cursor(Cursor.MOVE_CURSOR);
        this.defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        this.keyBindings = new HashMap();

        this.host = host;
        this.context = context;
        this.bridge = bridge;
        this.transformer = host.getModel();
        this.panTool = panTool;
        this.mouseController = mouseController;

        host.core.getAnimator().durationMs = 2000;

        // The move cursor is the one resetCursor returns the map to.
        currentCursor = moveCursor;
    }

    public final WebMapLayer getLayer(int layerIndex)
    {
        return (WebMapLayer) layersByIndex.get(new Integer(layerIndex));
    }

    public final LayerItemKey pickShape(int x, int y)
    {
        // Counts down from layerCount to 0 inclusive, skipping missing and hidden layers, and
        // returns the first hit along with its layer index.
        for (int layerIdx = layerCount; layerIdx >= 0; layerIdx--)
        {
            final WebMapLayer currentLayer = getLayer(layerIdx);

            if (currentLayer == null)
            {
                continue;
            }

            // The pick box reaches 5 pixels on each side of the point, and at most one shape is
            // requested from each layer.
            final int pickWidth = 5;
            final int pickHeight = 5;

            final MapFeature pickedItem;

            if (currentLayer.settings.visible)
            {
                final ObjectList mapShapes = new ObjectList(1);
                currentLayer.settings.pick(x - pickWidth, y - pickHeight, x + pickWidth, y + pickHeight, 1, mapShapes);
                pickedItem = (MapFeature) mapShapes.elements[0];
            }
            else
            {
                pickedItem = null;
            }

            if (pickedItem != null)
            {
                return new LayerItemKey(currentLayer, pickedItem, layerIdx);
            }
        }

        return null;
    }

    public final void resetCursor()
    {
        host.setCursor(currentCursor);
    }

    public final void handleKey(char key)
    {
        // look up the tool bound to this key
        final Character keyCharacter = new Character(key);
        final MapTool selectedTool = (MapTool) keyBindings.get(keyCharacter);

        if (selectedTool != null)
        {
            // A bound tool gets setMap(null) and the map is repainted; keys with no binding do
            // nothing.
            selectedTool.setMap(null);
            host.repaint();
        }
    }
}
