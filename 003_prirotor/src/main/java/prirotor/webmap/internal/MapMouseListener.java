package prirotor.webmap.internal;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

// -------------------------------------------------------------------------
/**
 * <p>
 * Listens for mouse events on a map.
 * </p>
 *
 * @see MapView3
 */
final class MapMouseListener implements MouseListener, MouseMotionListener
{
////////////////////////////////////////////////
// Object
////////////////////////////////////////////////

    /**
     * Constructs a map mouse listener.
     *
     * @param target  the map view to listen on
     */
    public MapMouseListener(MapView3 target)
    {
        // The listener registers itself on the canvas, so constructing one is enough to start
        // receiving events; constructing two would deliver every event twice.
        this.view = target;
        target.canvas.addMouseListener(this);
        target.canvas.addMouseMotionListener(this);
    } // MapMouseListener()

////////////////////////////////////////////////
// MouseListener and MouseMotionListener
////////////////////////////////////////////////

    // Description copied from interface.
    public final void mouseClicked(MouseEvent event)
    {
        // Clicks made with the meta button down are not reported to the script side.
        if (event.isMetaDown())
        {
            return;
        }

        final int[] displayPoint = { event.getX(), event.getY() };
        final FeatureKey key = view.findShapeAt(displayPoint[0], displayPoint[1]);
        // A double click is reported only as "_mouseDoubleClicked"; the single click that precedes
        // it has already been sent as "_mouseClicked".
        if (event.getClickCount() == 2)
        {
            sendEvent("_mouseDoubleClicked", key, displayPoint);
        }
        else
        {
            sendEvent("_mouseClicked", key, displayPoint);
        }
    } // mouseClicked()

    // Description copied from interface.
    public final void mousePressed(MouseEvent event)
    {
        // A meta press only changes the cursor and sends nothing to the script side; mouseReleased
        // restores the cursor.
        if (event.isMetaDown())
        {
            view.canvas.setCursor(metaCursor);
        }
        else
        {
            final int[] displayPoint = { event.getX(), event.getY() };
            final FeatureKey key = view.findShapeAt(displayPoint[0],
                displayPoint[1]);
            sendEvent("_mousePressed", key, displayPoint);
        }
    } // mousePressed()

    // Description copied from interface.
    public final void mouseReleased(MouseEvent event)
    {
        if (event.isMetaDown())
        {
            view.restoreCursor();
        }
        else
        {
            final int[] displayPoint = { event.getX(), event.getY() };
            final FeatureKey key = view.findShapeAt(displayPoint[0],
                displayPoint[1]);
            sendEvent("_mouseReleased", key, displayPoint);
        }
    } // mouseReleased()

    // Description copied from interface.
    public final void mouseEntered(MouseEvent event)
    {
    } // mouseEntered()

    // Description copied from interface.
    public final void mouseExited(MouseEvent event)
    {
    } // mouseExited()

    // Description copied from interface.
    public final void mouseMoved(MouseEvent event)
    {
        final int[] displayPoint = { event.getX(), event.getY() };

        // Get the closest feature at the event x/y point within 5 pixels.

        FeatureKey key;
        // The shape lookup is done once and its result is reused, so the key sent at the end
        // matches the one used for highlighting.
        if ((key = view.findShapeAt(displayPoint[0], displayPoint[1])) != null)
        {
            // Moving within the same feature changes nothing and causes no repaint; only the event
            // is sent.
            if (key.feature != hoveredShape)
            {
                final FeatureKey curKey = key;
                final MapMouseListener outer = this;

                // Undo old focus.

                if (hoveredShape != null)
                {
                    // The previous feature is unhighlighted before the new one is taken, so at
                    // most one feature is highlighted at a time.
                    outer.hoveredShape.setHighlighted(false);
                    outer.hoveredShape = null;
                }

                // Set new focus.

                outer.hoveredShape = curKey.feature;
                outer.view.canvas.setCursor(handCursor);
                if (curKey.feature instanceof Symbol2)
                {
                    // Only symbols are highlighted.

                    curKey.feature.setHighlighted(true);

                    // Move the hovered shapes to the front of the layer.

                    final MapLayer layer = curKey.layer;
                    final MapItem shape = curKey.feature;
                    final MapLayer outerLayer = layer;
                    // The hovered symbol is moved to position 0 of its layer's order.
                    layer.style.reorder(shape, 0);
                    // The registry's hovered shape, if any, is reordered after the new one, so it
                    // ends up at position 0 ahead of it.
                    final MapItem outerHover = outerLayer.registry.hoveredShape;
                    if (outerHover != null)
                    {
                        outerLayer.style.reorder(outerHover, 0);
                    }
                } // if (curKey.feature instanceof Symbol2)

                outer.view.canvas.repaint();
            } // if (key.feature != hoveredShape)
        }
        // The mouse motion was not over a shape.
        else if (hoveredShape != null)
        {
            // Leaving every feature restores the cursor that matches the meta state, so a drag
            // with meta down keeps the meta cursor.
            final MouseEvent outerEvent = event;
            final MapMouseListener outer = this;
            if (outerEvent.isMetaDown())
            {
                // If meta is also down then restore the meta cursor.

                outer.view.canvas.setCursor(metaCursor);
            }
            else
            {
                // Else just restore to default.

                outer.view.restoreCursor();
            }

            // Undo old focus.

            outer.hoveredShape.setHighlighted(false);
            outer.view.canvas.repaint();
            // Clearing the field lets the next move over any feature, including the same one,
            // highlight it again.
            outer.hoveredShape = null;
        } // if (hoveredShape != null)

        // Send the event regardless.

        sendEvent("_mouseMoved", key, displayPoint);
    } // mouseMoved()

    // Description copied from interface.
    public final void mouseDragged(MouseEvent event)
    {
        // Meta drags are not reported; other drags are sent under the "_mouseMoved" name, not a
        // separate drag name.
        if (!event.isMetaDown())
        {
            final int[] displayPoint = { event.getX(), event.getY() };
            sendEvent("_mouseMoved", view.findShapeAt(displayPoint[0],
                displayPoint[1]), displayPoint);
        }
    } // mouseDragged()

////////////////////////////////////////////////
// Private methods.
////////////////////////////////////////////////

    /**
     * Sends a mouse event to the script side.
     *
     * @param name     function to call on the webscript side
     * @param key      feature under cursor or null
     * @param display  display point of mouse event
     */
    private void sendEvent(String name, FeatureKey key, int[] display)
    {
        final int[] displayPoint = display;
        final MapMouseListener outer = this;

        // Convert display to geographic coordinates.

        final double[] geo = new double[2];
        // Script callbacks receive geographic coordinates, not pixels.
        outer.view.transformer.displayToGeo(displayPoint, geo);
        final double[] geoPoint = geo;

        // Append clicked point and feature info.

        final StringBuffer buffer = new StringBuffer();
        // The argument text is "geoX,geoY" or "geoX,geoY,index,'id'", for example
        // "12.5,57.7,3,'a1'". The id is quoted and escaped, so any character inside an id stays
        // within the string.
        buffer.append(geoPoint[0]);
        buffer.append(",");
        buffer.append(geoPoint[1]);
        if (key != null)
        {
            buffer.append(",");
            buffer.append(key.index);
            buffer.append(",'");
            buffer.append(escapeScriptString(String.valueOf(key.feature.getId())));
            buffer.append("'");
        }

        // Send mouse event.

        view.callback.invokeMapMethod(name, buffer.toString());
    } // sendEvent()

    /**
     * Escapes text for use inside a quoted script string.
     *
     * @param text  the text to escape
     * @return the escaped text
     */
    private static String escapeScriptString(String text)
    {
        final StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"')
            {
                out.append('\\').append(c);
            }
            else if (c < 0x20 || c == '<' || c == '>' || c == 0x2028 || c == 0x2029)
            {
                out.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            }
            else
            {
                out.append(c);
            }
        }
        return out.toString();
    } // escapeScriptString()

////////////////////////////////////////////////
// Constants and variables.
////////////////////////////////////////////////

    /**
     * The cursor shown while the meta button is down.
     */
    private final Cursor metaCursor = new Cursor(Cursor.N_RESIZE_CURSOR);

    /**
     * The cursor shown over a feature.
     */
    private final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

    /**
     * The map on which this listener operates.
     */
    private final MapView3 view;

    /**
     * The map feature currently under the cursor.
     */
    private MapItem hoveredShape = null;
} // class MapMouseListener
