/*
 * Builds a tree of in-memory config nodes through chained calls, where each builder wraps one node
 * and returns itself or a child builder. Child nodes are attached to their parent when they are
 * created, and getParent climbs back up the chain.
 */
package prirotor.server.impl;

import prirotor.misc.ConfigNode;

public class ConfigBuilder {

    private final MemoryConfigNode config;
    /**
     * Null only for the root builder made by create.
     */
    private final ConfigBuilder parent;

    private ConfigBuilder(String name) {
        this(new MemoryConfigNode(name), null);
    }

    private ConfigBuilder(MemoryConfigNode home, ConfigBuilder parent) {
        this.config = home;
        this.parent = parent;
    }

    public static ConfigBuilder create(String name) {
        return new ConfigBuilder(name);
    }

    /**
     * The node is attached before the child builder is returned, so properties set later on the
     * child show up in this tree.
     */
    public ConfigBuilder createChild(String name) {
        MemoryConfigNode node = new MemoryConfigNode(name);
        this.config.addSubNode(node);
        return new ConfigBuilder(node, this);
    }

    public ConfigBuilder getParent() {
        return this.parent;
    }

    public ConfigBuilder setProperty(String name, String value) {
        this.config.putValue(name, value);
        return this;
    }

    /**
     * A null value skips putValue, so any earlier value under that name stays.
     */
    public ConfigBuilder setPropertyIfNotNull(String name, String value) {
        if (value != null) {
            this.config.putValue(name, value);
        }
        return this;
    }

    public ConfigNode getNode() {
        return this.config;
    }

    public ConfigBuilder setNode(ConfigNode node) {
        this.config.addSubNode(node);
        return this;
    }

    /**
     * A null name changes nothing; otherwise the node's contents field is overwritten.
     */
    public ConfigBuilder setName(String name) {
        if (name != null) {
            this.config.contents = name;
        }
        return this;
    }
}
