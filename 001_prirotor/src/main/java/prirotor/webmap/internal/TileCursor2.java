/*
 * Walks the tiles from getSource twice. initTiles runs the inner cursor once to count, per tile,
 * the inner results on each sample. fillBuilder then binds each sample whose count lies between
 * the two bounds. close recounts from scratch, while reset only restarts the walk.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

/**
 * A cursor that enumerates the samples of each tile whose count, taken
 * over the inner cursor, lies within a range.
 */
public final class TileCursor2 extends DelegatingNode {
  private final short minCount;
  private final short maxCount;
  private short level;
  private ObjectList tiles;
  private byte[][] counts;

  private int tileIndex;
  private int sampleIndex;

  private InstanceData currentGrid;
  private TileNode currentTile;
  private InstanceData currentLevel;

  public TileCursor2(Cursor2 inner, int maxCount, int minCount) throws RaveException {
    super(inner);
    this.maxCount = (short)maxCount;
    // minCount is capped at 32767 so the short cast cannot wrap; maxCount is cast without a cap.
    this.minCount = (minCount > 32767) ? 32767 : (short)minCount;
    tileIndex = sampleIndex = 0;
    currentGrid = null;

    level = 0;
    initTiles();
  }

  public void close() throws RaveException {
    super.close();
    initTiles();
  }

  private void initTiles() throws RaveException {
    tiles = getSource();
    if (tiles == null) return;
    tileIndex = sampleIndex = 0;
    level = inner.getClassInfo().typeCode;
    counts = new byte[tiles.size][];
    for (int i = 0; i < tiles.size; ++i) {
      InstanceData level = ((TileNode)tiles.elements[i]).findRecordByType(this.level);
      if (level != null) counts[i] = new byte[level.counts[0]];
      else counts[i] = null;
    }
    // First pass over the inner cursor counts the samples of each tile
    int eventCount = 0;
    GeometryBuilder builder = inner.createBuilder();
    while (inner.fillBuilder(builder)) {
      TileNode n = (TileNode)builder.strings;
      int k = eventCount;
      // The tile matched last is checked first, and only on a miss are the tiles scanned from
      // index 0; a tile not in the list raises Error.
      if (tiles.elements[k] != n) {
        for (k = 0; ; ++k) {
          if (k >= tiles.size) throw new Error("Tile not found");
          if (tiles.elements[k] == n) break;
        }
      }
      eventCount = k;
      // keyIndex is treated as 1-based. Each per-sample count is a byte, so the 128th hit wraps it
      // to -128.
      this.counts[k][Cluster.keyIndex(builder.getLong()) - 1]++;
    }
    seekNextTile();
  }

  private void seekNextTile() {
    while (tileIndex < tiles.size) {
      currentGrid = ((TileNode)tiles.elements[tileIndex]).findRecordByType(level);
      if (currentGrid != null) break;
      tileIndex++;
    }
    if (tileIndex < tiles.size) {
      currentTile = (TileNode)tiles.elements[tileIndex];
      currentLevel = currentGrid;
    }
  }

  public boolean fillBuilder(GeometryBuilder builder) {
    while (tileIndex < tiles.size) {
      if (sampleIndex >= currentGrid.counts[0]) {
        tileIndex++;
        seekNextTile();
        sampleIndex = 0;
        continue;
      }

      byte[] eventCounts = counts[tileIndex];
      // A sample is emitted only when its count is at least maxCount and at most minCount; with
      // maxCount 2 and minCount 5, counts 2 to 5 pass.
      if (eventCounts[sampleIndex] < maxCount || eventCounts[sampleIndex] > minCount) {
        sampleIndex++;
        continue;
      }

      builder.bindAll(currentLevel, currentTile, (short)0, sampleIndex, (short)0, null);
      sampleIndex++;
      return true;
    }

    return false;
  }

  public void reset() {
    tileIndex = 0;
    sampleIndex = 0;
    seekNextTile();
  }
}
