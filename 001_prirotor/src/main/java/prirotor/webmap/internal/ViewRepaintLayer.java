/*
 * Keeps an optional view and asks it to repaint on reset.
 */
package prirotor.webmap.internal;

public final class ViewRepaintLayer extends TileBounds {
    MapContainer view;
    
    public final void reset() {
        if (view != null)
            view.repaint(10);
    }
}
