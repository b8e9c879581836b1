package prirotor.webmap.internal;

public final class ZoomTool implements MapTool {

    MapComponent map;

    boolean clickZoomEnabled;
    boolean wheelZoomEnabled;

    private final ZoomMouseListener mouseListener = new ZoomMouseListener(this);

    //      constructors

    public ZoomTool() {
    }

    public ZoomTool(final MapComponent map) {
        this.setMap(map);
    }

    /**
     * Set the value of the map to be zoomed.
     * 
     * @param map
     *            The map to be zoomed.
     */
    public final void setMap(final MapComponent map) {

        // Mouse, motion and wheel handlers are all removed from the old map so it stops zooming.
        if (this.map != null) {
            this.map.getComponent().removeMouseMotionListener(this.mouseListener);
            this.map.getComponent().removeMouseListener(this.mouseListener);
            PlatformSpecifics.removeHandler(this.map.getComponent(),
                    this.mouseListener);
        }

        this.map = map;

        if (this.map != null) {
            this.map.getComponent().addMouseMotionListener(this.mouseListener);
            this.map.getComponent().addMouseListener(this.mouseListener);
            PlatformSpecifics.addHandler(this.map.getComponent(),
                    this.mouseListener);
        }
    }

    /**
     * Allows turning on or off zooming by double clicking and by the mouse
     * wheel.
     * 
     * @param clickZoom
     *            <code>true</code> to allow clicking to zoom.
     * @param wheel
     *            <code>true</code> to allow the mouse wheel to zoom.
     */
    public final void setZoomEnabled(final boolean clickZoom, final boolean wheel) {
        // Both flags start false, so zooming is off until this is called.
        this.clickZoomEnabled = clickZoom;
        this.wheelZoomEnabled = wheel;
    }
}
