package prirotor.server.impl;

import java.io.IOException;

/**
 * Produces batches of tiles.
 *
 * @see LocalTileProducer
 * @see HttpTileProducer
 */
public abstract class TileProducer {
    /**
     * Gets the tiling info of this producer.
     */
    public abstract TileProducerInfo getInfo();

    /**
     * Produces the <b>batch of</b> tiles that has the given tile as its lower left tile.
     */
    public abstract TileBatch produce(TileCoordinate leftmost)
            throws IOException;
}
