/*
 * Keeps a configuration tree in memory as a name, a string map of values, an ordered list of sub
 * nodes and free text contents. It can be built empty and filled through putValue and addSubNode,
 * or copied recursively from another ConfigNode, in which case the source is kept only to resolve
 * relative paths. Typed getters parse the stored string on every call and fall back to the given
 * default only when the name is absent.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

public final class MemoryConfigNode implements ConfigNode
{
	private final String nodeName;
	private final List subNodes;
	private final Map values;
	private ConfigNode source;
	public String contents;

	public MemoryConfigNode(final String name)
	{
		subNodes = new ArrayList();
		values = new HashMap();
		contents = "";
		if (name == null)
			throw new IllegalArgumentException("Node name may not be null.");

		nodeName = name;
	}

	/**
	 * Copies every value and then each sub node deeply, so later changes to the source are not
	 * seen, apart from path resolution.
	 */
	public MemoryConfigNode(final ConfigNode source) throws ConfigException2
	{
		this(source.getName());
		this.source = source;

		for (Enumeration names = source.getNames(); names.hasMoreElements();)
		{
			final String name;
			this.putValue(name = (String) names.nextElement(), source.getValue(name));
		}

		final ConfigNode subs[] = source.getSubNodes();
		for (int i = 0; i < subs.length; ++i)
		{
			// Each XmlConfig child gets its parent's resolve setting before it is read and copied.
			if (source instanceof XmlConfig)
				((XmlConfig) subs[i]).setResolve(((XmlConfig) source).getResolve());
			this.addSubNode(new MemoryConfigNode(subs[i]));
		}
	}

	@Override
	public final String absolutePath(final String file)
	{
		// Nodes built from a name alone have no source and return the file unchanged.
		return source != null ? source.absolutePath(file) : file;
	}

	@Override
	public final String getContents()
	{
		return contents;
	}

	@Override
	public final String getName()
	{
		return nodeName;
	}

	@Override
	public final Enumeration getNames()
	{
		// Names come in HashMap order, which is unspecified.
		final Iterator en = values.keySet().iterator();
		return new IteratorEnumeration(en);
	}

	@Override
	public final ConfigNode getSubNode(final String name)
	{
		// Returns the first sub node with that name in insertion order, or null if there is none.
		for (final Iterator it = subNodes.iterator(); it.hasNext();)
		{
			final ConfigNode conf;
			if ((conf = (ConfigNode) it.next()).getName().equals(name))
				return conf;
		}

		return null;
	}

	@Override
	public final ConfigNode[] getSubNodes(final String name)
	{
		final List conf = new ArrayList();
		for (final Iterator it = subNodes.iterator(); it.hasNext();)
		{
			final ConfigNode n;
			if ((n = (ConfigNode) it.next()).getName().equals(name))
				conf.add(n);
		}

		return (ConfigNode[]) conf.toArray(new ConfigNode[0]);
	}

	@Override
	public final ConfigNode[] getSubNodes()
	{
		return (ConfigNode[]) subNodes.toArray(new ConfigNode[0]);
	}

	@Override
	public final String getValue(final String name) throws ConfigException2
	{
		// Unlike the overloads taking a default, a missing name raises ConfigException2 naming
		// this node.
		if (hasValue(name))
			return (String) values.get(name);

		throw new ConfigException2("Missing value " + name + " in " + getName() + ".");
	}

	@Override
	public final String getValue(final String name, final String def)
	{
		if (hasValue(name))
			return (String) values.get(name);
		else
			return def;
	}

	@Override
	public final String[] getValue(final String name, final String[] def)
	{
		if (hasValue(name))
		{
			final String s;
			// Splits the stored string at spaces using Strings.split.
			return Strings.split(s = (String) values.get(name), ' ');
		}
		else
			return def;
	}

	@Override
	public final float getValue(final String name, final float def)
	{
		if (hasValue(name))
		{
			final String s;
			return Float.valueOf(s = (String) values.get(name)).floatValue();
		}
		else
			return def;
	}

	@Override
	public final double getValue(final String name, final double def)
	{
		if (hasValue(name))
		{
			final String s;
			return Double.valueOf(s = (String) values.get(name)).doubleValue();
		}
		else
			return def;
	}

	/**
	 * A present but non-numeric value throws NumberFormatException; the default only covers an
	 * absent name.
	 */
	@Override
	public final int getValue(final String name, final int def)
	{
		if (hasValue(name))
		{
			final String s;
			return Integer.parseInt(s = (String) values.get(name));
		}
		else
			return def;
	}

	@Override
	public final boolean getValue(final String name, final boolean def)
	{
		// Any stored text other than true, in any case, reads as false.
		if (hasValue(name))
		{
			final String v;
			return (v = (String) values.get(name)).equalsIgnoreCase("true");
		}
		else
			return def;
	}

	@Override
	public final boolean hasValue(final String name)
	{
		return values.containsKey(name);
	}

	public final void addSubNode(final ConfigNode node)
	{
		if (node == null)
			throw new IllegalArgumentException("Sub node may not be null. Node \"" + this.getName() + "\".");

		subNodes.add(node);
	}

	public final String putValue(final String name, final String value)
	{
		if (name == null)
			throw new IllegalArgumentException("Value name may not be null. Node \"" + this.getName() + "\".");
		if (value == null)
			throw new IllegalArgumentException("Value may not be null for \"" + name + "\" in node \"" + this.getName() + "\".");

		// Returns the value that was replaced, or null if the name was new.
		return (String) values.put(name, value);
	}

	@Override
	public final String getAbsolutePathValue(final String name) throws ConfigException2
	{
		// getValue throws for a missing name, so only a present value reaches path resolution.
		final String path = this.getValue(name);
		if (path == null) return null;
		return absolutePath(path);
	}
}
