package prirotor.server.impl;

import prirotor.misc.ConfigNode;

/**
 * Interface for classes able to return configuration data.
 */
public interface ConfigSupplier
{
/**
 * Returns configuration data.
 * 
 * @return the configuration data
 */
public ConfigNode getConfig();

}
