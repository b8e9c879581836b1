/*
 * Records one shared edge between two tiles: each end's tile, vertex position, ring tags, span ids
 * and kind, plus a chain index through the link list.
 */
package prirotor.webmap.internal;

public final class EdgeLink
implements Cloneable
{
	public MapTile startNode = null;
	public MapTile endNode = null;
	public int startPos = 0;
	public int endPos = 0;
	public int leftTag = 0;
	public int rightTag = 0;
	public int aSpan1 = 0;
	public int aSpan2 = 0;
	public int bSpan2 = 0;
	public int bSpan1 = 0;
	public short startKind = 0;
	public short endKind = 0;
	/**
	 * A negative value ends the chain that layout walks through nextIndex.
	 */
	public int nextIndex = -1;
	public boolean visited = false;

	@Override
	public final Object clone() throws CloneNotSupportedException {
		EdgeLink copy = new EdgeLink();
		copy.startNode = this.startNode;
		copy.endNode = this.endNode;
		copy.startPos = this.startPos;
		copy.endPos = this.endPos;
		copy.leftTag = this.leftTag;
		copy.rightTag = this.rightTag;
		copy.aSpan1 = this.aSpan1;
		copy.aSpan2 = this.aSpan2;
		copy.bSpan2 = this.bSpan2;
		copy.bSpan1 = this.bSpan1;
		copy.startKind = this.startKind;
		copy.endKind = this.endKind;
		copy.nextIndex = this.nextIndex;
		copy.visited = this.visited;
		return copy;
	}
}
