/*
 * Produces tile batches in-process by rendering them on a pool of map workers built from
 * configuration. The constructor parses the tiling info, then builds one renderer and worker per
 * configured instance from the GeoMap sub-node and hands them to a named pool. produce and submit
 * both pass a TileJob to the pool. produce treats a job left without an image as a failure and
 * otherwise turns the job into a batch. shutdown stops the pool.
 */
package prirotor.server.impl;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * Produces tile batches locally with a pool of map workers.
 *
 * @see TileProducer
 */
public final class LocalTileProducer extends TileProducer {
    private static final Logger logger = LogManager.getLogger(
            "prirotor.server.mapmodule.tiling.producer.LocalTileProducer");

    /**
     * Package-visible so the registry can collect infos and use the name in log messages.
     */
    final @NonNull TileProducerInfo info;
    public final @NonNull MapWorkerPool pool;

    public LocalTileProducer(final @NonNull String name,
                             final @NonNull ConfigNode configNode,
                             final @NonNull SharedResources sharedResources)
            throws ConfigException2, RaveException {
        this.info = new TileProducerInfo(name, configNode);
        final ConfigNode mapConfig = configNode.getSubNode("GeoMap");

        // One renderer per worker
        final int nInstances = this.info.instances;
        final MapWorker[] mapWorkers = new MapWorker[nInstances];
        for(int threadI = 0; threadI < nInstances; ++threadI) {
            // Each worker gets its own geo map and renderer, so no renderer is shared between
            // workers.
            final MapRenderer mapRenderer = new MapRenderer(GeoUtils.createGeoMap(
                    mapConfig, new IdentityStringMapper(), new DatasetLookup(),
                    sharedResources));
            mapWorkers[threadI] = new MapWorker("TileProducer-" + name + "-" + threadI,
                                                mapRenderer);
        }

        this.pool = new MapWorkerPool("TileProducer-" + name, mapWorkers);
        logger.info("Started " + nInstances + " workers " + name);
    }

    @Override
    public final @NonNull TileProducerInfo getInfo() {
        return info;
    }

    @Override
    public final @NonNull TileBatch produce(final @NonNull TileCoordinate leftmost)
            throws IOException {
        final @NonNull TileJob job = new TileJob(this.info, leftmost);
        pool.processJob(job);
        // A null image after processJob counts as failure: the job's error message is logged and
        // rethrown as an IOException.
        if(job.image == null) {
            logger.error(job.errorMessage);
            throw new IOException("Failed to produce image: " + job.errorMessage);
        }
        return job.createStream();
    }

    public final void submit(final @NonNull TileJob job) {
        pool.processJob(job);
    }

    /**
     * Shuts down the worker pool.
     */
    public final void shutdown() {
        this.pool.shutdown();
    }
}
