/*
 * An empty interface with no members, usable as a type tag.
 */
package prirotor.webmap.internal;

public interface MapMarker {
}
