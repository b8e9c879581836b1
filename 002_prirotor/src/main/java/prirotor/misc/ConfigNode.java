package prirotor.misc;

import java.util.Enumeration;

import prirotor.server.impl.ConfigException2;

/**
 * Configuration values.
 */
public interface ConfigNode {

	/** The name/tag of this node. */
	public String getName();

	/** The value of the specified attribute. */
	public String getValue(String name) throws ConfigException2;

	/** The value of the specified attribute, converted to an absolute path. */
	public String getAbsolutePathValue(String name) throws ConfigException2;

	/** The value of the specified attribute, or defaultValue if missing. */
	public String getValue(String name, String defaultValue);

	/** The values of the specified attribute, or defaultValue if missing. */
	public String[] getValue(String name, String[] defaultValue);

	/** The float value of the specified attribute. */
	public float getValue(String name, float defaultValue);

	/** The double value of the specified attribute. */
	public double getValue(String name, double defaultValue);

	/** The names of all attributes in this node. */
	public Enumeration getNames();

	/** The int value of the specified attribute. */
	public int getValue(String name, int defaultValue);

	/** The boolean value of the specified attribute. */
	public boolean getValue(String name, boolean defaultValue);

	/** Whether a value exist for the attribute with the specified name. */
	public boolean hasValue(String name);

	/** The content in this node. */
	public String getContents();

	/** The subnode with the specified name. */
	public ConfigNode getSubNode(String name) throws ConfigException2;

	/** A list of all subnodes avaliable at this node. */
	public ConfigNode[] getSubNodes() throws ConfigException2;

	/** Returns a list of all subnodes with the specified name. */
	public ConfigNode[] getSubNodes(String name) throws ConfigException2;

	/** Returns the absolute path to the specified file. */
	public String absolutePath(String name);

}
