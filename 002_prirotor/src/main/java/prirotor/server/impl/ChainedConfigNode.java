/*
 * Layers two ConfigNode objects so that each value lookup tries the primary first and goes to the
 * fallback only when the primary lacks the name. The typed getters check hasValue on the primary,
 * then on the fallback, and otherwise return the caller's default. Sub-node lookups fall back when
 * the primary returns null, and absolutePath also falls back when the primary returns an empty
 * string. The name and the name enumeration come from the primary alone, while getContents joins
 * both nodes. Both nodes are fixed at construction.
 */
package prirotor.server.impl;

import java.util.Enumeration;

import prirotor.misc.ConfigNode;

/**
 * Returns primary config unless value does not exist in the primary.
 */
public final class ChainedConfigNode implements ConfigNode {

    /**
     * Consulted first for every lookup; its name and name list stand for the whole chain.
     */
    private final ConfigNode primary;
    /**
     * Reached only for names the primary lacks, or when a primary sub-node or path lookup gives
     * nothing back.
     */
    private final ConfigNode fallback;

    public ChainedConfigNode(ConfigNode primary, ConfigNode fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public final String getName() {
        return primary.getName();
    }

    @Override
    public final String getValue(String name) throws ConfigException2 {
        // This overload has no default. A name missing from both nodes still goes to the fallback,
        // so the fallback's own handling of an unknown name decides the outcome.
        if (primary.hasValue(name)) {
            return primary.getValue(name);
        } else {
            return fallback.getValue(name);
        }
    }

    @Override
    public final String getAbsolutePathValue(String name) throws ConfigException2 {
        if (primary.hasValue(name)) {
            return primary.getAbsolutePathValue(name);
        } else {
            return fallback.getAbsolutePathValue(name);
        }
    }

    @Override
    public final String getValue(String name, String defaultValue) {
        // Tests the fallback's hasValue itself before reading. Any ConfigException2 from either
        // node becomes defaultValue, so this overload never throws it.
        try {
            if (primary.hasValue(name)) {
                return primary.getValue(name);
            } else {
                if (!fallback.hasValue(name)) {
                    return defaultValue;
                }
                return fallback.getValue(name);
            }
        } catch (ConfigException2 e) {
            return defaultValue;
        }
    }

    @Override
    public final String[] getValue(String name, String[] defaultValues) {
        // The caller's default goes to whichever node holds the name, so that node decides how to
        // treat a value it cannot convert. The chain returns the default itself only when neither
        // node has the name.
        if (primary.hasValue(name)) {
            return primary.getValue(name, defaultValues);
        } else
        if (fallback.hasValue(name)) {
            return fallback.getValue(name, defaultValues);
        } else {
            return defaultValues;
        }
    }

    @Override
    public final float getValue(String name, float defaultValue) {
        if (primary.hasValue(name)) {
            return primary.getValue(name, defaultValue);
        } else
        if (fallback.hasValue(name)) {
            return fallback.getValue(name, defaultValue);
        } else {
            return defaultValue;
        }
    }

    @Override
    public final double getValue(String name, double defaultValue) {
        if (primary.hasValue(name)) {
            return primary.getValue(name, defaultValue);
        } else
        if (fallback.hasValue(name)) {
            return fallback.getValue(name, defaultValue);
        } else {
            return defaultValue;
        }
    }

    @Override
    public final Enumeration getNames() {
        // Lists only the primary's names. Names present only in the fallback are still readable
        // through getValue and hasValue, but they do not appear here.
        return primary.getNames();
    }

    @Override
    public final int getValue(String name, int defaultValue) {
        if (primary.hasValue(name)) {
            return primary.getValue(name, defaultValue);
        } else
        if (fallback.hasValue(name)) {
            return fallback.getValue(name, defaultValue);
        } else {
            return defaultValue;
        }
    }

    @Override
    public final boolean getValue(String name, boolean defaultValue) {
        if (primary.hasValue(name)) {
            return primary.getValue(name, defaultValue);
        } else
        if (fallback.hasValue(name)) {
            return fallback.getValue(name, defaultValue);
        } else {
            return defaultValue;
        }
    }

    @Override
    public final boolean hasValue(String name) {
        if (primary.hasValue(name) || (fallback.hasValue(name))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final String getContents() {
        // The primary's contents come first, followed directly by the fallback's, with no
        // separator.
        return primary.getContents() + fallback.getContents();
    }

    @Override
    public final ConfigNode getSubNode(String name) throws ConfigException2 {
        ConfigNode n;
        // Only null counts as not found. A non-null result from the primary is returned without
        // consulting the fallback.
        n = primary.getSubNode(name);
        if (n == null) {
            n = fallback.getSubNode(name);
        }
        return n;
    }

    @Override
    public final ConfigNode[] getSubNodes(String name) throws ConfigException2 {
        ConfigNode n[];
        // Same rule for arrays: an empty but non-null array from the primary is returned as is.
        n = primary.getSubNodes(name);
        if (n == null) {
            n = fallback.getSubNodes(name);
        }
        return n;
    }

    @Override
    public final ConfigNode[] getSubNodes() throws ConfigException2 {
        ConfigNode n[];
        n = primary.getSubNodes();
        if (n == null) {
            n = fallback.getSubNodes();
        }
        return n;
    }

    @Override
    public final String absolutePath(String contentsPath) {
        String n;
        n = primary.absolutePath(contentsPath);
        // An empty string counts as unresolved here as well, unlike the sub-node lookups, which
        // test only for null.
        if (n == null || n.length() == 0) {
            n = fallback.absolutePath(contentsPath);
        }
        return n;
    }

}
