/*
 * Turns loaded handler descriptions into ready handler instances for one GeoMap.
 * ParameterHandlerFactory reads the config once, loading every handler class into an immutable
 * list of ParameterHandlerInfo. createHandlers then builds a new ParameterHandlers for each map,
 * creating each class through its no-argument constructor and calling initMap with the map and its
 * arguments. empty gives a set with no handlers.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.map.GeoMap;
import prirotor.misc.ConfigNode;
import prirotor.server.mapmodule.ParameterHandler;

public final class ParameterHandlers {
	
	private static final Logger logger = LogManager.getLogger("prirotor.server.mapmodule.mapproducer.ParameterHandlers");
	
	/**
	 * Immutable, and in the same order as the handler config nodes.
	 */
	@NonNull
	public final List<ParameterHandler> handlers; 
	
	private ParameterHandlers() {
		super();
		this.handlers = ImmutableList.of();
	}
	
	private ParameterHandlers(@NonNull GeoMap map, @NonNull List<ParameterHandlerInfo> handlerInfos) throws InstantiationException, IllegalAccessException {
		super();
		
		ImmutableList.Builder<ParameterHandler> handlers = ImmutableList.builder();
		for (ParameterHandlerInfo info : handlerInfos) {
			if (ParameterHandlerInfo.logger.isDebugEnabled())
				ParameterHandlerInfo.logger.debug("Creating parameter handler instance for " + info.handlerClass);
			// The class needs an accessible no-argument constructor and must implement
			// ParameterHandler, or the cast throws ClassCastException.
			ParameterHandler handler = (ParameterHandler) info.handlerClass.newInstance();
			
			if (ParameterHandlerInfo.logger.isDebugEnabled())
				ParameterHandlerInfo.logger.debug("Initializing parameter handler for " + info.handlerClass);
			// An exception from any handler aborts the constructor, so no partial handler list is
			// returned.
			handler.initMap(map, info.arguments);
			
			handlers.add(handler);
		}
		this.handlers = handlers.build();
	}
	
	@NonNull
	public static ParameterHandlers empty() {
		return new ParameterHandlers();
	}
	
	public final static class ParameterHandlerFactory {
		
		@NonNull private final ImmutableList<ParameterHandlerInfo> handlerInfos;
		
		public ParameterHandlerFactory(@NonNull ConfigNode[] config, @NonNull ClassLoader loader) throws ConfigException2, ClassNotFoundException {
			super();
			
			if (logger.isDebugEnabled())
				logger.debug("Creating " + config.length + " parameter handler(s).");

			// Loading the classes here means a missing class fails before any worker is built.
			this.handlerInfos = readHandlerInfos(config, loader);
		}
		
		@NonNull private static ImmutableList<ParameterHandlerInfo> readHandlerInfos(@NonNull ConfigNode[] config, @NonNull ClassLoader loader) throws ConfigException2, ClassNotFoundException {
			ImmutableList.Builder<ParameterHandlerInfo> builder = ImmutableList.builder();
			for (ConfigNode node : config)
				builder.add(new ParameterHandlerInfo(node, loader));
			return builder.build();
		}
		
		@NonNull public final ParameterHandlers createHandlers(@NonNull GeoMap map) throws InstantiationException, IllegalAccessException {
			// Every call creates new handler instances, so separate maps never share a handler
			// object.
			return new ParameterHandlers(map, this.handlerInfos);
		}
		
	}

}
