/*
 * Filters the items of a tile list by how often the wrapped iterator yields them. initTiles drains
 * the inner iterator once and tallies a per-tile byte counter for each item index it reports. fill
 * then walks the tiles in order and emits only the items whose tally lies between minIndex and
 * maxIndex inclusive. tileIndex and itemIndex form the cursor that reset rewinds, and close closes
 * the inner source and rebuilds the tallies.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public final class TileIterator extends DataWrapper {
	private final short minIndex;
	private final short maxIndex;
	private byte[][] counts;
	private PrimitiveTable tileData;
	private PrimitiveTable cachedData;
	private Tile currentTileDef;
	private int tileIndex;
	private int itemIndex;
	private short level;
	private ObjectList tiles;
	
	public TileIterator(RaveIterator itemSource, int minIndex, int maxIndex) throws RaveException {
		super(itemSource);
		this.minIndex = (short)minIndex;
		// maxIndex is capped at 32767 so that the short cast cannot wrap negative.
		this.maxIndex = maxIndex > 32767 ? (short)32767 : (short)maxIndex;
		this.tileIndex = 0;
		this.itemIndex = 0;
		this.tileData = null;
		this.level = 0;
		this.initTiles();
	}

	@Override
	public void close() throws RaveException {
		super.close();
		this.initTiles();
	}
	
	private void initTiles() throws RaveException {
		this.tiles = this.loadTiles();
    	if(this.tiles == null) return;
		this.tileIndex = 0;
		this.itemIndex = 0;
		this.level = this.inner.getClassRef().level;
		this.counts = new byte[this.tiles.size][];
		for(int i = 0; i < this.tiles.size; i++) {
			Tile t = (Tile)this.tiles.elements[i];
			PrimitiveTable data = t.getTable(this.level);
			if(data != null) this.counts[i] = new byte[data.counts[0]];
			else this.counts[i] = null;
		}
		int lastTileIndex = 0;
		GeometrySink sink = this.inner.createOutput();
		// lastTileIndex remembers the previous item's tile, so consecutive items from the same
		// tile skip the linear search.
		while(this.inner.fill(sink)) {
			Tile t = (Tile)sink.owner;
			if((Tile)this.tiles.elements[lastTileIndex] != t) {
				int newTileIndex = -1;
				for(int j = 0; j < this.tiles.size; j++) {
					if((Tile)this.tiles.elements[j] == t) {
						newTileIndex = j;
						break;
					}
				}
				// Every item must belong to a tile in the loaded list; otherwise an Error is
				// thrown.
				if(newTileIndex < 0) throw new Error("Tile not found");
				lastTileIndex = newTileIndex;
			}
			long runlength = sink.getLong();
			// The unpacked index is 1-based: an unpacked value of 3 increments counts[tile][2].
			this.counts[lastTileIndex][Cluster.unpackIndex(runlength) - 1]++;
		}
		this.advanceToNextTile();
	}
	
	/**
	 * Skips tiles that have no table at the current level. If none remain, tileIndex equals the
	 * tile count and fill returns false.
	 */
	private void advanceToNextTile() {
		while(this.tileIndex < this.tiles.size) {
			this.tileData = ((Tile)this.tiles.elements[this.tileIndex]).getTable(this.level);
			if(this.tileData != null) break;
			this.tileIndex++;
		}
		if(this.tileIndex < this.tiles.size) {
			this.currentTileDef = (Tile)this.tiles.elements[this.tileIndex];
			this.cachedData = this.tileData;
		}
	}

	@Override
	public boolean fill(GeometrySink output) {
		while(this.tileIndex < this.tiles.size) {
			// Once a tile's items are exhausted, the cursor moves to the next tile that has a
			// table and restarts at item 0.
			if(this.itemIndex >= this.tileData.counts[0]) {
				this.tileIndex++;
				this.advanceToNextTile();
				this.itemIndex = 0;
				continue;
			}
			if(this.counts[this.tileIndex][this.itemIndex] >= this.minIndex
			&& this.counts[this.tileIndex][this.itemIndex] <= this.maxIndex)
			{
				output.assign(this.cachedData, this.currentTileDef, (short)0, this.itemIndex, (short)0, null);
				// itemIndex advances before returning, so the next fill call resumes after the
				// emitted item.
				this.itemIndex++;
				return true;
			}
			this.itemIndex++;
		}
		return false;
	}

	@Override
	public void reset() {
		this.tileIndex = 0;
		this.itemIndex = 0;
		this.advanceToNextTile();
	}
}
