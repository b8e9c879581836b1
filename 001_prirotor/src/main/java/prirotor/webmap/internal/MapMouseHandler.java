/*
 * Turns AWT mouse events on the map's host into script calls and hover feedback. For each event it
 * picks the shape under the pointer with MapCanvas.pickShape and sends the geographic position,
 * plus the layer index and shape id of any hit, through the bridge under names such as
 * _mouseClicked. Mouse moves also track the hovered shape, setting the cursor, highlighting
 * symbols and reordering them within their layer. Apart from moves, events with the meta modifier
 * are not sent; press and release then switch between the resize cursor and the map cursor.
 */
package prirotor.webmap.internal;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Manages the interactions of mouse and map. Handles shape hovering and sends mouse events to the JavaScript.
 */
final class MapMouseHandler implements MouseListener, MouseMotionListener
{

    private final Cursor resizeCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
    private final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

    private final MapCanvas map;

    /**
     * The shape under the pointer at the last move, or null; a new pick is compared against it to
     * detect a change.
     */
    private MapFeature hoveredShape = null;

    public MapMouseHandler(MapCanvas map)
    {
        this.map = map;
        // Registration happens here, so constructing the handler is enough to attach it to the
        // host.
        this.map.host.addMouseListener(this);
        this.map.host.addMouseMotionListener(this);

    }

    public final void mouseClicked(MouseEvent e)
    {
        if (e.isMetaDown())
        {
            return;
        }

        final int[] mousePos = {e.getX(), e.getY()};
        final LayerItemKey pickedObject = map.pickShape(mousePos[0], mousePos[1]);
        // AWT reports a double click as a count-1 click followed by a count-2 click, so scripts
        // get _mouseClicked before _mouseDoubleClicked; counts of 3 or more go out as plain
        // clicks.
        if (e.getClickCount() == 2)
        {
            sendEvent("_mouseDoubleClicked", pickedObject, mousePos);
        }
        else
        {
            sendEvent("_mouseClicked", pickedObject, mousePos);
        }
    }

    public final void mousePressed(MouseEvent e)
    {
        if (e.isMetaDown())
        {
            map.host.setCursor(resizeCursor);
        }
        else
        {
            final int[] mousePos = {e.getX(), e.getY()};
            final LayerItemKey pickedObject = map.pickShape(mousePos[0], mousePos[1]);
            sendEvent("_mousePressed", pickedObject, mousePos);
        }
    }

    public final void mouseReleased(MouseEvent e)
    {
        if (e.isMetaDown())
        {
            map.resetCursor();
        }
        else
        {
            final int[] mousePos = {e.getX(), e.getY()};
            final LayerItemKey pickedObject = map.pickShape(mousePos[0], mousePos[1]);
            sendEvent("_mouseReleased", pickedObject, mousePos);
        }
    }

    public final void mouseMoved(MouseEvent e)
    {
        final int[] mousePos = {e.getX(), e.getY()};
        LayerItemKey pickedObject;

        if ((pickedObject = map.pickShape(mousePos[0], mousePos[1])) != null)
        {
            // Only a change of shape triggers hover work; moving within the same shape falls
            // through to the _mouseMoved event.
            if (pickedObject.item != hoveredShape)
            {
                if (hoveredShape != null)
                {
                    hoveredShape.setHighlighted(false);
                    hoveredShape = null;
                }
                hoveredShape = pickedObject.item;
                map.host.setCursor(handCursor);

                // Only MapSymbol items are highlighted and moved to position 0, but other shapes
                // still become the hovered shape and get the hand cursor.
                if (pickedObject.item instanceof MapSymbol)
                {
                    pickedObject.item.setHighlighted(true);
                    // bring the symbol at idx0 pos
                    WebMapLayer.logger.debug("Bringing " + pickedObject.item + " to top.");
                    pickedObject.owner.settings.reorder(pickedObject.item, 0);

                    // bring the selected symbol at idx0 pos
                    if (pickedObject.owner.controller.selectedShape != null)
                    {
                        // Because the selected shape is reordered after the hovered one, it ends
                        // at position 0 and the hovered shape just after it.
                        pickedObject.owner.settings.reorder(pickedObject.owner.controller.selectedShape, 0);
                    }
                }

                map.host.repaint();
            }
        }
        else
        {
            if (hoveredShape != null)
            {
                // Leaving a shape restores the cursor, using the resize cursor while meta is down;
                // if no shape was hovered, the cursor is left unchanged.
                if (e.isMetaDown())
                {
                    map.host.setCursor(resizeCursor);
                }
                else
                {
                    map.resetCursor();
                }
                hoveredShape.setHighlighted(false);
                map.host.repaint();
                hoveredShape = null;
            }
        }
        // Sent on every move, hit or not, after the hover handling.
        sendEvent("_mouseMoved", pickedObject, mousePos);
    }

    public final void mouseEntered(MouseEvent e)
    {

    }

    public final void mouseExited(MouseEvent e)
    {
    }


    public final void mouseDragged(MouseEvent e)
    {
        // Drags are reported as _mouseMoved, with no hover handling.
        if (!e.isMetaDown())
        {
            final int[] mousePos = {e.getX(), e.getY()};
            final LayerItemKey pickedObject = map.pickShape(mousePos[0], mousePos[1]);
            sendEvent("_mouseMoved", pickedObject, mousePos);
        }
    }

    /**
     * The payload is "x,y" in geographic units, with ",layerIndex,'id'" appended when a shape was
     * hit, for example "12.5,57.1,3,'a1'". The id's backslashes, quotes and line breaks are
     * escaped, so it stays one string.
     */
    private void sendEvent(String name, LayerItemKey hitShape, int[] screenPos)
    {
        final double[] pos = new double[2];
        // Screen pixels are converted to geographic units by the map's transformer before
        // formatting.
        map.transformer.display2geo(screenPos, pos);

        final StringBuffer s = new StringBuffer();
        s.append(pos[0]);
        s.append(",");
        s.append(pos[1]);

        if (hitShape != null)
        {
            s.append(",");
            s.append(hitShape.index);
            s.append(",'");
            s.append(WebMapUtils.escapeSingleQuoted(hitShape.item.getSymbolId()));
            s.append("'");
        }

        map.bridge.callMapMethod(name, s.toString());
    }
}
