/*
 * Presents a servlet request's parameters as a flat configuration node with no sub-nodes. Every
 * lookup reads the request parameter of that name. The typed getters return the supplied default
 * only when the parameter is absent, and otherwise parse its text. The single-argument string
 * getValue throws ConfigException2 for a missing parameter instead. Path values are returned
 * exactly as given.
 */
package prirotor.server.impl;

import java.util.Enumeration;

import javax.servlet.ServletRequest;

import prirotor.misc.ConfigNode;

public final class RequestConfig implements ConfigNode {
	private final ServletRequest request;
	private final String name;

	public RequestConfig(ServletRequest request, String name) {
		this.request = request;
		this.name = name;
	}

	@Override
	public final String getContents() {
		// Any exception, including the ConfigException2 for a missing "contents" parameter, is
		// turned into an empty string.
		try {
			return getValue("contents");
		}
		catch (Exception e) {
			return "";
		}
	}

	/**
	 * Request parameters have no nesting, so sub-node lookups give null or an empty array.
	 */
	@Override
	public final ConfigNode getSubNode(String name) {
		return null;
	}

	@Override
	public final ConfigNode[] getSubNodes(String name) {
		return new ConfigNode[0];
	}

	@Override
	public final ConfigNode[] getSubNodes() {
		return new ConfigNode[0];
	}

	@Override
	public final String getValue(String name) throws ConfigException2 {
		String value = request.getParameter(name);
		if (value == null)
			throw new ConfigException2("No value named " + name + " in config.");
		return value;
	}

	@Override
	public final String getValue(String name, String defaultValue) {
		String value = request.getParameter(name);
		if (value == null)
			return defaultValue;
		return value;
	}

	@Override
	public final String[] getValue(String name, String[] defaultValue) {
		String[] value = request.getParameterValues(name);
		if (value == null)
			return defaultValue;
		return value;
	}

	/**
	 * A present but malformed value does not fall back to the default. Float.parseFloat,
	 * Double.parseDouble and Integer.parseInt throw NumberFormatException in the float, double and
	 * int getters below.
	 */
	@Override
	public final float getValue(String name, float defaultValue) {
		String value = request.getParameter(name);
		if (value == null)
			return defaultValue;
		return Float.parseFloat(value);
	}

	@Override
	public final double getValue(String name, double defaultValue) {
		String value = request.getParameter(name);
		if (value == null)
			return defaultValue;
		return Double.parseDouble(value);
	}

	@Override
	public final int getValue(String name, int defaultValue) {
		String value = request.getParameter(name);
		if (value == null)
			return defaultValue;
		return Integer.parseInt(value);
	}

	/**
	 * "on" in any case, which is what an HTML checkbox sends, counts as true. Any other text goes
	 * through Boolean.parseBoolean, which is true only for "true" in any case, so "yes" or "1"
	 * give false.
	 */
	@Override
	public final boolean getValue(String name, boolean defaultValue) {
		String value = request.getParameter(name);
		if (value == null)
			return defaultValue;
		if ("on".equalsIgnoreCase(value))
			return true;
		return Boolean.parseBoolean(value);
	}

	@Override
	public final Enumeration<String> getNames() {
		return request.getParameterNames();
	}

	@Override
	public final boolean hasValue(String name) {
		if (request.getParameter(name) != null)
			return true;
		return false;
	}

	/**
	 * A missing parameter makes getValue throw ConfigException2, and a present value passes
	 * through absolutePath unchanged.
	 */
	@Override
	public final String getAbsolutePathValue(String name) throws ConfigException2 {
		String value = getValue(name);
		if (value == null)
			return null;
		return absolutePath(value);
	}

	@Override
	public final String absolutePath(String relativePath) {
		return relativePath;
	}

	@Override
	public final String getName() {
		return name;
	}
}
