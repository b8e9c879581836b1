/*
 * Read access to a tree of named configuration entries: string and typed values, each with a
 * caller-supplied default, plus nested sub nodes fetched by name. TiledRasterLayer reads its tile
 * settings and cache size through it.
 */
package prirotor.misc;

import java.util.Enumeration;

import prirotor.webmap.internal.DetailedWebMapException;

public interface ConfigNode
{
    public abstract String getName ();
    public abstract String getValue (String name);
    public abstract String getAbsolutePathValue (String name);
    public abstract String getValue (String name, String defaultValue);
    public abstract String[] getValue (String name, String defaultValue[]);
    public abstract float getValue (String name, float defaultValue);
    public abstract double getValue (String name, double defaultValue);
    public abstract Enumeration getNames ();
    public abstract int getValue (String name, int defaultValue);
    public abstract boolean getValue (String name, boolean defaultValue);
    public abstract boolean hasValue (String name);
    public abstract String getContents ();
    /**
     * TiledRasterLayer treats a null result as a missing section and moves on to the next
     * candidate name; failures surface as DetailedWebMapException.
     */
    public abstract ConfigNode getSubNode (String name) throws DetailedWebMapException;
    public abstract ConfigNode[] getSubNodes (String name) throws DetailedWebMapException;
    public abstract ConfigNode[] getSubNodes () throws DetailedWebMapException;
    
    public abstract String absolutePath(String name);
    
}
