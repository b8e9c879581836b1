/*
 * Describes a connection between a start tile and an end tile, with side, cost, order, delta and
 * edge values for each end and a dirty flag.
 */
package prirotor.webmap.internal;

public final class Link implements java.lang.Cloneable
{
	public Tile			start	= null, end	= null;
	public int			startSide		= 0, endSide = 0;
	public int			startCost		= 0, startOrder	= 0, startDelta = 0, endDelta = 0, endOrder = 0, endCost = 0;
	public short		startEdge		= 0, endEdge = 0;
	/**
	 * Index of the next link in a chain; the default -1 ends a walk, since walks stop at any
	 * negative value.
	 */
	public int			nextIndex		= -1;
	public boolean		dirty			= false;

	@Override
	public final Object clone()
	{
		// Field-by-field copy in which both tile references are shared with the original.
		Link cloned = new Link();
		cloned.start = start;
		cloned.end = end;
		cloned.startSide = startSide;
		cloned.endSide = endSide;
		cloned.startCost = startCost;
		cloned.startOrder = startOrder;
		cloned.startDelta = startDelta;
		cloned.endDelta = endDelta;
		cloned.endOrder = endOrder;
		cloned.endCost = endCost;
		cloned.startEdge = startEdge;
		cloned.endEdge = endEdge;
		cloned.nextIndex = nextIndex;
		cloned.dirty = dirty;
		return cloned;
	}
}
