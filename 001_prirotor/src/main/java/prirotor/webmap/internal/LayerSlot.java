/*
 * Pairs a map tile with an integer index as one immutable value.
 */
package prirotor.webmap.internal;

public final class LayerSlot
{
	public final MapTile layer;
	public final int index;

	public LayerSlot(MapTile node, int index)
	{
		layer = node;
		this.index = index;
	}
}
