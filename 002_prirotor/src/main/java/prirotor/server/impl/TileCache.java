/*
 * Caches route tiles by packed coordinate key and hands them to links on demand. A miss calls the
 * RouteGraphTiles loader with this cache and then expects the tile under that key in tiles, where
 * a TileNode registers itself on construction. flush, also run at finalization, releases all
 * cached tiles to the loader and empties the map.
 */
package prirotor.server.impl;

import java.util.HashMap;

public final class TileCache
{
	final HashMap<Long, TileNode> tiles;
	final RouteGraphTiles loader;

	public TileCache(final RouteGraphTiles loader1)
	{
		tiles = new HashMap<>();
		loader = loader1;
	}

	public final void flush()
	{
		if (tiles.size() > 0)
		{
			loader.releaseTiles(tiles.values().iterator());
		}
		tiles.clear();
	}

	@Override
	protected final void finalize() throws Throwable
	{
		try
		{
			flush();
		}
		finally
		{
			super.finalize();
		}
	}

	public final void applyLastValue(final long sp, final Link2 link) throws Exception
	{
		// The packed value yields both the tile key and an index; unlike applyValue, the index is
		// mapped through the tile definition before one is subtracted.
		final long coords = ServerUtils.packCoordinates(sp);
		final int index = Cluster2.unpackSize(sp);
		TileNode inst;
		if ((inst = tiles.get(new Long(coords))) == null)
			inst = loadTile(coords);
		link.assign(inst, (short)(inst.definition.mapNodeIndex(index) - 1));
	}

	public final void applyValue(final long sp, final Link2 link) throws Exception
	{
		final long coords = ServerUtils.packCoordinates(sp);
		final int index = Cluster2.unpackSize(sp);
		TileNode inst;
		if ((inst = tiles.get(new Long(coords))) == null)
			inst = loadTile(coords);
		link.assign(inst, (short)(index - 1));
	}

	/**
	 * Throws when the loader leaves nothing under the key.
	 */
	private TileNode loadTile(final long key) throws Exception
	{
		loader.loadTile(key, this);
		TileNode inst = null;
		if ((inst = tiles.get(new Long(key))) == null)
			throw new Exception("Could not load CalcTile " + key);

		return inst;
	}

	final boolean hasTile(final Long key)
	{
		return tiles.containsKey(key);
	}

	final TileNode getTile(final long key) throws Exception
	{
		TileNode node;
		if ((node = tiles.get(new Long(key))) == null)
			node = loadTile(key);
		return node;
	}
	
	public final int getLevelCount()
	{
		return loader.level;
	}
}
