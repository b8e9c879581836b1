/*
 * Registry of WmsProducer instances keyed by name. It is filled at construction from config nodes
 * that point to XML configuration files, and from optional meta services that carry their own
 * XmlConfig. A producer that fails to build is logged and skipped, so the registry can end up
 * smaller than its inputs. Only an unreadable "configuration" path aborts construction.
 * getProducer returns null for unknown names.
 */
package prirotor.server.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

public final class WmsProducers {

	private static final Logger LOGGER = LogManager.getLogger("prirotor.server.mapmodule.wms.WmsProducers");
	/**
	 * A ConcurrentHashMap, read by request threads through getProducer and getNames.
	 */
	public final ConcurrentHashMap<String,WmsProducer> producersByName = new ConcurrentHashMap<>();
	@NonNull public final Cursor<AliasConfig> resourceRegistry;

	public WmsProducers(ConfigNode[] nodes, List<MetaService> metas, @NonNull ClassLoader classLoader,
			@NonNull Cursor<AliasConfig> resourceRegistry, int maxImageSide,
			@NonNull SharedResources sharedResources) throws ConfigException2 {
		this.resourceRegistry = resourceRegistry;
		for (ConfigNode entry : nodes) {
			String configId = null;
			try {
				configId = entry.getAbsolutePathValue("configuration");
			} catch (Exception e) {
				// Unlike producer failures further down, this error stops the whole constructor,
				// with the message tied to the offending node.
				throw new LocatedConfigException(entry, e.getMessage());
			}
			try {
				XmlConfig wmsConfig = new XmlConfig(configId, "WmsProducer");
				String name = wmsConfig.getValue("name");
				// Example: a second "world" becomes "world.0" and a third becomes "world.1", since
				// uniqueName counts up until it finds a name that is not taken.
				if (producersByName.keySet().contains(name)) {
					name = uniqueName(producersByName.keySet(), name);
				}
				WmsProducer producer = new WmsProducer(name, wmsConfig, maxImageSide, sharedResources, classLoader);
				producersByName.put(name, producer);
			} catch (Exception e) {
				LOGGER.error("Initialization of WMS configuration " + configId + " failed.", e);
			}
		}
		if (metas != null) {
			for (MetaService meta : metas) {
				String name = meta.getName();
				XmlConfig metaConfig = meta.config;
				// A null config is recorded on the meta's error field and skipped without logging.
				if (metaConfig == null) {
					meta.error = "ERROR: Config is null.";
					continue;
				}
				try {
					// Meta names are not deduplicated, so put replaces any producer already stored
					// under the same name.
					producersByName.put(name, new WmsProducer(name, metaConfig, maxImageSide, sharedResources,
							classLoader));
				} catch (Exception e) {
					LOGGER.error("Initialization of WMS meta configuration " + meta.getFilePath() + " failed.", e);
				}
			}
		}
	}

	private static @NonNull String uniqueName(@NonNull Set<String> keys, @NonNull String name) {

		int i = 0;
		String newName;
		do {
			newName = name + "." + i;
			i++;
		} while (keys.contains(newName));
		LOGGER.warn("Multiple producers with name " + name + ", using " + newName + " instead.");
		return newName;
	}

	public final @NonNull Collection<String> getNames() {
		// An unmodifiable view over the live key set, so it reflects later additions.
		return Collections.unmodifiableCollection(producersByName.keySet());
	}

	public final @Nullable WmsProducer getProducer(@NonNull String name) {
		return producersByName.get(name);
	}
}
