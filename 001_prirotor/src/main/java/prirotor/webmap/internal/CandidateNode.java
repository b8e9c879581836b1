/*
 * Holds one candidate ring piece for boundary chaining: the tile, its ring index, a priority and
 * the link ranks used to order pieces.
 */
package prirotor.webmap.internal;

public final class CandidateNode
implements Cloneable
{
	final MapTile node;
	final int index;
	public int priority;
	public int rank;
	public int otherRank;
	public int depth;
	boolean done;

	public CandidateNode(MapTile node, int index, int priority) {
		this.node = node;
		this.index = index;
		this.priority = priority;
	}

	@Override
	public final Object clone() {
		CandidateNode copy = new CandidateNode(this.node, this.index, this.priority);
		copy.rank = this.rank;
		copy.otherRank = this.otherRank;
		copy.depth = this.depth;
		copy.done = this.done;
		return copy;
	}
}
