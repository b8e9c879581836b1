/*
 * Operation that adds an owning connector and a source list. The public constructor tags kind 1,
 * and the protected one lets subclasses such as DualSourceOperation supply their own kind.
 */
package prirotor.webmap.internal;

class TreeOperation extends Operation {
    final Connector owner;
    final ObjectList source;

    public TreeOperation(Connector connector, MapTile mapTile, InstanceData fieldArrayStore, ObjectList the_source) {
        super(mapTile, fieldArrayStore, (byte) 1);
        owner = connector;
        source = the_source;
    }
    protected TreeOperation(Connector connector, MapTile mapTile, InstanceData fieldArrayStore, ObjectList the_source, byte operationType) {
        super(mapTile, fieldArrayStore, operationType);
        owner = connector;
        source = the_source;
    }
}
