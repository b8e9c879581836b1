/*
 * Exposes a named configuration node with no setters. It offers typed lookups by name, most of
 * which fall back to a caller-supplied default, along with a presence test, path resolution and
 * access to child nodes. Child lookups may throw WebMapException2.
 */
package prirotor.misc;

import java.util.Enumeration;

import prirotor.webmap.internal.WebMapException2;

public interface ConfigNode {

    String  getName();

    String  getValue(String pname);

	String getAbsolutePathValue(String pname);

	// Returns the value if it exists, defValue otherwise
    String  getValue(String pname, String defValue);

    String[] getValue(String pname, String[] defValue);

    float   getValue(String pname, float defValue);

    double  getValue(String pname, double defValue);

    Enumeration getNames();

    int     getValue(String pname, int defValue);

    boolean getValue(String pname, boolean defValue);
    
    boolean hasValue(String pname);
    
    String getContents();

    ConfigNode getSubNode(String name) throws WebMapException2;

    ConfigNode[] getSubNodes(String name) throws WebMapException2;
    
    ConfigNode[] getSubNodes() throws WebMapException2;

    String absolutePath(String name);

}
