package prirotor.webmap.internal;

/**
 * Base for supplementary map tools. The purpose of map tools is to let you
 * introduce a more modular program design.
 */
public interface MapTool {
    /** Sets the map that this tool should manipulate. */
    void setMap(MapContainer map);
}
