/*
 * Holds per-tile search state for one RouteTile: a parent index, a distance and a flag for each
 * start node, plus a small cache of other TileNodes. Constructing a node registers it in its
 * owning TileCache under the tile id, and relax asks that cache's loader to load the surrounding
 * tiles.
 */
package prirotor.server.impl;

final class TileNode
{
	final boolean[] flags;
	final TileCache owner;
	private long[] keys;
	private TileNode[] cache;
	RouteTile definition;
	final short[] parentIndices;
	final TileNode[] children;
	final int[] distances;

	TileNode(final RouteTile def, final TileCache cache)
	{
		owner = cache;
		definition = def;
		final int length = definition.startNodes.length;
		parentIndices = new short[length];
		children = new TileNode[length];
		distances = new int[length];
		flags = new boolean[length];
		// Each start node begins with parent -1, distance Integer.MAX_VALUE and flag true.
		for (int i = 0; i < length; i++)
		{
			parentIndices[i] = -1;
			distances[i] = Integer.MAX_VALUE;
			flags[i] = true;
		}

		owner.tiles.put(definition.tileId, this);
	}

	final void relax(final int level, final int index, final RouteTile parent) throws Exception
	{
		owner.loader.loadTilesAround(level, index, owner, parent);
	}

	final void relax(final int level, final int index) throws Exception
	{
		owner.loader.loadTilesAround(level, index, owner, null);
	}

	/**
	 * Scans the filled prefix of the cache for the same definition object, compared by identity;
	 * on a miss it gets the node from the owner cache and stores it in the first free slot,
	 * doubling both arrays when full, e.g. from 4 to 8 slots.
	 */
	final TileNode resolveChild(final RouteTile def) throws java.lang.Error, Exception
	{
		if (cache == null)
		{
			keys = new long[4];
			cache = new TileNode[] { null, null, null, null };
		}

		int i;
		for (i = 0; i < cache.length; i++)
		{
			final TileNode r;
			if ((r = cache[i]) == null)
				break;

			if (r.definition == def)
				return cache[i];
		}

		final TileNode node = owner.getTile(def.tileId);

		if (i == cache.length)
		{
			final long[] ids = new long[keys.length << 1];
			System.arraycopy(keys, 0, ids, 0, keys.length);
			keys = ids;

			final TileNode[] nodes = new TileNode[cache.length << 1];
			System.arraycopy(cache, 0, nodes, 0, cache.length);
			for (int j = cache.length; j < nodes.length; j++)
				nodes[j] = null;

			cache = nodes;
		}

		cache[i] = node;
		keys[i] = node.definition.tileId;
		return node;
	}
}
