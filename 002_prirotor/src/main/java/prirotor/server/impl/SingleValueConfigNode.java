/*
 * Config node holding exactly one name and value, with no sub-nodes. Every lookup compares the key
 * with the stored name using case-sensitive equals. On a match the value is returned, parsed by
 * the typed getters. Otherwise the default is returned, or ConfigException2 is thrown by the
 * getter without a default. Sub-node requests always throw.
 */
package prirotor.server.impl;

import java.util.Enumeration;
import java.util.Vector;

import prirotor.misc.ConfigNode;

public final class SingleValueConfigNode implements ConfigNode {
    
    public SingleValueConfigNode(String name, String value) {
        this.name = name;
        this.value = value;
    }
    
    private String name, value;
    
    public final String absolutePath(String path) {
        return path;
    }
    
    /**
     * Paths are not resolved, so only the bare name matches.
     */
    public final String getAbsolutePathValue(String path)
    throws ConfigException2 {
        return getValue(path);
    }
    
    public final String getContents() { return ""; }
    
    /**
     * Returns null rather than the stored name; the name is reachable only through getNames and
     * key lookups.
     */
    public final String getName() { return null; }
    
    public final Enumeration getNames() {
        Vector v = new Vector();
        v.addElement(name);
        return v.elements();
    }
    
    public final ConfigNode getSubNode(String name)
    throws ConfigException2 {
        throw new ConfigException2("No subnodes");
    }
    
    public final ConfigNode[] getSubNodes(String name)
    throws ConfigException2 {
        throw new ConfigException2("No subnodes");
    }
    
    public final ConfigNode[] getSubNodes()
    throws ConfigException2 {
        throw new ConfigException2("No subnodes");
    }
    
    public final String getValue(String key)
    throws ConfigException2 {
        if (name.equals(key))
            return value;
        else
            throw new ConfigException2("Unknown property name " + key);
    }
    
    public final String getValue(String key, String defaultValue) {
        if (name.equals(key))
            return value;
        return defaultValue;
    }
        
    /**
     * Wraps the single value in a one-element array.
     */
    public final String[] getValue(String key, String[] defaultValue) {
        if (name.equals(key))
            return new String[] {value};
        return defaultValue;
    }
    
    public final float getValue(String key, float defaultValue) {
        // A value that is not a number makes Float.valueOf throw NumberFormatException, which is
        // not caught here.
        if (name.equals(key))
            return Float.valueOf(value).floatValue();
        return defaultValue;
    }
    public final double getValue(String key, double defaultValue) {
        if (name.equals(key))
            return prirotor.server.impl.ServerUtils.parseDoubleLocale(value);
        return defaultValue;
    }
    public final int getValue(String key, int defaultValue){
        // Integer.parseInt likewise throws NumberFormatException for non-integer text such as 2.5.
        if (name.equals(key))
            return Integer.parseInt(value);
        return defaultValue;
    }
    public final boolean getValue(String key, boolean defaultValue) {
        // Only true, in any letter case, gives true; any other text, such as yes or 1, gives
        // false.
        if (name.equals(key))
            return value.equalsIgnoreCase("true");
        return defaultValue;
    }
    public final boolean hasValue(String key) { return name.equals(key); }
    
}
