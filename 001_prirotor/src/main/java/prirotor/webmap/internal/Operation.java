/*
 * Base operation type; keeps only the kind byte each subclass supplies.
 */
package prirotor.webmap.internal;

class Operation {
    final byte kind;
    protected Operation(MapTile mapTile, InstanceData fieldArrayStore, byte operationType) {
        kind=operationType;
    }
}
