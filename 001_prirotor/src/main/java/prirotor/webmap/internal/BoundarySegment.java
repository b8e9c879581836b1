package prirotor.webmap.internal;

/**
 * A run of a ring along the boundary of its tile, from startPoint to endPoint. A flag is set when
 * its point is a tile corner. WebMapUtils records these per ring and kind, and matches the runs of
 * neighbouring tiles that overlap on the same line.
 */
public final class BoundarySegment
{
	/**
	 * The point arrays are stored as given, not copied, so changing an array changes the segment.
	 */
	public final int[] startPoint;
	public final boolean startFlag;
	public final int[] endPoint;
	public final boolean endFlag;
	public final MapTile tile;
	public final int index;
	public final short kind;

	public BoundarySegment(int[] startPoint, boolean startFlag, int[] endPoint, boolean endFlag, MapTile tile, int index, short kind)
	{
		this.startPoint = startPoint;
		this.startFlag = startFlag;
		this.endPoint = endPoint;
		this.endFlag = endFlag;
		this.tile = tile;
		this.index = index;
		this.kind = kind;
	}
}
