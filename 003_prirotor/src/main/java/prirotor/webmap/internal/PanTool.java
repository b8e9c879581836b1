package prirotor.webmap.internal;

/**
 * A class implementing a pan operation from mouse dragging. Can be used
 * directly with a Map component.
 */
public final class PanTool implements MapTool {

    MapComponent map = null;

    private final PanMouseListener panListener = new PanMouseListener(this);

    //      constructors 

    public PanTool() {
    }

    public PanTool(final MapComponent map) {
        this.setMap(map);
    }

    /**
     * Set the value of the map to be panned.
     * 
     * @param map
     *            The map to be panned.
     */
    public final void setMap(final MapComponent map) {

        // Any drag in progress is cancelled before the listener is moved to another map.
        PanMouseListener.setDragging(this.panListener, false);

        // Both mouse and motion listeners are taken off the old map so it no longer pans.
        if (this.map != null) {
            this.map.getComponent().removeMouseMotionListener(this.panListener);
            this.map.getComponent().removeMouseListener(this.panListener);
        }

        this.map = map;

        // A null map leaves the tool detached with no listeners registered.
        if (this.map != null) {
            this.map.getComponent().addMouseMotionListener(this.panListener);
            this.map.getComponent().addMouseListener(this.panListener);
        }
    }
}
