/*
 * Binds a Connector and a list of objects to a tile's class table, through the ObjectBinding base.
 */
package prirotor.server.impl;

import prirotor.Connector;
import prirotor.misc.ObjectArray;

public class ConnectedCluster extends ObjectBinding
{
    final ObjectArray   objects;
    final Connector  connector;

    public ConnectedCluster(Connector connector, Tile owner, ClassTable2 table, ObjectArray objects)
    {
        super(owner, table, (byte)1);
        this.connector = connector;
        this.objects = objects;
    }

    protected ConnectedCluster(Connector connector, Tile owner, ClassTable2 table, ObjectArray objects, byte kind)
    {
        // This constructor passes binding kind 3 to the base, while the public one passes 1.
        super(owner, table, (byte)3);
        this.connector = connector;
        this.objects = objects;
    }
}
