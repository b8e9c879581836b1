package prirotor.server.impl;

import prirotor.misc.ConfigNode;

/** Component configurable from a config node. */
public interface ConfigLoader extends ConfigSupplier {

	/** Updates configuration. */
	void load(ConfigNode config) throws ConfigException2;
}
