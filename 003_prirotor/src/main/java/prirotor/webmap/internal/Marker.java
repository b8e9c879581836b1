package prirotor.webmap.internal;

/**
 * A tagging interface with no members.
 */
public interface Marker {

}
