/*
 * Holds one route candidate: a tile, one of its edges and a cost, plus source and target indices,
 * an order and a done flag.
 */
package prirotor.webmap.internal;

public final class Candidate implements java.lang.Cloneable
{
	final Tile	node; final int side;
	public int	cost, sourceIndex, targetIndex, order;
	boolean		done;

	public Candidate(Tile tile, int edge, int cost)
	{
		this.node = tile;
		side = edge;
		this.cost = cost;
	}

	@Override
	public final Object clone()
	{
		// The copy shares this candidate's Tile reference and copies every other field by value.
		Candidate cand = new Candidate(node, side, cost);
		cand.sourceIndex = sourceIndex;
		cand.targetIndex = targetIndex;
		cand.order = order;
		cand.done = done;
		return cand;
	}
}
