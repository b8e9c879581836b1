/*
 * Parses http, https, file and resource URLs and local filesystem paths into a scheme, host, port
 * and path, and resolves references against a parsed Url. Parsing first looks for "://", then for
 * a bare "file:" prefix, and otherwise treats the input as a local path that becomes a file URL on
 * "localhost". Paths are normalised by collapsing "." and ".." segments and then squeezing doubled
 * slashes. Equality and hashing use toString, so two Urls are equal exactly when their rendered
 * forms match.
 */
package prirotor.server.impl;

import java.util.EmptyStackException;
import java.util.Stack;

public final class Url {
	public final String scheme;
	private final String host;
	private final int port;
	private final String path;

	private Url(String scheme, String host, int port, String path) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.path = path;
	}

	/**
	 * Adds a trailing "/" before parsing. Relative local paths are rejected because allowRelative
	 * is false.
	 */
	public static Url parse(String input) {
		input += "/";
		return parseUrl(input, false);
	}

	public static Url parsePath(String input) {
		return parseUrl(input, false);
	}

	public static Url parseUrl(String absolutePathOrUrl, boolean allowRelative) {
		ServerUtils.requireNonNull(absolutePathOrUrl, "absolutePathOrUrl");
		int schemeIndex;
		if ((schemeIndex = absolutePathOrUrl.indexOf("://")) != -1) {
			// A url
			String scheme = absolutePathOrUrl.substring(0, schemeIndex);
			String rest = absolutePathOrUrl.substring(schemeIndex + 3);
			return parseWithScheme(scheme.toLowerCase(), rest);
		}

		// URL without protocol
		if (absolutePathOrUrl.startsWith("file:"))
			return parseFileUrl(absolutePathOrUrl.substring(5));

		return parseLocalPath(absolutePathOrUrl, allowRelative);
	}

	/**
	 * For example, "file:/C:/x" loses its slash to become "C:/x", which parseLocalPath then turns
	 * into rest "localhost/C:/x".
	 */
	private static Url parseFileUrl(String urlWithoutProtocol) {
		// Strip leading slash on things like '/G:/'
		if (urlWithoutProtocol.startsWith("/"))
			if (isWindowsDrivePath(urlWithoutProtocol.substring(1)))
				urlWithoutProtocol = urlWithoutProtocol.substring(1);
		return parseLocalPath(urlWithoutProtocol, false);
	}

	/**
	 * An absolute path becomes a file URL by putting "localhost/" in front, so "/tmp/x" is parsed
	 * as host "localhost" with path "/tmp/x".
	 */
	private static Url parseLocalPath(String absoluteFsPath, boolean allowRelative) {
		if (!isAbsolutePath(absoluteFsPath)) {
			if (allowRelative)
				return ServerUtils.pathToUrl(absoluteFsPath);
			else
				throw new IllegalArgumentException("Relative paths not allowed");
		}
		return parseWithScheme("file", "localhost/" + absoluteFsPath);
	}

	private static boolean isAbsolutePath(String path) {
		if (path.startsWith("/"))
			return true;
		if (isWindowsDrivePath(path))
			return true;
		return false;
	}

	/**
	 * True when the first character passes Strings.isAsciiLetter and the second is ':' or '|', as
	 * in "G:" or "g|x".
	 */
	private static boolean isWindowsDrivePath(String path) {
		if (path.length() < 2)
			return false;
		char letter = path.charAt(0);
		if (!Strings.isAsciiLetter(letter))
			return false;
		char second = path.charAt(1);
		if (second == ':' || second == '|')
			return true;
		return false;
	}

	private static Url parseWithScheme(String scheme, String rest) {
		int hostEnd = rest.indexOf("/");
		if (scheme.equals("http") || scheme.equals("https")) {
			String host = hostEnd == -1 ? rest : rest.substring(0, hostEnd);
			String path = hostEnd == -1 ? "" : rest.substring(hostEnd + 1);
			return buildHttpUrl(scheme, host, path);
		}

		if (scheme.equals("file")) {
			if (hostEnd == -1)
				throw new IllegalArgumentException("Incomplete file URL " + scheme + "://" + rest);
			String host = rest.substring(0, hostEnd);
			String path = rest.substring(hostEnd + 1);
			// Drive paths have backslashes turned into '/', are lowercased and have their second
			// character forced to ':'. For example, "G|\Dir" becomes "g:/dir", and a bare "G:"
			// becomes "g:/".
			if (isWindowsDrivePath(path)) {
				path = path.replace('\\', '/');
				path = stripLeadingSlash(path.toLowerCase());
				path = path.charAt(0) + ":" + path.substring(2);
				// Ensure that root directories like G: will come out as G:/
				if (path.length() == 2)
					path = path + "/";
			}
			// Only an empty host or "localhost" in any case is accepted, and the host is not kept
			// in the result.
			if (host.length() > 0 && !host.equalsIgnoreCase("localhost"))
				throw new IllegalArgumentException("Remote file URLs not allowed");
			return new Url("file", "", -1, normalizeSeparators(path));
		}

		if (scheme.equals("resource")) {
			if (Strings.isEmpty(rest))
				throw new IllegalArgumentException("Resource path is missing.");
			// The first forbidden character found is the one named in the exception.
			int invalid = Strings.indexOfAny(rest, ": \t\n\r\\!|?#");
			if (invalid != -1) {
				char character = rest.charAt(invalid);
				throw new IllegalArgumentException("Resource paths may not contain the character " + character);
			}
			// The leading "/" that normalising keeps, if any, is dropped; getPath adds it back.
			return new Url("resource", "", -1, stripLeadingSlash(normalizeSeparators(rest)));
		}

		throw new IllegalArgumentException("Unknown protocol " + scheme);
	}

	private static String stripLeadingSlash(String path) {
		if (path.startsWith("/"))
			path = path.substring(1);
		return path;
	}

	private static Url buildHttpUrl(String scheme, String host, String path) {
		if (scheme.equals("http") || scheme.equals("https")) {
			int defaultPort = scheme.equals("http") ? 80 : 443;
			// The port defaults by scheme, 80 for http and 443 for https. An explicit ":port"
			// overrides it, and a non-numeric port throws NumberFormatException.
			int hostColon = indexOfPortSeparator(host);
			if (hostColon == -1)
				return create(scheme, host, defaultPort, path);
			int port = Integer.parseInt(host.substring(hostColon + 1));
			host = host.substring(0, hostColon);
			return create(scheme, host, port, path);
		}
		throw new IllegalArgumentException("Unknown protocol " + scheme);
	}

	/**
	 * The search starts after any "user@" part, or at the closing ']' of a bracketed address. For
	 * "u:p@h:81" it starts at index 4 and finds the ':' at index 5, giving port 81.
	 */
	private static int indexOfPortSeparator(String host) {
		int offset = host.indexOf('@') + 1;
		// Skip colons like 1080 in '[fe80::6e40:8ff:feda:6c11%1080]:8080'
		int end = host.indexOf("]");
		if (end != -1)
			offset = end;
		return host.indexOf(":", offset);
	}

	private static Url create(String scheme, String host, int port, String path) {
		return new Url(scheme, host, port, normalizeUrlPath(path));
	}

	private static String normalizeUrlPath(String path) {
		String normalized = normalizeUrl(path);
		normalized = stripLeadingSlash(normalized);
		return normalized;
	}

	private static String normalizeUrl(String absolutePathOrUrl) {
		int schemeIdx = absolutePathOrUrl.indexOf("://");
		if (schemeIdx != -1) {
			// A url
			String scheme = absolutePathOrUrl.substring(0, schemeIdx + 3);
			// For file URLs the host part is kept as it is
			if (scheme.equalsIgnoreCase("file://"))
				scheme = absolutePathOrUrl.substring(0, absolutePathOrUrl.indexOf('/', scheme.length()) + 1);
			String hostAndPath = absolutePathOrUrl.substring(scheme.length());
			return scheme + normalizeUrl(hostAndPath);
		}

		return normalizeSeparators(absolutePathOrUrl);
	}

	private static String normalizeSeparators(String path) {
		path = collapseDotSegments(path);
		path = replaceAll(path, "//", "/");
		return path;
	}

	/**
	 * For example, "a/./../b" pushes "a" and a "" marker. The ".." pops the marker and then "a",
	 * and "b" is pushed, giving "b". A ".." with nothing left to pop throws
	 * IllegalArgumentException.
	 */
	private static String collapseDotSegments(String path) {
		String[] urlSegments = Strings.split(path, '/');
		Stack<String> segmentList = new Stack<String>();
		for (int i = 0; i < urlSegments.length; ++i) {
			if (urlSegments[i].equals("..")) {
				// Skip markers and empty segments so the real parent is removed
				while (segmentList.size() > 1 && segmentList.peek().isEmpty())
					segmentList.pop();
				popSegment(path, segmentList);
			}
			else if (urlSegments[i].equals("."))
				// Keep a marker for the following join operation
				segmentList.push("");
			else
				segmentList.push(urlSegments[i]);
		}

		// Join between / after skipping over . or .. components
		String joined = Strings.join(segmentList, "/");

		// Keep a trailing slash when the path ended with a dot segment
		if (path.endsWith("/.") || path.endsWith("/.."))
			joined = joined + "/";
		return joined;
	}

	private static void popSegment(String path, Stack<String> segmentList) {
		try {
			segmentList.pop();
		}
		catch (EmptyStackException e) {
			throw new IllegalArgumentException("Path, " + path + ", references above root");
		}
	}

	/**
	 * Repeats until no occurrence remains, so "///" first becomes "//" and then "/".
	 */
	private static String replaceAll(String string, String pattern, String replacement) {
		int idx;
		while ((idx = string.indexOf(pattern)) != -1) {
			String right = string.substring(0, idx);
			String left = string.substring(idx + pattern.length());
			string = right + replacement + left;
		}

		return string;
	}

	public final String getPath() {
		if (scheme.equals("resource"))
			return "/" + path;
		return path;
	}

	@Override
	public final String toString() {
		return scheme + "://" + host + getPortSuffix() + "/" + path;
	}

	private String getPortSuffix() {
		if (scheme.equals("http")) {
			if (port == 80)
				return "";
			return ":" + port;
		}
		if (scheme.equals("https")) {
			if (port == 443)
				return "";
			return ":" + port;
		}
		return "";
	}

	/**
	 * Resolution order is: a full URL with a known scheme, then a "/"-rooted path against this
	 * scheme, host and port, then a drive path for file URLs, then a path relative to this one.
	 * For example, base path "a/test" with "b" becomes "a/test/../b", which collapses to "a/b".
	 */
	public final Url resolve(String pathOrUrl) {
		if (hasUrlScheme(pathOrUrl))
			// An absolute url
			return parseUrl(pathOrUrl, false);

		String base = scheme + "://" + host + getPortSuffix() + "/";

		if (pathOrUrl.startsWith("/"))
			// An absolute path
			return parseUrl(base + pathOrUrl, false);

		if (scheme.equals("file")) {
			if (isWindowsDrivePath(pathOrUrl))
				// Windows drive letter path
				return parseUrl(base + pathOrUrl, false);
		}

		String parent = path;
		if (!parent.endsWith("/"))
			// Handle the case where the base url has a file name like
			// http://example.com/test and the relative url is ../abc
			pathOrUrl = "/../" + pathOrUrl;

		// A relative path
		return parseUrl(base + getPath() + pathOrUrl, false);
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof Url) {
			Url other = (Url) obj;
			return toString().equals(other.toString());
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return toString().hashCode();
	}

	private static boolean hasUrlScheme(String path) {
		ServerUtils.requireNonNull(path, "path");
		if (path.toLowerCase().startsWith("file://"))
			return true;
		if (path.toLowerCase().startsWith("http://"))
			return true;
		if (path.toLowerCase().startsWith("https://"))
			return true;
		if (path.toLowerCase().startsWith("resource://"))
			return true;
		return false;
	}

	public final boolean isResource() {
		return scheme.equalsIgnoreCase("resource");
	}
}
