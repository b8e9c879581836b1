package prirotor.webmap.internal;

import java.io.InputStream;

/**
 * <p>Internal class used for threaded loading.</p>
 */
final class TileJob
{
	/**
	 * The parent tile that the loaded child gets linked into; x, y and index locate the child
	 * within it.
	 */
	final Tile tile;
	final int x;
	final int y;
	final short index;

	/**
	 * Job states used by the loaders: 0 queued, 2 in progress or requested, 3 stream ready to
	 * read, 4 loaded, 5 failed.
	 */
	int state;
	InputStream stream;
	Tile data;

	// dyn request
	RequestBlock request;
	/**
	 * The reply block of the request this job was sent in; jobs that share it are answered by one
	 * stream.
	 */
	RequestBlock pendingRequest;

	TileJob(Tile tile, int x, int y, short index)
	{
		this.tile = tile;
		this.x = x;
		this.y = y;
		this.index = index;
	}

	/**
	 * <p>Evals boolean if this tile is the same as some other tile.</p>
	 *
	 * @param tile The other tilejob.
	 * @return boolean x,y and dataset are equal.
	 */
	final boolean sameTileAs(TileJob tile)
	{
		// Identity is position plus dataset, so two jobs for the same child under different parent
		// objects still match.
		if(this.x != tile.x || this.y != tile.y)
			return false;

		// compare datasets
		return this.tile.dataset == tile.tile.dataset;
	}

	/**
	 * <p>Evals if the two tiles are the same.</p>
	 *
	 * @param obj The other tilejob.
	 * @return boolean
	 */
	public final boolean equals(Object obj)
	{
		if(!(obj instanceof TileJob))
			return false;

		return sameTileAs((TileJob)obj);
	}

	public final int hashCode()
	{
		// Kept consistent with equals: it hashes only x, y and dataset, the fields that equals
		// compares.
		return x ^ y ^ tile.dataset.hashCode();
	}
}
