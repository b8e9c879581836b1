/*
 * Builds and holds every map producer the server offers, keyed by name, from configuration nodes
 * and then from optional meta services. A config node with aliasFor only registers an alias
 * through the aliases cursor; any other node becomes a MapProducerInfo. A duplicate name keeps the
 * first producer. A producer that fails to build is logged and left out, so the remaining ones
 * still load. After loading, the cursor is closed to save the aliases; resolveAlias and
 * getProducer then serve lookups.
 */
package prirotor.server.impl;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

public final class MapProducers {
	
	private static final Logger logger = LogManager.getLogger("prirotor.server.mapmodule.mapproducer.MapProducers");
	
	/**
	 * next() gives the alias table and close() saves it.
	 */
	public final Cursor<AliasConfig> aliases;
	
	/**
	 * Filled only in the constructor and read afterwards by getProducer.
	 */
	public final ConcurrentHashMap<String, MapProducerInfo> producersByName = new ConcurrentHashMap<>();
	
	public final static String SUB_NODE_PARAM_HANDLER = "ParameterHandler";
	
	public final static String DEFAULT_FORMAT = "png";
	
	public final static double DEFAULT_COORD_FACTOR  = 1;
	
	public final static int DEFAULT_INSTANCES = 1;
	
	public final static boolean DEFAULT_LOG_ACCESS = false;

	public MapProducers(@NonNull ConfigNode[] producerConfigs, @Nullable List<MetaService> metaServices, @NonNull ClassLoader loader, @NonNull Cursor<AliasConfig> aliases, SharedResources resources) {
		super();
		
		this.aliases = aliases;
		
		// Load all map services from the configs
		for (int i = 0; i < producerConfigs.length; i++) {
			ConfigNode config = producerConfigs[i];
			
			try {
				String name = config.getValue("name");
				// Alias nodes build no producer; e.g. name "b" with aliasFor "a" only records b as
				// an alias of a.
				if (config.hasValue("aliasFor")) {
					String aliasFor = config.getValue("aliasFor");
					AliasEntry entry = new AliasEntry(aliasFor, name);
					this.aliases.next().addAlias(name, entry);
				} else {
					if (this.producersByName.containsKey(name))
						logger.error("Multiple producers with name " + name + ", only first one used.");
					else {
						MapProducerInfo producer = new MapProducerInfo(config, loader, resources, null);
						this.producersByName.put(name, producer);
					}
				}
			} catch (Exception e) {
				// Any exception, including a missing name, is caught per node so the loop
				// continues with the next config.
				logger.error(e.getMessage(), e);
				String name = config.getValue("name", "<unknown>");
				logger.error("Initialization of map " + name + " failed, map not available.");
			}
		}
		// Load the services defined by the meta services
		if (metaServices != null)
			for (MetaService service : metaServices) {
				String name = service.getName();

				// Meta services are loaded after the config nodes, so a config producer wins a
				// name clash.
				if (this.producersByName.containsKey(name))
					logger.error("Multiple producers with name " + name + ", only first one used.");
				else {
					try {
						MapProducerInfo info = new MapProducerInfo(service.config, loader, resources, name);
						this.producersByName.put(name, info);
					} catch (Exception e) {
						logger.error(e.getMessage(), new LocatedConfigException(service.config, e.getMessage()));
						logger.error("Initialization of map " + name + " failed, map not available.");
					}
				}
			}
		
		// Save the aliases
		try {
			// Runs even when some producers failed, so the aliases collected so far are still
			// saved.
			this.aliases.close();
		} catch (WrappedServerException e) {
			logger.error(e.getMessage(), e);
			logger.error("Failed ot save map producers aliases.");
		}
	}
	
	public final String resolveAlias(String name) {
		// A name without an alias comes back unchanged; e.g. "b" resolves to "a", while "c" stays
		// "c".
		String real = this.aliases.next().getAliasFor(name);
		return real != null ? real : name;
	}
	
	public final MapProducerInfo getProducer(@NonNull String name) {
		// Returns null for an unknown name; alias names are never keys here, so an alias must go
		// through resolveAlias to find its producer.
		return this.producersByName.get(name);
	}

}
