package prirotor.server.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.http.MimeTypes;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

/**
 * Servlet for resources referenced in layer definitions.
 * 
 * Query parameter: <tt>url</tt>: URL to resource
 */
public final class ResourceServlet extends HttpServlet {
    private static final Logger logger = LogManager.getLogger("prirotor.server.webmap5module.GetResource");

    private final static Pattern internalResourcePattern = Pattern.compile("^i://([^/]+)/.*", Pattern.CASE_INSENSITIVE);
    private final static Pattern credentialsPattern = Pattern.compile("(?<=^(?:https?:)?//)([a-z0-9+/=]+):([a-z0-9+/=]+)@", Pattern.CASE_INSENSITIVE);
    private final static Pattern internalPrefixPattern = Pattern.compile("^i://", Pattern.CASE_INSENSITIVE);
    private final static Pattern urlParamPattern = Pattern.compile("^(.*?)url=");
    
    private final MimeTypes mimeTypes = new MimeTypes();
    private final Map<String, WebMapService> services;
    private final PriroTorServer registry;

    // Whether local resources are allowed
    private final boolean allowLocalResources;

    // Maximum response size in bytes
    private final int maxResourceSize;

    /**
     * Construct this servlet
     * @param services map that provides access to WebMapService objects
     * @param registry service registry
     * @param settings settings for this servlet
     */
    public ResourceServlet(@NonNull Map<String, WebMapService> services, @NonNull PriroTorServer registry,
                           @NonNull ConfigNode settings) {
        this.services = services;
        this.registry = registry;
        this.allowLocalResources = settings.getValue("allowGetResourceLocal", false);
        // Any value of 0 or below, including the default -1, disables the size limit in
        // openLimitedStream.
        this.maxResourceSize = settings.getValue("maxResourceSize", -1);
    }

    @Override
    protected final void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        RequestUtils.setCorsHeaders(response, "*", "GET,OPTIONS");
        response.setHeader("Access-Control-Allow-Headers", request.getHeader("Access-Control-Request-Headers"));
        response.setHeader("Access-Control-Allow-Credentials", "true");
        super.doOptions(request, response);
    }

    @Override
    protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String urlStr = ServerUtils.getRequiredParameterOrFail(request, "url", response);
        if (urlStr == null) {
            return;
        }
        RequestUtils.setCorsHeaders(response, "*", "GET,OPTIONS");
        response.setHeader("Access-Control-Allow-Headers", request.getHeader("Access-Control-Request-Headers"));
        response.setHeader("Access-Control-Allow-Credentials", "true");
        try {
            Matcher matcher = internalResourcePattern.matcher(urlStr);
            if (matcher.matches()) {
                if (matcher.groupCount() > 0) {
                    String serviceName = matcher.group(1);
                    AccessManager access = registry.getAccessServices();
                    // Access is checked against the service name from the url before any file is
                    // read.
                    AccessManager.AccessResult result = access.checkRequestAccess(request, "webmap5", "resource", serviceName, true);
                    if (result.isSuccess()) {
                        getInternalResource(response, access, urlStr);
                    } else {
                        result.sendError(response);
                    }
                } else {
                    throw new RaveException("Invalid resource url");
                }
            } else {
                boolean allowLocal = allowLocalResources;
                // The raw query string is parsed here instead of urlStr, so the target url keeps
                // its own &-separated parameters, which the container splits into separate request
                // parameters when reading url.
                String[] params = parseUrl(request.getQueryString());
                URL url = new URL(params[0]);
                // A url refused by isAllowedUrl gets a 403 and a warning; text that new URL above
                // cannot parse throws, and the catch below turns that into a 400.
                if (RequestUtils.isAllowedUrl(url, allowLocal, true)) {
                    fetchResource(request, response, url, params.length > 1 ? params[1] : null);
                } else {
                	logger.warn("Blocked access to: " + url.toExternalForm());
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                }
            }
        } catch (Exception ex) {
            // Every exception, including runtime ones such as the SecurityException from
            // getInternalResource, becomes a 400 naming the url; the message is logged only at
            // debug level.
            String errorMsg = "Failed to get resource: " + urlStr + " (" + ex.getMessage() + ")";
            logger.debug(errorMsg);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMsg);
        }
    }

    /**
     * Parse URL request parameter
     *
     * @param queryString query string from request
     * @return URL string as first element. Optional credentials as Base64 string as second element.
     */
    @NonNull
    private static String[] parseUrl(@NonNull String queryString) {
        // The order matters. The url is cut from the query string first, and pipes are then
        // encoded so the URI parse in stripSchemeSpecificPart accepts them. Spaces are encoded
        // last because that step returns the decoded form, turning %20 back into a space.
        String urlStr = stripNonUrlParams(queryString);
        urlStr = encodePipeCharacter(urlStr);
        urlStr = stripSchemeSpecificPart(urlStr);
        urlStr = encodeSpaces(urlStr);
        Matcher matcher = credentialsPattern.matcher(urlStr);
        // When found, the credentials are returned as user:password and the user:password@ text is
        // cut out of the url; without a match only the url is returned.
        if (matcher.find() && matcher.groupCount() == 2) {
            String credentials = matcher.group(1) + ':' + matcher.group(2);
            urlStr = matcher.replaceFirst("");
            return new String[]{urlStr, credentials};
        } else {
            return new String[]{urlStr};
        }
    }

    @NonNull
    private static String stripNonUrlParams(@NonNull String queryString) {
        return urlParamPattern.matcher(queryString).replaceFirst("");
    }

    @NonNull
    private static String encodePipeCharacter(@NonNull String urlStr) {
        return urlStr.replace("|", "%7C");
    }

    @NonNull
    private static String stripSchemeSpecificPart(@NonNull String urlStr) {
        try {
            URI uri = new URI(urlStr);
            String scheme = uri.getScheme();
            String prefix = scheme == null ? "" : scheme + ':';
            urlStr = prefix + uri.getSchemeSpecificPart();
        } catch (URISyntaxException ignore) {
            // Invalid URI. Empty catch block is fine here.
        }
        return urlStr;
    }

    @NonNull
    private static String encodeSpaces(@NonNull String urlStr) {
        return urlStr.replace(" ", "%20");
    }

    /**
     * Get an internal resource.
     *
     * @param response      HTTP servlet response
     * @param accessManager manager for access to resources
     * @param urlStr        URL as string
     * @throws IOException if it fails to get resource
     */
    private void getInternalResource(@NonNull HttpServletResponse response, @NonNull AccessManager accessManager,
                                     @NonNull String urlStr) throws IOException {
        try {
            // With the prefix removed, the split keeps at most three parts so the file path may
            // contain slashes: svc/icons/a/b.png gives svc, icons and a/b.png, while svc/x has
            // only two parts and is rejected.
            String resourcePath = internalPrefixPattern.matcher(urlStr).replaceFirst("");

            if (logger.isTraceEnabled()) {
                logger.trace("Trying to get internal resource " + resourcePath);
            }
            String[] parts = resourcePath.split("/", 3);
            if (parts.length != 3) {
                throw new MalformedURLException("Invalid internal resource URL.");
            }
            String serviceName = accessManager.resolveServiceUrl("webmap5", "resource", parts[0]);
            WebMapService service = services.get(serviceName);
            if (service == null) {
                throw new IOException("No such web map service: " + parts[0]);
            }

            String resourceFolderKey = parts[1];
            URI resourceFolderRoot = service.resourceFolders.get(resourceFolderKey);
            // normalize collapses . and .. segments, so with a root of file:/data/res/ the path
            // ../x resolves to file:/data/x, which the check below rejects.
            URI path = resourceFolderRoot.resolve(parts[2]).normalize();
            String mimeType = mimeTypes.getMimeByExtension(path.getPath());
            if (mimeType != null) {
                response.setHeader("Content-Type", mimeType);
            }
            // SecurityException is not an IOException, so it passes the catch below and reaches
            // doPost, which answers 400 with its message.
            if (! isInsideFolder(resourceFolderRoot, path)) {
                throw new SecurityException ("Attempted directory traversal: " + resourceFolderRoot);
            }
            try (InputStream is = new FileInputStream (new File(path)); OutputStream os = response.getOutputStream()) {
                IOUtils.copy(is, os);
            }
        } catch (IOException ex) {
            String errorMsg = "Failed to get resource: " + urlStr;
            if (logger.isDebugEnabled()) {
                logger.debug(errorMsg + " (" + ex.getMessage() + ")");
            }
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMsg);
        }
    }

    /**
     * Both paths are normalized and the folder gets a trailing slash, so /data/res does not accept
     * /data/resX/a. FilenameUtils.normalize returns null for a path that climbs above its root,
     * and that case counts as outside.
     */
    private static boolean isInsideFolder(@NonNull URI folder, @NonNull URI path) {
        String folderPath = folder.normalize().getPath();
        String filePath = FilenameUtils.normalize(path.getPath(), true);
        if (folderPath == null || filePath == null) {
            return false;
        }
        if (!folderPath.endsWith("/")) {
            folderPath = folderPath + '/';
        }
        return filePath.startsWith(folderPath);
    }

    /**
     * Fetch data from an URL
     *
     * @param request  HTTP servlet request
     * @param response HTTP servlet response
     * @param url      URL to fetch from
     * @param basicAuthentication basicAuthentication string to use, can be null
     * @throws IOException if it fails to fetch resource
     */
    private void fetchResource(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull URL url,
                               @Nullable String basicAuthentication) throws IOException {
        if (logger.isTraceEnabled()) {
            logger.trace("Trying to get resource " + url.toExternalForm());
        }
        // openConnection does not connect yet; request properties must be set before
        // getContentType below makes the connection.
        URLConnection conn = url.openConnection();

        // The caller's Authorization header is forwarded only when the target host matches this
        // server's name, ignoring case; it takes precedence over credentials embedded in the url.
        String authVal = url.getHost().equalsIgnoreCase(request.getServerName()) ? request.getHeader("Authorization") : null;

        if (authVal == null && basicAuthentication != null) {
            String encodedAuth = Base64Codec.getInstance().encode(basicAuthentication);
            authVal = "Basic " + encodedAuth;
        }

        if (authVal != null) {
            conn.setRequestProperty("Authorization", authVal);
        }

        RequestUtils.trustAllHosts(conn);
        // The content type must be set before the body is written and the response committed
        response.setContentType(conn.getContentType());
        try (InputStream is = openLimitedStream(conn, maxResourceSize); OutputStream os = response.getOutputStream()) {
            IOUtils.copy(is, os);
        } catch (LimitedInputStream.StreamLimitException ignored) {
            throw new IOException("Resource is too big.");
        }
    }

    /**
     * With a positive limit, a declared Content-Length above it is refused before any reading; an
     * unknown length (-1) passes, and the stream is then wrapped in LimitedInputStream. Example:
     * with a limit of 1000, a declared length of 2000 fails at once.
     */
    private static InputStream openLimitedStream(URLConnection conn, long maxSize) throws IOException {
        if (maxSize > 0) {
            if (conn.getContentLengthLong() > maxSize) {
                throw new IOException("Resource is too big.");
            }
            return new LimitedInputStream(conn.getInputStream(), maxSize);
        } else {
            return conn.getInputStream();
        }
    }
}
