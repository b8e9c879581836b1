/*
 * Builds local tile producers and indexes them by name in a concurrent map. The constructor
 * creates one producer per map config and one per meta service, logging and skipping each failure,
 * duplicate names included. createProducer is synchronized and uses putIfAbsent, so the first
 * producer under a name stays. A losing duplicate has its pool shut down before the error is
 * thrown. getInfos and shutdownAll walk every registered producer.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Stores all available map services.
 *
 * @see TileProducer
 */
public final class TileProducerRegistry {
    private static final Logger logger = LogManager.getLogger(
            "prirotor.server.mapmodule.tiling.producer.TileProducers");

    /**
     * Maps producer names to their producers.
     */
    public final ConcurrentHashMap<String, LocalTileProducer> producers =
            new ConcurrentHashMap<>();

    public TileProducerRegistry() {}

    /**
     * Reads all mapproducer configurations and fills {@link #producers}.
     */
    public TileProducerRegistry(final ConfigNode[] mapConfigs,
                                final List<MetaService> cacherServices,
                                final SharedResources sharedRes) {
        for(final ConfigNode config : mapConfigs)
            try {
                // Config nodes supply their own name, whereas services use the service name.
                createProducer(config.getValue("name"), config, sharedRes);
            } catch(Exception e) {
                logger.error(e.getMessage(), e);
                logger.error("Initialization of map " +
                                     config.getValue("name", "<unknown>") +
                                     " failed, map not available.");
            }
        // cacherServices may be null, in which case only the config nodes are used.
        if(cacherServices != null)
            for(final MetaService cacherService : cacherServices)
                try {
                    addProducer(cacherService, sharedRes);
                } catch(Exception e) {
                    logger.error(e.getMessage(), e);
                    logger.error("Initialization of map " +
                                         cacherService.getName() +
                                         " failed, map not available.");
                }
    }

    /**
     * Instantiates a producer for this map service.
     */
    public final void addProducer(
            final @NonNull MetaService mapService,
            final @NonNull SharedResources sharedResources)
            throws RaveException, ConfigException2 {
        final @Nullable XmlConfig config = mapService.config;
        if(config == null) {
            // A service without config gets an error text on itself and is skipped without
            // throwing.
            mapService.error = "ERROR: Config is null.";
            return;
        }
        createProducer(mapService.getName(), config, sharedResources);
    }

    /**
     * Instantiates this map.
     * <b>Private.</b> Use {@link #addProducer} instead.
     */
    private synchronized void createProducer(
            final @NonNull String name,
            final @NonNull ConfigNode config,
            final @NonNull SharedResources sharedRes)
            throws ConfigException2, RaveException {
        // The producer and all its workers are built before the name check, so a duplicate still
        // starts workers that are then shut down.
        final @NonNull LocalTileProducer info = new LocalTileProducer(name, config, sharedRes);
        if(null != producers.putIfAbsent(name, info)) {
            info.pool.shutdown();
            throw new RaveException("Multiple producers with name " + name + ", only first one used.");
        }
    }

    /**
     * Gets the tiling info of all producers.
     */
    public final @NonNull Iterable<@NonNull TileProducerInfo> getInfos() {
        // Returns a new list, so producers registered later do not appear in it.
        final List<TileProducerInfo> outputs = new ArrayList<>();
        for(final LocalTileProducer producer : producers.values())
            outputs.add(producer.info);
        return outputs;
    }

    public final @Nullable LocalTileProducer getProducer(final @NonNull String name) {
        return producers.get(name);
    }

    public final void shutdownAll() {
        // Each shutdown has its own try, so one failing pool does not stop the rest; producers
        // stay in the map afterwards.
        for(final LocalTileProducer producer : this.producers.values())
            try {
                producer.pool.shutdown();
            } catch(final Exception e) {
                logger.error("Failed to destroy tile producer " + producer.info.name + ".", e);
            }
    }
}
