/*
 * Parses local paths and http, https, file and resource URLs into a fixed protocol, host, port and
 * path, then rebuilds or resolves them. parse splits on "://" or a "file:" prefix. Local paths go
 * through fromLocalPath to parseAuthority, and http(s) goes through parseHttp and create. Paths
 * are normalized by dropping ".", applying "..", and collapsing doubled slashes, and are stored
 * without a leading slash. toString rebuilds a canonical URL that equals and hashCode compare, and
 * resolve builds a URL string and parses it again.
 */
package prirotor.webmap.internal;

import java.util.EmptyStackException;
import java.util.Stack;

public final class UrlPath
{
	public  final String      protocol;
	private final String      host;
	private final int         port;
	private final String      path;


	private UrlPath(String protocol, String host, int port, String path)
	{
		this.protocol = protocol;
		this.host     = host;
		this.port     = port;
		this.path     = path;
	}


	/// @param path  A directory path or URL; a trailing "/" is appended.
	public static UrlPath fromDirectoryPath(String path)
	{
		// Appended even if the path already ends in "/"; the doubled slash is collapsed later by
		// normalizePath.
		path = path + "/";
		return parse(path, false);
	}


	/// @param absoluteUrl  A URL or full local file path:  http, https, file, resource.
	public static UrlPath fromUrl(String absoluteUrl)
	{
		// Passes false, so a relative path throws IllegalArgumentException.
		return parse(absoluteUrl, false);
	}


	/**
	 * Parses a path or URL.
	 * @param absolutePathOrUrl  A local path or a URL with one of the protocols file, http, https, resource.
	 * Cannot be null.
	 * @param allowRelativeFile  If set, relative paths are accepted instead of rejected.
	 */
	public static UrlPath parse(String absolutePathOrUrl, boolean allowRelativeFile)
	{
		WebMapUtils.requireNonNull(absolutePathOrUrl, "absolutePathOrUrl");

		int i = absolutePathOrUrl.indexOf("://");
		if (i != -1) {
			i += "://".length();
			String protocol = absolutePathOrUrl.substring(0, i - 3);
			String authority = absolutePathOrUrl.substring(i);
			return parseAuthority(protocol.toLowerCase(), authority);
		}
		else if (absolutePathOrUrl.startsWith("file:")) {
			// Drops "file:"; for "file:/C:/x" the leading slash is removed as well, so "C:/x" is
			// then recognised as a drive path.
			absolutePathOrUrl = absolutePathOrUrl.substring(5);
			if (absolutePathOrUrl.startsWith("/")) {
				String path = absolutePathOrUrl.substring(1);
				if (isDrivePath(path))
					absolutePathOrUrl = path;
			}
			// Relative paths after "file:" are always rejected, whatever allowRelativeFile says.
			return fromLocalPath(absolutePathOrUrl, false);
		}
		else
			return fromLocalPath(absolutePathOrUrl, allowRelativeFile);
	}


	private static UrlPath fromLocalPath(String absolutePathOrUrl, boolean allowRelativeFile)
	{
		boolean isAbsolute;
		if (absolutePathOrUrl.startsWith("/"))
			isAbsolute = true;
		else if (isDrivePath(absolutePathOrUrl))
			isAbsolute = true;
		else
			isAbsolute = false;

		if (!isAbsolute) {
			// Relative paths are handed to WebMapUtils.loadFile instead of being parsed here.
			if (allowRelativeFile)
				return WebMapUtils.loadFile(absolutePathOrUrl);
			else
				throw new IllegalArgumentException("Relative paths not allowed");
		}

		// The "localhost/" prefix lets parseAuthority split off host "localhost" at the first
		// slash and keep the whole local path.
		String authority = "localhost/" + absolutePathOrUrl;
		return parseAuthority("file", authority);
	}


	private static boolean isDrivePath(String path)
	{
		if (path.length() < 2)
			return false;
		// A drive path is a character accepted by StringSplitter.isLetter followed by ':' or '|',
		// so "c|/dir" qualifies.
		if (!StringSplitter.isLetter(path.charAt(0)))
			return false;
		char charAt = path.charAt(1);
		if (charAt == ':' || charAt == '|')
			return true;
		return false;
	}


	private static UrlPath parseAuthority(String protocol, String authority)
	{
		// The first slash separates host (and port) from the path.
		int     i = authority.indexOf("/");
		String  host, path;

		if (protocol.equals("http") || protocol.equals("https")) {
			// With no slash, http(s) gets an empty path.
			if (i == -1)
				return parseHttp(protocol, authority, "");
			else
				return parseHttp(protocol, authority.substring(0, i), authority.substring(i + 1));
		}
		else if (protocol.equals("file")) {
			if (i == -1)
				throw new IllegalArgumentException("Incomplete file URL " + protocol + "://" + authority);
			host = authority.substring(0, i);
			path = authority.substring(i + 1);
			// Turns backslashes into "/", lowercases the path and forces the second character to
			// ':'; e.g. "C|\Data" becomes "c:/data", and a bare "C:" becomes "c:/".
			if (isDrivePath(path)) {
				path = path.replace('\\', '/');  // replace backslashes with normal file separators.
				path = stripLeadingSlash(path.toLowerCase());
				path = path.charAt(0) + ":" + path.substring(2);
				if (path.length() == 2) path += "/";
			}
			// An empty host or "localhost" is accepted; any other host throws.
			if (host.length() > 0 && !host.equalsIgnoreCase("localhost"))
				throw new IllegalArgumentException("Remote file URLs not allowed");
			return new UrlPath(protocol, "", -1, normalizePath(path));
		}
		else if (protocol.equals("resource")) {
			if (StringSplitter.isEmpty(authority))
				throw new IllegalArgumentException("Resource path is missing.");
			// Rejects colon, whitespace, backslash, '!', '|', '?' and '#' in resource paths.
			int index = StringSplitter.indexOfAny(authority, ": \t\n\r\\!|?#");
			if (index != -1) {
				char write = authority.charAt(index);
				throw new IllegalArgumentException("Resource paths may not contain the character " + write);
			}
			path = normalizePath(authority);
			// A leading "/" is dropped here, and getPath adds a "/" back for resources.
			return new UrlPath(protocol, "", -1, stripLeadingSlash(path));
		}
		else
			throw new IllegalArgumentException("Unknown protocol " + protocol);
	}


	private static String stripLeadingSlash(String path)
	{
		if (path.startsWith("/"))
			return path.substring(1);
		else
			return path;
	}


	private static UrlPath parseHttp(String protocol, String hostAndPort, String path)
	{
		if (protocol.equals("http") || protocol.equals("https")) {
			final int defaultPort = protocol.equals("http") ? 80 : 443;
			// indexOf returns -1 when '@' is absent, so the +1 makes the port search start at 0.
			int at = hostAndPort.indexOf('@') + 1;  // the port is searched after any user info.
			int j = hostAndPort.indexOf("]");  // or after the closing bracket of a bracketed host.
			// For a bracketed host the search starts at "]"; e.g. "[::1]:8080" gives host "[::1]"
			// and port 8080.
			if (j != -1)
				at = j;
			int colon = hostAndPort.indexOf(":", at);
			if (colon == -1)
				return create(protocol, hostAndPort, defaultPort, path);

			String host = hostAndPort.substring(0, colon);
			// A non-numeric or empty port, as in "h:", throws NumberFormatException.
			int port = Integer.parseInt(hostAndPort.substring(colon + 1));
			return create(protocol, host, port, path);
		}
		throw new IllegalArgumentException("Unknown protocol " + protocol);
	}


	private static UrlPath create(String protocol, String host, int port, String path)
	{
		// The leading slash is stripped after normalizing, and toString puts one back between host
		// and path.
		path = normalizeUrlPath(path);
		path = stripLeadingSlash(path);
		return new UrlPath(protocol, host, port, path);
	}


	private static String normalizeUrlPath(String path)
	{
		final int i = path.indexOf("://");
		if (i != -1) {
			String rootPath = path.substring(0, i + 3);
			if (rootPath.equalsIgnoreCase("file://")) {
				rootPath = path.substring(0, path.indexOf('/', rootPath.length()) + 1);
			}
			String childPath = path.substring(rootPath.length());
			return rootPath + normalizeUrlPath(childPath);
		}
		else
			return normalizePath(path);
	}


	/**
	 * "." segments are dropped; ".." removes the previous
	 * segment and fails above the root. For example "a/b/../c" gives "a/c".
	 */
	private static String normalizePath(String path)
	{
		final String origPath = path;
		String[]     parts    = StringSplitter.split(path, '/');
		Stack        out      = new Stack();
		// Segments are pushed onto a stack; ".." pops one and "." is skipped.
		for (int i=0; i<parts.length; i++) {
			if (parts[i].equals("..")) {
				popPath(origPath, out);
			}
			else if (parts[i].equals("."))
				continue;
			else
				out.push(parts[i]);
		}
		String joined = StringSplitter.join(out, "/");
		// A trailing "." or ".." still denotes a directory, so "a/b/.." gives "a/".
		if (origPath.endsWith("/.") || origPath.endsWith("/.."))
			joined += '/';
		// Empty segments can leave "//" after joining; these are collapsed to one slash.
		joined = replaceAll(joined, "//", "/");
		return joined;
	}


	private static void popPath(String origPath, Stack out)
	{
		try
		{
			out.pop();
		}
		catch (EmptyStackException e) {
			throw new IllegalArgumentException("Path, " + origPath + ", references above root");
		}
	}


	private static String replaceAll(String s, String oldStr, String newStr)
	{
		int i;
		// Rescans from the start after each replacement, so "///" becomes "//" and then "/".
		while ((i = s.indexOf(oldStr)) != -1) {
			String before = s.substring(0, i);
			String after = s.substring(i + oldStr.length());
			s = before + newStr + after;
		}
		return s;
	}


	public final String getPath()
	{
		// Resources are stored without a leading slash, and only getPath restores it.
		if (protocol.equals("resource"))
			return "/" + path;
		else
			return path;
	}


	public final String toString()
	{
		return protocol + "://" + host + portSuffix() + "/" + path;
	}


	private String portSuffix()
	{
		if (protocol.equals("http")) {
			if (port == 80)
				return "";
			else
				return ":" + port;
		}
		else if (protocol.equals("https")) {
			if (port == 443)
				return "";
			else
				return ":" + port;
		}
		else
			return "";
	}


	public final UrlPath resolve(String relativePath)
	{
		// Absolute URLs and "/"-rooted paths are parsed on their own or from the root. Otherwise a
		// path ending in "/" is treated as a directory; else "/../" drops the last segment, so
		// "maps/a.xml" with "b.xml" becomes "maps/b.xml".
		if (isAbsolute(relativePath))
			return parse(relativePath, false);

		String rootUrl = protocol + "://" + host + portSuffix() + "/";
		if (relativePath.startsWith("/"))
			return parse(rootUrl + relativePath, false);
		if (protocol.equals("file") && isDrivePath(relativePath))
			return parse(rootUrl + relativePath, false);

		String childPath;
		if (path.endsWith("/"))
			childPath = relativePath;
		else
			childPath = "/../" + relativePath;
		return parse(rootUrl + getPath() + childPath, false);
	}


	public final boolean equals(Object obj)
	{
		if (obj instanceof UrlPath) {
			UrlPath other = (UrlPath) obj;
			return this.toString().equals(other.toString());
		}
		else
			return false;
	}


	public final int hashCode()
	{
		return this.toString().hashCode();
	}


	public static boolean isAbsolute(String pathOrUrl)
	{
		WebMapUtils.requireNonNull(pathOrUrl, "path");
		// The check is case-insensitive and needs "://"; "file:/x" or "C:/x" are not absolute
		// here.
		if (pathOrUrl.toLowerCase().startsWith("file://"))
			return true;
		if (pathOrUrl.toLowerCase().startsWith("http://"))
			return true;
		if (pathOrUrl.toLowerCase().startsWith("https://"))
			return true;
		if (pathOrUrl.toLowerCase().startsWith("resource://"))
			return true;
		return false;
	}


	/// @return <b>true</b> iff this path uses the "resource" protocol.
	public final boolean isResource()
	{
		// Case-insensitive, although parse already lowercases protocols taken from "://" URLs.
		return protocol.equalsIgnoreCase("resource");
	}

}
