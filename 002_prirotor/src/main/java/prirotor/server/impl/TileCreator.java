package prirotor.server.impl;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Helper class that creates and then stores tiles.
 *
 * @see TileProducer#produce(TileCoordinate)
 */
public final class TileCreator {
    private static final Logger logger = LogManager.getLogger(
            "prirotor.server.mapmodule.tiling.cacher.TileCreator");
    private final @NonNull TileProducer producer;
    final @NonNull TileRepository repository;
    private final TileLockTable tileLocks = new TileLockTable();

    public TileCreator(final @NonNull TileProducer producer,
                       final @NonNull TileRepository repository) {
        this.producer = producer;
        this.repository = repository;
    }

    /**
     * Ensures this creator's {@link #repository} contains the requested tile, <b>and all other tiles
     * produced in the same batch</b>.
     * See {@link TileProducer#produce(TileCoordinate)}.
     * <p>
     * This method is thread-safe and blocking.
     * Threads waiting for the same lower left tile return once it has been produced.
     *
     * @param tile Tile, either lower left one or in middle, will be addressed to lower left one.
     */
    public final void createTile(final @NonNull TileCoordinate tile)
            throws IOException, HttpStatusException {
        // All tiles of one batch share one lower left tile, so any tile of the batch produces the
        // whole batch.
        final TileProducerInfo producerInfo = producer.getInfo();
        final @NonNull TileCoordinate leftmost = lowerLeftTile(tile, producerInfo);
        if(logger.isDebugEnabled())
            logger.debug("Creating tile if not exist: (" + tile.toString() + ") with lower left tile: (" +
                                 leftmost.toString() + ") from " + producerInfo.name + ".");
        // Locking on the lower left tile makes concurrent requests for different tiles of the same
        // batch wait for one production.
        ensureTile(leftmost);
    }

    /**
     * Assumes a lower left coordinate, see {@link #lowerLeftTile}.
     */
    private void ensureTile(final @NonNull TileCoordinate leftmost) throws IOException, HttpStatusException {
        // Threads asking for the same batch get the same latch while it is in the table, so only
        // the first one produces.
        final @NonNull TileLatch latch = tileLocks.acquire(leftmost);
        synchronized(latch) {
            // A waiter that enters after the producer finished sees done and returns without
            // producing again; the producer releases the entry.
            if(latch.done) return;
            // A batch already stored, for example before a restart, is not produced again.
            if(repository.exists3(latch.tile)) {
                tileLocks.release(leftmost);
                return;
            }
            final @NonNull TileBatch output = producer.produce(latch.tile);
            output.storeTo(repository);
            latch.done = true;
        }
        // Reached only on success; a batch found already stored is released above. If produce or
        // storeTo throws, the latch stays in the table and later callers retry under it, because
        // done is still false.
        tileLocks.release(leftmost);
    }

    /**
     * Gives the lower-left tile of the batch that contains the given tile.
     */
    private static @NonNull TileCoordinate lowerLeftTile(final @NonNull TileCoordinate tile,
                                                          final @NonNull TileProducerInfo producerInfo) {
        // With 3 by 3 batches, tile (7, 4) maps to (6, 3).
        return new TileCoordinate(alignDown(tile.tx, producerInfo.columns),
                                  alignDown(tile.ty, producerInfo.rows),
                                  tile.zoomStep);
    }

    private static int alignDown(final int value, final int step) {
        return TileJob.alignDown(value, step);
    }

    /**
     * Gets the specified tile by reading it from the repository, without checking if the tile exists.
     */
    public final @Nullable TileData readTile(final @NonNull TileCoordinate tile)
            throws HttpStatusException {
        return repository.read(tile);
    }
}
