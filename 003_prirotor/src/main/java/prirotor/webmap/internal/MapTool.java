package prirotor.webmap.internal;

/**
 * Tools embedded in the map must implement the map tool interface so they can
 * set the MapComponent they are supposed to run on.
 */
public interface MapTool {
    /**
     * Implementations attach their listeners to this map; null detaches them.
     */
    void setMap(MapComponent map);
}
