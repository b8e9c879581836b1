/*
 * Handles three zoom gestures on the map. A vertical drag with isMetaDown true, which AWT sets for
 * the right button, changes the geographic height. A double-click animates to the clicked point at
 * half the scale. A wheel step zooms while keeping the point under the cursor fixed. ZoomTool's
 * flags gate the click and wheel gestures, and every path reads the view through the tool's map.
 */
package prirotor.webmap.internal;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

final class ZoomMouseListener implements MouseListener,
        MouseMotionListener, WheelEventHandler {

    private final ZoomTool tool;
    private int lastY;
    private boolean dragging;

    // constructors

    ZoomMouseListener(final ZoomTool tool) {
        this.tool = tool;
        this.lastY = 0;
        this.dragging = false;

    }

    // MouseMotionListener

    public final void mouseDragged(final MouseEvent e) {

        if (this.dragging) {
            this.tool.map.invalidate();

            final int delta = e.getY() - this.lastY;

            final int cutoff = 300;
            // The upward step is capped at 300 so the factor never drops below 100/400. Dragging
            // down 40 pixels gives 360/400, shrinking the height by 10%; dragging up 100 gives
            // 500/400.
            int deltaDelta = Math.min(delta, cutoff);

            // 400 is just a constant

            final GeoMap view = this.tool.map.getView();

            synchronized (view) {
                final double newHeight = view.geoHeight * (400 - deltaDelta)
                        / 400.0;
                view.setGeoHeight(newHeight);
            }
            this.tool.map.getComponent().repaint();

            this.lastY = e.getY();
        }
    }

    public final void mouseMoved(final MouseEvent e) {
        // Movement with no button held still zooms while dragging is set.
        mouseDragged(e);
    }

    // mouse event handlers

    public final void mousePressed(final MouseEvent e) {

        if (e.isMetaDown()) {
            this.dragging = true;
            this.lastY = e.getY();
        }
    }

    public final void mouseReleased(final MouseEvent e) {

        if (e.isMetaDown()) {
            this.dragging = false;
            this.tool.map.start();
        }
    }

    public final void mouseClicked(final MouseEvent e) {

        if (!this.tool.clickZoomEnabled)
            return;

        if (!e.isMetaDown()) {
            if (e.getClickCount() == 2) {
                final double[] endPoint = toWorld(e);

                // Targets the clicked world point with the current scale halved.
                this.tool.map.getAnimator().animateTo(endPoint[0], endPoint[1],
                        this.tool.map.getView().scaleInfo.getScale() / 2);
            }
        }
    }

    /**
     * Handle zoom wheel events.
     * 
     * @param event
     *            the wheel event.
     */
    public final void handle(final WheelEvent event) {

        if (!this.tool.wheelZoomEnabled || event.rotation == 0)
            return;

        double[] endPoint = toWorld(event);

        // Positive rotation multiplies the scale by it; negative divides, e.g. -2 gives 0.5. A
        // rotation of 0 does not zoom.
        double factor = (event.rotation > 0) ? event.rotation : -1.0 / event.rotation;

        GeoMap view = this.tool.map.getView();
        double newScale = view.scaleInfo.getScale() * factor;

        // Keeps the cursor point fixed on screen: with center 0, cursor at 100 and factor 2, the
        // new center is -100.
        double newCenterX = factor * (view.geoCenter[0] - endPoint[0])
                + endPoint[0];
        double newCenterY = factor * (view.geoCenter[1] - endPoint[1])
                + endPoint[1];

        this.tool.map.getAnimator()
                .animateTo(newCenterX, newCenterY, (int) newScale);
    }

    /**
     * Change mouse coordinates to world coordinates.
     * 
     * @param event
     *            the MouseEvent.
     * @return The world coordinates.
     */
    private final double[] toWorld(final MouseEvent event) {

        final int[] p = new int[] { event.getX(), event.getY() };
        final double[] q = new double[2];

        this.tool.map.getView().displayToGeo(p, q);

        return q;
    }

    public final void mouseEntered(final MouseEvent e) {
        //    ignore
    }

    public final void mouseExited(final MouseEvent e) {
        //    ignore
    }
}
