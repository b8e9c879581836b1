/*
 * Builds one map producer from its configuration node. It reads the output settings, loads the
 * parameter handler classes once, and creates a MapWorkerPool of workerCount MapWorker objects.
 * Each worker has its own MapRenderer over a GeoMap from its own createGeoMap call, plus its own
 * handler instances. The description exposed as map is taken from the first worker's map. stop
 * shuts the pool down and logs failures instead of throwing them.
 */
package prirotor.server.impl;

import java.awt.Color;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.ParameterHandlers.ParameterHandlerFactory;

public final class MapProducerInfo {

	private static final Logger logger = LogManager.getLogger("prirotor.server.mapmodule.mapproducer.MapProducerInfo");
	
	final MapWorkerPool workers;
	
	final MapInfo map;
	
	public final String name;
	
	public final String imageFormat;
	
	final double coordFactor;
	
	Color background = null;
	
	final boolean logAccess;
	
	private final int workerCount;
	
	public MapProducerInfo(ConfigNode config, ClassLoader loader, SharedResources resources, String defaultName) throws ConfigException2, ClassNotFoundException, InstantiationException, IllegalAccessException, RaveException {
		super();
		
		// Get the name
		this.name = defaultName == null ? config.getValue("name") : defaultName;
		
		// Create Parameterhandlers to be used
		ConfigNode[] parameterHandlersConfig = config.getSubNodes(MapProducers.SUB_NODE_PARAM_HANDLER);
		// Handler classes are loaded once here; each worker below receives new instances from this
		// factory.
		ParameterHandlerFactory parameterHandlerBuilder = new ParameterHandlerFactory(parameterHandlersConfig, loader);
		
		// Read parameters
		this.imageFormat = config.getValue("imageFormat", MapProducers.DEFAULT_FORMAT);
		this.coordFactor = config.getValue("coordFactor", MapProducers.DEFAULT_COORD_FACTOR); 
		this.workerCount = config.getValue("nInstances", MapProducers.DEFAULT_INSTANCES);
		// At least one worker is needed, because workers[0] is read at the end of the constructor.
		if (this.workerCount <= 0)
			throw new ConfigException2("nInstances must be larger than 0: " + this.name);
		this.logAccess = config.getValue("logAccess", MapProducers.DEFAULT_LOG_ACCESS);
		
		// Optional background colour
		String backgroundColorSpec = config.getValue("background", (String) null);
		// Without a background entry the colour stays null.
		if (backgroundColorSpec != null)
			this.background = StyleParser.parseColor(backgroundColorSpec);
		
		// Create the map workers
		ConfigNode geomapNode = config.getSubNode("GeoMap");
		String threadName = "MapProducer-" + this.name;
		MapWorker[] workers = new MapWorker[this.workerCount];
		for (int i = 0; i < this.workerCount; i++) {
			MapRenderer renderer = new MapRenderer(GeoUtils.createGeoMap(geomapNode, new IdentityStringMapper(), new DatasetLookup(), resources));
			workers[i] = new MapWorker(threadName + "-" + i, 
				renderer, 
				parameterHandlerBuilder.createHandlers(renderer.map)
			);
		}
		this.workers = new MapWorkerPool(threadName, workers);
		
		if (logger.isDebugEnabled())
			logger.debug("Started " + this.workerCount + " workers " + threadName);
		
		// workerCount is at least 1 here, so index 0 exists.
		this.map = new MapInfo(workers[0].getMap());
	}
	
	public final void stop() {
		try {
			this.workers.shutdown();
		} catch (Exception e) {
			logger.error("Failed to stop map workers.", e);
		}
	}
	
	
}
