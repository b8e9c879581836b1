package prirotor.server.impl;

import prirotor.Connector;
import prirotor.misc.ObjectArray;

// this represents a connector in an array of some kind
public final class ArrayConnector extends ConnectedCluster
{
	final ObjectArray extraArray;

	public ArrayConnector(Connector owner, Tile target, ClassTable2 targetTable, ObjectArray primaryArray, ObjectArray extraArray)
	{
		super(owner, target, targetTable, primaryArray, (byte) 3);

		this.extraArray = extraArray;
	}
}
