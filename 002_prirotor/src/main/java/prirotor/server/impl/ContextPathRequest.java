package prirotor.server.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public final class ContextPathRequest extends HttpServletRequestWrapper
{
	private final String contextPath;
	private final String pathInfo;

	/**
	 * Split at the last occurrence of the given string
	 *
	 * @param original The original request
	 * @param split    The string that divides context path and path info
	 */
	public ContextPathRequest(HttpServletRequest original, String split)
	{
		super(original);
		String servletPath = original.getServletPath();
		String pathInfo = original.getPathInfo();
		String whole = pathInfo != null ? servletPath + pathInfo : servletPath;
		// The last occurrence is used, so with split "/a" the path "/a/x/a/y" splits before the
		// second "/a".
		int idx = whole.lastIndexOf(split);
		if (idx == -1)
			throw new IllegalArgumentException(split + " is not a part of " + whole);
		// The part before split joins the context path and servletPath becomes empty, so the whole
		// path stays split across the two parts.
		contextPath = original.getContextPath() + whole.substring(0, idx);
		this.pathInfo = whole.substring(idx);
	}

	@Override
	public final String getContextPath()
	{
		return contextPath;
	}

	@Override
	public final String getServletPath()
	{
		return "";
	}

	@Override
	public final String getPathInfo()
	{
		return pathInfo;
	}
}
