package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;

import org.apache.commons.collections.iterators.IteratorEnumeration;

import prirotor.misc.ConfigNode;

/**
 * Provide values for a configuration node found in a map.
 * <p>
 * Values are provided by "resolving" objects found in the node.
 */
public final class MapConfigNode implements ConfigNode {

    /**
     * The values within the node. The values are represented as objects and are
     * converted to a specific form, such as a number, a string or an array when
     * required.
     */
    private final Map<String, Object> values;

    /**
     * The name associated with this configuration node.
     */
    private final String name;

    /**
     * Indicates whether keys should be case insensitive (true) or if they
     * should be stored in their received case (false).
     */
    private final boolean caseInsensitive;

    /**
     * Create a new configuration node that provides access to items in a map.
     *
     * @param values the map with values to provide access to
     * @param name the name identifying this node
     * @param caseInsensitive true if keys are case insensitive and therefore
     * stored in all capital letters
     */
    public MapConfigNode(Map<String, Object> values, String name, boolean caseInsensitive) {
        this.values = values;
        this.name = name;
        this.caseInsensitive = caseInsensitive;
    }

    /**
     * Get the value named "contents".
     *
     * @return the contents, or the empty string if there are none
     */
    @Override
    public String getContents() {
        try {
            // Any failure, including a missing value, yields the empty string.
            return getValue("contents");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Find the sub node with the specified name.
     *
     * @param name the name of the sub node
     * @return the sub node
     * @throws ConfigException2 if an exception were encountered when resolving
     * the sub node
     */
    @Override
    public ConfigNode getSubNode(String name) throws ConfigException2 {
        // The value is cast to NodeResolver without a check, so a plain value under this name
        // fails with ClassCastException instead of ConfigException2.
        NodeResolver resolver = (NodeResolver) values.get(normalizeKey(name));
        try {
            return resolver.resolveNode(this, this.name);
        } catch (Exception ex) {
            // Only the message is kept; the original cause is not passed on.
            throw new ConfigException2(ex.getMessage());
        }
    }

    /**
     * Returns the key in the correct case according to the
     * {@link #caseInsensitive} property.
     *
     * @param key the key as given
     * @return the key as stored in the map
     */
    private String normalizeKey(String key) {
        // With case-insensitive keys every lookup uses upper case, so keys in the map are expected
        // in upper case.
        return this.caseInsensitive ? key.toUpperCase() : key;
    }

    /**
     * Find all sub nodes with the specified name.
     *
     * @param name the name of the sub nodes
     * @return all sub nodes with the name
     * @throws ConfigException2 if an exception were encountered when resolving
     * the sub nodes
     */
    @Override
    public ConfigNode[] getSubNodes(String name) throws ConfigException2 {
        NodeResolver resolver = (NodeResolver) values.get(normalizeKey(name));
        try {
            return resolver.resolveNodes(this, this.name);
        } catch (Exception ex) {
            throw new ConfigException2(ex.getMessage());
        }
    }

    /**
     * Collects the nodes of every NodeResolver value in map order; plain values are skipped.
     */
    @Override
    public ConfigNode[] getSubNodes() throws ConfigException2 {
        Enumeration<String> names = getNames();
        ArrayList<ConfigNode> nodes = new ArrayList<>();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // Names come from the map's own keys, already in their stored case.
            Object value = values.get(normalizeKey(name));
            if (value instanceof NodeResolver) {
                NodeResolver resolver = (NodeResolver) value;
                try {
                    nodes.addAll(Arrays.asList(resolver.resolveNodes(this, this.name)));
                } catch (Exception ex) {
                    throw new ConfigException2(ex.getMessage());
                }
            }
        }
        return nodes.toArray(new ConfigNode[0]);
    }

    /**
     * Get a named value as a string
     *
     * @param name the name of the value
     * @return the value parsed as a string
     * @throws ConfigException2 if the value does not exist
     */
    @Override
    public String getValue(String name) throws ConfigException2 {
        Object value = values.get(normalizeKey(name));
        if (value == null) {
            throw new ConfigException2("No value named " + name + " in config.");
        }
        return value.toString();
    }

    /**
     * Get a named value as a string with default
     *
     * @param name the name of the value
     * @param defaultValue the default value, to be returned if the value does
     * not exist
     * @return the value parsed as a string
     */
    @Override
    public String getValue(String name, String defaultValue) {
        Object value = values.get(normalizeKey(name));
        if (value == null) {
            return defaultValue;
        }
        return value.toString();
    }

    /**
     * Get a named value as an array of string with default
     *
     * @param name the name of the value
     * @param defaultValue the default value to return if the value does not
     * exist or cannot be resolved as multiple values
     * @return the value parsed as a string
     */
    @Override
    public String[] getValue(String name, String[] defaultValue) {
        Object value = values.get(normalizeKey(name));
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof NodeResolver) {
            try {
                Object[] elements = ((NodeResolver) value).resolveValues(this, name);
                String[] sValues = new String[elements.length];
                for (int i = 0; i < elements.length; i++) {
                    sValues[i] = elements[i].toString();
                }
                return sValues;
            } catch (Exception ex) {
                return defaultValue;
            }
        } else {
            // A plain value is split on commas and semicolons, e.g. "a,b;c" gives ["a", "b", "c"];
            // spaces are kept.
            return value.toString().split("[,;]");
        }
    }

    /**
     * Get a named value as a float with default. A string value is parsed.
     *
     * @param name the name of the value to get
     * @param defaultValue the value to return if the named value does not exist
     * @return the value parsed as a float or the default
     */
    @Override
    public float getValue(String name, float defaultValue) {
        Object value = values.get(normalizeKey(name));
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            // A string that is not a valid number throws NumberFormatException instead of
            // returning the default.
            return Float.parseFloat((String) value);
        }
        // Any type other than String or Float fails the cast, e.g. a Double stored here.
        return (Float) value;
    }

    /**
     * Get a named value as a double with default
     *
     * @param name the name of the value to get
     * @param defaultValue the value to return if the named value does not exist
     * @return the value parsed as a double or the default
     */
    @Override
    public double getValue(String name, double defaultValue) {
        Object value = values.get(normalizeKey(name));
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            return Double.parseDouble((String) value);
        }
        // Any type other than String or Double fails the cast.
        return (Double) value;
    }

    /**
     * Get a named value as an integer with default
     *
     * @param name the name of the value to get
     * @param defaultValue the value to return if the named value does not exist
     * @return the value parsed as an integer
     */
    @Override
    public int getValue(String name, int defaultValue) {
        Object value = values.get(normalizeKey(name));
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            return Integer.parseInt((String) value);
        }
        // Any type other than String or Integer fails the cast, e.g. a Long.
        return (Integer) value;
    }

    /**
     * Get a named value as a boolean with default
     *
     * @param name the name of the value to get
     * @param defaultValue the value to return if the named value does not exist
     * @return the value parsed as a boolean
     */
    @Override
    public boolean getValue(String name, boolean defaultValue) {
        Object value = values.get(normalizeKey(name));
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            // Any string other than "true", ignoring case, parses as false.
            return Boolean.parseBoolean((String) value);
        }
        return (Boolean) value;
    }

    /**
     * Get the names of all configuration values
     *
     * @return all names within this node
     */
    @Override
    public Enumeration<String> getNames() {
        // Lists the keys as stored, upper case when keys are case-insensitive.
        return new IteratorEnumeration(values.keySet().iterator());
    }

    /**
     * Determine whether a given property has been set up
     *
     * @param name the name of the property
     * @return {@code true} if the property has a value associated with it,
     * {@code false} otherwise
     */
    @Override
    public boolean hasValue(String name) {
        if (values.get(normalizeKey(name)) != null) {
            return true;
        }
        return false;
    }

    /**
     * Get the absolute path to a property by using {@link #absolutePath(String)}.
     *
     * @param name the name of the property
     * @return the absolute path
     */
    @Override
    public String getAbsolutePathValue(String name) throws ConfigException2 {
        String value = getValue(name);
        // getValue throws for a missing value, so this null check never triggers.
        if (value == null) {
            return null;
        }
        return absolutePath(value);
    }

    /**
     * There are no realtive paths in this configuration, so this will always by
     * the given relative path.
     * @param name the path
     * @return the given path
     */
    @Override
    public String absolutePath(String name) {
        return name;
    }

    /**
     * Get the name of this node
     *
     * @return the node's name
     */
    @Override
    public String getName() {
        return this.name;
    }
}
