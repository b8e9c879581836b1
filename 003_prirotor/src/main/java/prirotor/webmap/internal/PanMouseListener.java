/*
 * Pans the map while the left button is dragged, and on release either starts a glide whose speed
 * follows the last mouse step or calls map.start. mousePressed grabs the geographic point under
 * the cursor. mouseDragged moves the view center so that point stays under the cursor.
 * mouseReleased turns the last screen step and its timing into a velocity. The dragging flag links
 * the three handlers and is volatile so a change made on one thread is seen on others.
 */
package prirotor.webmap.internal;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

final class PanMouseListener implements MouseListener, MouseMotionListener {

    private final PanTool owner;

    // tracks screen coordinates
    private int lastScreenX;
    private int lastScreenY;

    private double lastX;
    /**
     * Geographic point grabbed at the press; it does not change during the drag.
     */
    private double lastY;

    private int deltaX;
    private int deltaY;

    private long lastTime;
    /**
     * Time of the drag event before the latest one, so the release velocity covers the last
     * movement step plus any pause before release.
     */
    private long previousTime;

    private volatile boolean dragging;

    // constructors

    PanMouseListener(final PanTool owner) {
        this.owner = owner;
        this.dragging = false;
    }

    // MouseMotionListener

    public void mouseDragged(final MouseEvent e) {

        if (this.dragging) {

            this.owner.map.invalidate();

            final double[] endPoint = new double[2];
            final GeoMap view = this.owner.map.getView();

            // Temporarily recenters on the grabbed point and finds where the cursor maps to. It
            // then shifts the center by the opposite difference so the grabbed point lands under
            // the cursor. The lock keeps other users of the view from seeing the intermediate
            // center.
            synchronized (view) {
                view.setGeoCenter(this.lastX, this.lastY);
                view.displayToGeo(new int[] { e.getX(), e.getY() }, endPoint);

                final double deltaX = endPoint[0] - this.lastX;
                final double deltaY = endPoint[1] - this.lastY;

                view.setGeoCenter(this.lastX - deltaX, this.lastY - deltaY);
            }
            this.owner.map.getComponent().repaint();

            this.deltaX = e.getX() - this.lastScreenX;
            this.deltaY = e.getY() - this.lastScreenY;

            this.lastScreenX = e.getX();
            this.lastScreenY = e.getY();

            this.previousTime = this.lastTime;
            this.lastTime = System.currentTimeMillis();
        }
    }

    public void mouseMoved(final MouseEvent e) {
        // Movement with no button held still pans while dragging is set.
        mouseDragged(e);
    }

    // mouse event handlers

    public void mousePressed(final MouseEvent e) {

        if (this.owner.map == null)
            return;

        final int modifiers = e.getModifiers();
        // Only a plain left-button press, or one with no modifiers, starts a pan; other buttons or
        // added keys are ignored.
        if (modifiers != MouseEvent.BUTTON1_MASK && modifiers != 0)
            return;

        this.dragging = true;

        this.lastScreenX = e.getX();
        this.lastScreenY = e.getY();
        this.deltaX = 0;
        this.deltaY = 0;
        this.lastTime = System.currentTimeMillis();

        final GeoMap view = this.owner.map.getView();

        // Stops any running glide so it does not move the view during the drag.
        this.owner.map.getAnimator().stop();
        this.owner.map.invalidate();

        synchronized (view) {
            final double[] endPoint = new double[2];
            view.displayToGeo(new int[] { e.getX(), e.getY() }, endPoint);
            this.lastX = endPoint[0];
            this.lastY = endPoint[1];
        }
    }

    public void mouseReleased(final MouseEvent e) {

        final int modifiers = e.getModifiers();

        if ((this.dragging && (modifiers & MouseEvent.BUTTON1_MASK) != 0)
                || modifiers == 0) {

            this.dragging = false;

            final int deltaTime = (int) (System.currentTimeMillis() - this.previousTime);

            // Pixels per second: a 30-pixel step over 50 ms gives 30*1000/50 = 600. A glide starts
            // only above 10 on either axis; slower releases call map.start instead.
            double velocityX = this.deltaX * 1000 / deltaTime;
            double velocityY = this.deltaY * 1000 / deltaTime;

            final double absVelX = Math.abs(velocityX);
            double absVelY = Math.abs(velocityY);

            // start animator

            if (absVelX > 10.0 || absVelY > 10.0) {

                // adjust to keep maximum velocity limit

                final int maxSpeed = 3000;
                final double maxSpeedQuarter = 0.75 * maxSpeed;

                // Both components are scaled together so the direction is kept. Example: 6000 and
                // 3000 scale by 0.5 to 3000 and 1500, and 1500 is under the 2250 vertical limit,
                // so the second step leaves them as they are.
                if (absVelX > maxSpeed) {
                    final double reduction = maxSpeed / absVelX;
                    velocityX *= reduction;
                    velocityY *= reduction;
                    absVelY = Math.abs(velocityY);
                }
                if (absVelY > maxSpeedQuarter) {
                    final double reduction = maxSpeedQuarter / absVelY;
                    velocityX *= reduction;
                    velocityY *= reduction;
                }

                this.owner.map.getAnimator().glide(velocityX, velocityY, 1);
            }
            else
                this.owner.map.start();
        }
    }

    public void mouseClicked(final MouseEvent e) {
        // ignore mouse clicked msg
    }

    public void mouseEntered(final MouseEvent e) {
        //    ignore
    }

    public void mouseExited(final MouseEvent e) {
        //    ignore
    }

    // for internal use

    static boolean setDragging(final PanMouseListener panListener,
            final boolean dragging) {

        panListener.dragging = false;
        return false;
    }
}
