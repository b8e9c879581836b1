/*
 * Declares lookups that resolve a key against request parameters into one config node, several
 * nodes, or raw values, each free to throw.
 */
package prirotor.server.impl;

import prirotor.misc.ConfigNode;

public interface NodeResolver {
	ConfigNode resolveNode(ConfigNode requestParams, String key) throws Exception;
	ConfigNode[] resolveNodes(ConfigNode requestParams, String key) throws Exception;
	Object[] resolveValues(ConfigNode requestParams, String key) throws Exception;
}
