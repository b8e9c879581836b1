/*
 * Builds what one named WMS configuration needs. That is a pool of map workers, each with its own
 * GeoMap from the "GeoMap" sub-node and parameter handlers from the "ParameterHandler" nodes. It
 * also builds diagnostics info and a capabilities builder, both derived from the first worker's
 * map. With workerCount fixed at 1, the pool holds a single worker, and stop shuts that pool down.
 */
package prirotor.server.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.map.GeoMap;
import prirotor.misc.ConfigNode;

public final class WmsProducer {

	private final static Logger LOGGER = LogManager.getLogger("prirotor.server.mapmodule.wms.WmsProducer");
	/**
	 * The constructor reads mapWorkers[0] for mapSource and capabilities, so this must stay at
	 * least 1.
	 */
	private final int workerCount = 1;
	boolean logAccess = false;
	@NonNull public final String name;
	@NonNull final MapWorkerPool workers;
	@NonNull final MapInfo mapSource;
	@NonNull final WmsCapabilitiesBuilder capabilities;

	public WmsProducer(@NonNull String name, @NonNull ConfigNode config, int maxImageSide,
			@NonNull SharedResources sharedResources, @NonNull ClassLoader classLoader)
				throws ConfigException2, RaveException, ClassNotFoundException, InstantiationException,
				IllegalAccessException {

		this.name = name;
		ConfigNode mapConfig = config.getSubNode("GeoMap");
		// Stays false when the config has no logAccess value.
		logAccess = config.getValue("logAccess", logAccess);
		ConfigNode[] parameterHandlerConfigs = config.getSubNodes("ParameterHandler");
		ParameterHandlers.ParameterHandlerFactory parameterHandlerFactory =
				new ParameterHandlers.ParameterHandlerFactory(parameterHandlerConfigs, classLoader);
		final String workersName = "WmsProducer-" + this.name;
		MapWorker[] mapWorkers = new MapWorker[workerCount];
		for (int i = 0; i < workerCount; i++) {
			// Each worker gets a fresh string mapper and dataset lookup; sharedResources is the
			// only object passed to every map.
			IdentityStringMapper stringMapper = new IdentityStringMapper();
			DatasetLookup datasetLookup = new DatasetLookup();
			GeoMap geomap = GeoUtils.createGeoMap(mapConfig, stringMapper, datasetLookup, sharedResources);
			MapRenderer mapRenderer = new MapRenderer(geomap);
			// The handlers are bound to the renderer's map, so each worker's parameters affect
			// only its own map.
			ParameterHandlers parameterHandler = parameterHandlerFactory.createHandlers(mapRenderer.map);
			mapWorkers[i] = new MapWorker(workersName + "-" + i, mapRenderer, parameterHandler);
		}
		this.workers = new MapWorkerPool(name, mapWorkers);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Started " + workerCount + " workers " + name);
		}
		GeoMap mapSource = mapWorkers[0].getMap();
		this.mapSource = new MapInfo(mapSource);
		ConfigNode[] projectionConfigs = config.getSubNodes("Projection");
		this.capabilities = new WmsCapabilitiesBuilder(mapSource, projectionConfigs, maxImageSide);
	}

	public final void stop() {
		try {
			// Any shutdown exception is logged rather than propagated, so a caller stopping
			// several producers carries on.
			workers.shutdown();
		} catch (Exception ex) {
			LOGGER.error("Failed to stop map workers.", ex);
		}
	}

}
