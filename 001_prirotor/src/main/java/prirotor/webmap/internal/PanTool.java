package prirotor.webmap.internal;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Enables map pans through dragging by registering as a listener to the
 * component. Use the {@link #setMap} method to set the object that you
 * want the pan tool to control.
 */
public final class PanTool implements MapTool {
    MapContainer map = null;
    private final PanListener listener = new PanListener();

    public PanTool() {
        // Do nothing
    }

    public PanTool(MapContainer c) {
        setMap(c);
    }

    /** {@inheritDoc} */
    public final void setMap(MapContainer map) {
        // Don't pan if reassigned while dragging
        listener.dragging = false;

        // Transport to new container
        if (this.map != null) {
            this.map.getComponent().removeMouseMotionListener(this.listener);
            this.map.getComponent().removeMouseListener(this.listener);
        }
        this.map = map;
        if (this.map != null) {
            this.map.getComponent().addMouseMotionListener(this.listener);
            this.map.getComponent().addMouseListener(this.listener);
        }
    }

    /** Tracks mouse dragging and updates the view location. */
    final class PanListener
        implements MouseListener, MouseMotionListener
    {
        private double pressX;
        private double pressY;
        private int lastMouseX;
        private int lastMouseY;
        private long lastTime;
        private long previousTime;
        private int deltaX;
        private int deltaY;
        private volatile boolean dragging = false;

        /** {@inheritDoc} */
        public final void mouseMoved(MouseEvent e) {
            // A move without a press is ignored by the dragging check, so both event kinds can
            // share one handler.
            this.mouseDragged(e);
        }

        /** {@inheritDoc} */
        public final void mouseDragged(MouseEvent e) {
            if (dragging) {
                // Runs before the model is read, so the pan works on the container's current
                // state.
                PanTool.this.map.update();
                // Get the position of the pressed point on the screen
                double[] newClick = new double[2];
                GeoMap model = PanTool.this.map.getModel();
                // All steps run under the model lock, so the temporary center is never seen by
                // other users of the model.
                synchronized (model) {
                    // Recentering on the press point first makes display2geo measure the pointer
                    // offset against a fixed reference.
                    model.setGeoCenter(
                        this.pressX,
                        this.pressY
                    );
                    model.display2geo(
                        new int[] { e.getX(), e.getY() },
                        newClick
                    );
                    // Get the difference between the actual pressed point and
                    // the new mouse coords
                    double xDiff = newClick[0] - this.pressX;
                    double yDiff = newClick[1] - this.pressY;
                    // Set the view so that the same point is under the mouse
                    model.setGeoCenter(
                        this.pressX - xDiff, this.pressY - yDiff);
                }
                PanTool.this.map.getComponent().repaint();

                // Track the last movement for the release speed
                this.deltaX = e.getX() - this.lastMouseX;
                this.deltaY = e.getY() - this.lastMouseY;
                this.lastMouseX = e.getX();
                this.lastMouseY = e.getY();
                this.previousTime = this.lastTime;
                this.lastTime = System.currentTimeMillis();
            }
        }

        /** {@inheritDoc} */
        public final void mouseClicked(MouseEvent e) {
            // Do nothing
        }

        /** {@inheritDoc} */
        public final void mousePressed(MouseEvent e) {
            if (PanTool.this.map == null) {
                return;
            }
            int modifiers = e.getModifiers();
            // Only a plain left press, or a press with no modifier bits, starts a drag; any added
            // button or key cancels it.
            if (!(modifiers == MouseEvent.BUTTON1_MASK
                || modifiers == 0))
            {
                return;
            }
            // Stop animation and dragging
            this.dragging = true;
            // The release speed is measured from this press, not from the previous gesture.
            this.lastMouseX = e.getX();
            this.lastMouseY = e.getY();
            this.deltaX = 0;
            this.deltaY = 0;
            this.lastTime = System.currentTimeMillis();
            GeoMap map = PanTool.this.map.getModel();
            // Stopping the animation first keeps an ongoing fling from moving the map under the
            // pressed point.
            PanTool.this.map.getAnimator().stop();
            PanTool.this.map.update();

            // Store mouse press
            synchronized (map) {
                // The press point is stored in geographic units, so it stays valid while the view
                // moves.
                double[] center = new double[2];
                map.display2geo(
                    new int[] { e.getX(), e.getY() },
                    center
                );
                this.pressX = center[0];
                this.pressY = center[1];
            }
        }

        /** {@inheritDoc} */
        public final void mouseReleased(MouseEvent e) {
            int modifiers = e.getModifiers();
            // Drags end on a left-button release; an event with no modifier bits is always
            // accepted.
            if (!(this.dragging
                && (modifiers
                    & MouseEvent.BUTTON1_MASK) != 0)
                && !(modifiers == 0))
            {
                return;
            }
            this.dragging = false;
            // Calculate average speed since last pan action
            int delay = (int) Math.max(1L, System.currentTimeMillis() - this.previousTime);
            // Integer arithmetic: 15 pixels over 40 ms gives 375 pixels per second, with the
            // fraction dropped.
            double vx = 1000 * this.deltaX / delay;
            double vy = 1000 * this.deltaY / delay;

            // Do nothing if the last few movements have been too small
            double absX = Math.abs(vx);
            double absY = Math.abs(vy);
            // Below 10 pixels per second on both axes, no fling starts; dispose() ends the drag
            // (MapView.dispose() calls endDrag), so the map redraws at rest.
            if (!(absX > 10.0 || absY > 10.0)) {
                PanTool.this.map.dispose();
                return;
            }

            // Clamping scales both components by the same factor, so the direction is kept: (6000,
            // 1500) becomes (3000, 750).
            if (absX > 3000.0) {
                double scale = 3000.0 / absX;
                vx *= scale;
                vy *= scale;
                // absY is refreshed so the vertical check below uses the already-scaled value.
                absY = Math.abs(vy);
            }
            if (absY > 2250.0) {
                double scale = 2250.0 / absY;
                vx *= scale;
                vy *= scale;
            }

            // Set the animator in motion
            PanTool.this.map.getAnimator().zoomAt(vx, vy, 1);
        }

        /** {@inheritDoc} */
        public final void mouseEntered(MouseEvent evt) {
            // Ignored
        }

        /** {@inheritDoc} */
        public final void mouseExited(MouseEvent evt) {
            // Ignored
        }
    }
}
