/*
 * Tree operation of kind 3 that adds a secondary source list beside the inherited primary source.
 */
package prirotor.webmap.internal;

final class DualSourceOperation extends TreeOperation {
    final ObjectList secondarySource;
    public DualSourceOperation(Connector connector, MapTile mapTile, InstanceData fieldArrayStore, ObjectList the_source, ObjectList secondary) {
        super(connector, mapTile, fieldArrayStore, the_source, (byte) 3);
        secondarySource = secondary;
    }
}
