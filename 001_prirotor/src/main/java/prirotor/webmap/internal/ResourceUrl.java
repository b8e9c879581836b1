package prirotor.webmap.internal;

import java.util.EmptyStackException;
import java.util.Stack;

public final class ResourceUrl {
	
	public final String protocol;
	
	private final String host;
	private final int port;
	private final String path;
	
	private ResourceUrl(String protocol, String host, int port, String path) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.path = path;
	}
	
	/**
	 * Appends a slash so the location names a directory; relative paths are rejected.
	 */
	public static ResourceUrl parseDirectory(String absolutePathAsDir) {
		return parseLocation(absolutePathAsDir +"/", false);
	}

	public static ResourceUrl parse(String absolutePathOrUrl) {
		return parseLocation(absolutePathOrUrl, false);
	}
	
	public static ResourceUrl parseLocation(String absolutePathOrUrl, boolean allowRelative) {
		WebMapUtils.checkNotNull(absolutePathOrUrl, "absolutePathOrUrl");
		
		int index = absolutePathOrUrl.indexOf("://");
		if (index != -1) {
			String protocol = absolutePathOrUrl.substring(0, index);
			String rest = absolutePathOrUrl.substring(index + "://".length());
			return parseProtocolPath(protocol.toLowerCase(), rest);
		}
		
		if (absolutePathOrUrl.startsWith("file:")) {
			String rest = absolutePathOrUrl.substring("file:".length());
			// Handles the form file:/C:/dir by dropping the slash before the drive letter so the
			// rest is seen as a Windows path.
			if (rest.startsWith("/") && isWindowsDrive(rest.substring(1))) {
				rest = rest.substring(1);
			}
			return parseRelative(rest, false);
		}
		
		return parseRelative(absolutePathOrUrl, allowRelative);
	}
	
	private static ResourceUrl parseRelative(String rest, boolean allowRelative) {
		
		//Only absolute Windows or Unix paths become file URLs directly
		boolean isAbsWindows = isWindowsDrive(rest);
		boolean isAbsUnix = rest.startsWith("/");
		
		if (!isAbsWindows && !isAbsUnix) {
			if (allowRelative) {
				return WebMapUtils.resolveCanonicalFile(rest);
			} else {
				throw new IllegalArgumentException("Relative paths not allowed");
			}
		}
		
		// Prefixing "localhost/" lets the path pass the file branch's host check; a Unix path such
		// as /usr/x becomes "localhost//usr/x", whose path part "/usr/x" keeps its leading slash.
		return parseProtocolPath("file", "localhost/" + rest);
	}
	
	/**
	 * Only the first two characters are checked: an ASCII letter followed by ':' or '|', so "C:",
	 * "c|/x" and "C:\dir" match while "1:" and "C" do not.
	 */
	private static boolean isWindowsDrive(String path) {
		//Windows filenames
		//Can be e.g. C:\ or C:/ or C:
		if (path.length() < 2) {
			return false;
		}
		
		if (!StringSplitter.isAsciiLetter(path.charAt(0))) {
			return false;
		}
		
		char c1 = path.charAt(1);
		if ((c1 != ':') && (c1 != '|')) {
			return false;
		}
		
		return true;
	}

	private static ResourceUrl parseProtocolPath(String protocol, String rest) {
		
		// For http and https the first slash splits host from path; with no slash the whole rest
		// is the host and the path is empty.
		int index = rest.indexOf("/");
		if (protocol.equals("http") || protocol.equals("https")) {
			if (index == -1) {
				return parseHttp(protocol, rest, "");
			} else {
				String host = rest.substring(0, index);
				String path = rest.substring(index + 1);
				return parseHttp(protocol, host, path);
			}
		}
		
		if (protocol.equals("file")) {
			if (index == -1) {
				throw new IllegalArgumentException("Incomplete file URL "+ protocol +"://"+ rest);
			}
			
			String host = rest.substring(0, index);
			String path = rest.substring(index + 1);
			boolean isAbsWindows = isWindowsDrive(path);
			
			// Windows paths get forward slashes, are lower-cased, and get ':' after the drive
			// letter in place of '|'; e.g. "C|\Data" becomes "c:/data", and a bare "C:" becomes
			// "c:/".
			if (isAbsWindows) {
				path = path.replace('\\', '/');
				path = stripLeadingSlash(path.toLowerCase());
				char diskDriveChar = path.charAt(0);
				path = diskDriveChar + ":"+ path.substring(2);
				if (path.length() == 2) {
					path += "/";
				}
			}
			
			// Only an empty host or localhost in any case is accepted; file URLs are stored with
			// an empty host and port -1.
			if (host.length() > 0 && !host.equalsIgnoreCase("localhost")) {
				throw new IllegalArgumentException("Remote file URLs not allowed");
			} else {
				return new ResourceUrl("file", "", -1, normalizePath(path));
			}
			
		} else if (protocol.equals("resource")) {
			if (StringSplitter.isEmpty(rest)) {
				throw new IllegalArgumentException("Resource path is missing.");
			}
			// Colons, space, tab, line breaks, backslashes and the characters !|?# are rejected in
			// resource paths.
			int i = StringSplitter.indexOfAny(rest, ": \t\n\r\\!|?#");
			if (i != -1) {
				char c = rest.charAt(i);
				throw new IllegalArgumentException("Resource paths may not contain the character "+ c);
			}
			
			rest = normalizePath(rest);
			// The stored path has no leading slash; getPath puts one back for resource URLs.
			return new ResourceUrl("resource", "", -1, stripLeadingSlash(rest));
		} else {
			throw new IllegalArgumentException("Unknown protocol "+ protocol);
		}
	}
	
	private static String stripLeadingSlash(String path) {
		if (path.startsWith("/")) {
			return path.substring(1);
		} else {
			return path;
		}
	}
	
	private static ResourceUrl parseHttp(String protocol, String hostAndPort, String path) {
		
		if (!protocol.equals("http") && !protocol.equals("https")) {
			throw new IllegalArgumentException("Unknown protocol "+ protocol);
		}
		
		int defaultPort;
		if (protocol.equals("http")) {
			defaultPort = 80;
		} else {
			defaultPort = 443;
		}
		
		String rest = hostAndPort;
		// The port colon is searched only after any userinfo ending in '@', or after the ']' of a
		// bracketed host, so "[::1]:8080" gives host "[::1]" and port 8080.
		int index = hostAndPort.indexOf('@') + 1;
		
		int i;
		i = rest.indexOf("]");
		if (i != -1) {
			index = i;
		}
		i = rest.indexOf(":", index);
		
		if (i == -1) {
			return create(protocol, hostAndPort, defaultPort, path);
		} else {
			String host = hostAndPort.substring(0,i);
			String port = hostAndPort.substring(i+1);
			
			// A non-numeric port makes Integer.parseInt throw NumberFormatException.
			return create(protocol, host, Integer.parseInt(port), path);
		}
	}
	
	private static ResourceUrl create(String protocol, String host, int port, String path) {
		//web addresses are case sensitive from path and beyond:
		//www.foo.com/bar is not the same as www.foo.com/BAR!
		path = normalizePrefix(path);
		path = stripLeadingSlash(path);
		return new ResourceUrl(protocol, host, port, path);
	}
	
	private static String normalizePrefix(String path) {
		int i = path.indexOf("://");
		if (i != -1) {
			String prefix = path.substring(0, i + "://".length());
			if (prefix.equalsIgnoreCase("file://")) {
				prefix = path.substring(0, path.indexOf('/', prefix.length())+1);
			}
			
			String suffix = path.substring(prefix.length());
			return prefix + normalizePrefix(suffix); 
		} else {
			return normalizePath(path);
		}
	}
	
	/**
	 * Resolves "." and ".." segments, e.g. "a/b/../c" becomes "a/c"; ".." past the first segment
	 * throws. "." segments are dropped, so a ".." after them removes the segment before them.
	 */
	private static String normalizePath(String path) {
		String sourceString = path;
		
		String[] splitted = StringSplitter.split(path, '/');
		
		Stack<String> result = new Stack<String>();
		
		for (int i=0; i<splitted.length; ++i) {
			if (splitted[i].equals("..")) {
				popSegment(sourceString, result);
			} else if (splitted[i].equals(".")) {
				continue;
			} else {
				result.push(splitted[i]);
			}
		}
		
		path = StringSplitter.join(result, "/");
		// A trailing "." or ".." ends in a directory, so the trailing slash is kept; e.g. "a/b/.."
		// becomes "a/".
		if (sourceString.endsWith("/.") || sourceString.endsWith("/..")) {
			path += "/";
		}
		// Collapses slashes doubled by empty segments, e.g. "a//b" becomes "a/b".
		path = replaceAll(path, "//", "/");
		return path;
	}

	private static void popSegment(String sourceString, Stack<String> result) {
		try {
			result.pop();
		} catch (EmptyStackException e) {
			throw new IllegalArgumentException("Path, " + sourceString + ", references above root");
		}
	}
	
	private static String replaceAll(String source, String replace, String with) {
		int i;
		// Searches again from the start after every replacement, so a run such as "a///b"
		// collapses fully to "a/b".
		while ((i=source.indexOf(replace)) != -1) {
			String start = source.substring(0, i);
			String end = source.substring(i+replace.length());
			source = start + with + end;
		}
		return source;
	}
	
	public final String getPath() {
		if (protocol.equals("resource")) {
			return "/" + path;
		}
		return path;
	}

	@Override
	public final String toString() {
		return "" + protocol + "://" + host + portSuffix() +"/" + path;
	}
	
	private String portSuffix() {
		if (protocol.equals("http")) {
			if (port == 80) {
				return "";
			} else {
				return ":"+ port;
			}
		} else if (protocol.equals("https")) {
			if (port == 443) {
				return "";
			} else {
				return ":"+ port;
			}
		} else {
			return "";
		}
	}
	
	public final ResourceUrl resolve(String pathOrUrl) {
		//Absolute URL:
		if (isAbsoluteUrl(pathOrUrl)) {
			return parseLocation(pathOrUrl, false);
		}
		
		String rootPathWithSlash = protocol + "://"+ host + portSuffix()+ "/";
		//Absolute path:
		if (pathOrUrl.startsWith("/")) {
			return parseLocation(rootPathWithSlash + pathOrUrl, false);
		}
		//Absolute Windows file path:
		if (protocol.equals("file") && isWindowsDrive(pathOrUrl)) {
			return parseLocation(rootPathWithSlash + pathOrUrl, false);
		}
		
		ResourceUrl parent = this;
		
		String rest = parent.path;
		if (!rest.endsWith("/")) {
			pathOrUrl = "/../"+ pathOrUrl;
		}
		
		return parseLocation(rootPathWithSlash + getPath() + pathOrUrl, false);
	}
	
	@Override
	public final boolean equals(Object anObject) {
		if (anObject instanceof ResourceUrl) {
			ResourceUrl url = (ResourceUrl) anObject;
			return toString().equals(url.toString());
		} else {
			return false;
		}
	}
	
	@Override
	public final int hashCode() {
		return toString().hashCode();
	}
	
	/**
	 * Case-insensitive test for the four supported schemes; other schemes and plain paths give
	 * false.
	 */
	public static boolean isAbsoluteUrl(String path) {
		WebMapUtils.checkNotNull(path, "path");
		
		if (path.toLowerCase().startsWith("file://")) {
			return true;
		}
		
		if (path.toLowerCase().startsWith("http://")) {
			return true;
		}
		
		if (path.toLowerCase().startsWith("https://")) {
			return true;
		}
		
		if (path.toLowerCase().startsWith("resource://")) {
			return true;
		}
		
		return false;
	}
	
	public final boolean isResource() {
		ResourceUrl path = this;
		return path.protocol.equalsIgnoreCase("resource");
	}
	
}
