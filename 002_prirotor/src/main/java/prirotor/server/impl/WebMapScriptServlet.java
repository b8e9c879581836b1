/*
 * Serves a JavaScript file made of a script resource, an optional bootstrap block, map
 * configuration code and optional extra scripts. For path infos starting with "webmap" the request
 * is first authorized, either through the AccessManager login check or, when that fails, through
 * an ApiKey looked up from the "key" parameter, and the allowed maps are collected as service
 * URLs. Every failure is answered with a small script that marks the connection as FAILED and
 * shows the message, not with an HTTP error status. GET and POST are handled the same way.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.server.webmap5module.WebMap5Module;

public final class WebMapScriptServlet extends HttpServlet
{
    private static final Logger logger = LogManager.getLogger("prirotor.server.webmap5module.Script");
    private static final Pattern httpPrefixPattern = Pattern.compile("^http://");
    /**
     * Source of the random session ids written into each bootstrap block.
     */
    private static final SecureRandom sessionRandom = new SecureRandom();

    /**
     * Looked up with the trimmed and colon-stripped value of the "key" parameter.
     */
    @NonNull
    private final HashMap<String,ApiKey> keys;
    @NonNull
    private final AccessManager accessManager;
    /**
     * Keyed by the service URL from resolveServiceUrl, not by map name, since the collected map
     * set holds URLs.
     */
    @NonNull
    private final Map<String,WebMapConfigService> mapConfigs;
    @NonNull
    private final String version;
    private final boolean forceSsl;
    private final String baseUrl;
    private final String scriptPath;

    public WebMapScriptServlet(
            @NonNull final HashMap<String,ApiKey> keys,
            @NonNull final AccessManager accessManager,
            @NonNull final Map<String,WebMapConfigService> mapConfigs,
            @NonNull final ConfigNode moduleConfigNode) {

        this.keys = keys;
        this.mapConfigs = mapConfigs;
        this.accessManager = accessManager;

        final ServerUtils ver = BuildInfo.version;
        this.version = ver.getMajor() + "." + ver.getMinor() + "." + ver.getRevision();
        // forceSSL defaults to false, baseUrl to null (derive it from the request), and scriptPath
        // to a classpath folder ending in a slash.
        this.forceSsl = moduleConfigNode.getValue("forceSSL", false);
        this.baseUrl = moduleConfigNode.getValue("baseUrl", (String)null);
        this.scriptPath = moduleConfigNode.getValue("scriptPath",
                "/prirotor/server/webmap5module/res/script/");
    }

    @Override
    protected final void doGet(
            final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException, IOException {
        // Both verbs read only query or form parameters and headers, so GET simply runs the POST
        // handling.
        this.doPost(request, response);
    }


    @Override
    protected final void doPost(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException, IOException {

        // Declared outside the try so the catch block can still pass the key to writeError.
        String key = null;
        try {
            key = request.getParameter("key");
            // The trimmed path info selects both the script resource to serve and whether
            // authorization runs.
            final String serviceType = RequestUtils.getTrimmedPathInfo(request);
            boolean loggedIn = false;

            if(key != null) {
                // The key is normalised here, before both the map name collection and the lookup
                // in keys use it.
                key = GeoUtils.stripAfterColon(key.trim());
            }

            // If access to any webmap service was allowed, we do not need to get
            // the map list from a valid api key.
            HashSet<String> mapSet = null;

            // Only service types starting with "webmap" are authorized; any other script is served
            // with loggedIn false and no map code.
            if(serviceType.startsWith("webmap")) {
                final String referrer = request.getHeader("referer");
                AccessManager.AccessResult access;

                // The result is kept in access, so the switch below reports it when the key
                // fallback does not replace it.
                if((access = this.accessManager.checkRequestAccess(
                        request, "webmap5", "login", "wm5", true)).isSuccess()) {
                    // Check explicitly requested maps.
                    final String maps = request.getParameter("maps");
                    // These names are used only when no "maps" parameter is given.
                    final HashSet<String> userMapNames = GeoUtils.collectMapNames(
                            key, this.accessManager);

                    mapSet = new HashSet<>();

                    if(maps != null) {
                        // Names are comma separated; empty pieces, for example from "a,,b", are
                        // skipped, and the first map that is not allowed aborts the whole response
                        // with an error.
                        for(final String mapName : maps.split(",")) {
                            if(!mapName.isEmpty()) {
                                // Always check against the map name and resolve the map url afterward.
                                final AccessManager.AccessResult mapAccess = this.accessManager.checkRequestAccess(
                                        request, "webmap5", "map", mapName, false);

                                if(mapAccess.isSuccess()) {
                                    // Access is checked by map name, but the URL is stored,
                                    // because mapConfigs is keyed by URL.
                                    final String url = this.accessManager.resolveServiceUrl(
                                            "webmap5", "map", mapName);

                                    mapSet.add(url);
                                }
                                else {
                                    this.writeError(
                                            request,
                                            response,
                                            key,
                                            "Unknown or not allowed map: " + mapName);

                                    return;
                                }
                            }
                        }
                    }
                    else {
                        // No maps requested, include all collected map names.
                        for(final String mapName : userMapNames) {
                            // Without an explicit list, every map collected for the key is
                            // included without a per-map access check.
                            final String url = this.accessManager.resolveServiceUrl(
                                    "webmap5", "map", mapName);

                            mapSet.add(url);
                        }
                    }
                }

                ApiKey entry;
                // Key login is only tried when the AccessManager check failed and the key is
                // known; an unknown or missing key leaves the failed result in access for the
                // switch to report.
                if(!access.isSuccess() && key != null && (entry = this.keys.get(key)) != null) {
                    // Login using key
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(entry.expiration);
                    // Adding one day makes the expiration day itself usable: a key whose
                    // expiration is day D works through all of D and expires at the start of D
                    // plus one.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);

                    // Expired means now is at or after that moment.
                    final boolean isExpired = !(new Date()).before(calendar.getTime());

                    if(isExpired) {
                        access = AccessManager.AccessResult.EXPIRED;
                    }
                    else if(!entry.resources.contains("webmap")) {
                        access = AccessManager.AccessResult.BAD_SERVICE;
                    }
                    else {
                        // A null pattern allows any referrer; otherwise the whole referrer must
                        // match.
                        boolean refererOk = (entry.referrerPattern == null);
                        if(!refererOk) {
                            if(referrer == null) {
                                // A missing referer header is tested as the empty string, so only
                                // a pattern that accepts "" allows requests without the header.
                                refererOk = entry.referrerPattern.matcher("").matches();
                            }
                            else {
                                refererOk = entry.referrerPattern.matcher(referrer).matches();
                            }
                        }

                        if(refererOk) {
                            access = AccessManager.AccessResult.OK;
                            // A successful key login is recorded with the key's user, the key, the
                            // referrer and the client address.
                            this.accessManager.sendAccessRecord(
                                    WebMap5Module.loginKey,
                                    entry.user,
                                    entry.key,
                                    referrer,
                                    RequestUtils.getClientAddress(request),
                                    1);

                            // Set default maps if none has been set.
                            if(mapSet == null) {
                                // mapSet is only filled when the AccessManager check succeeded, so
                                // a key login gets the maps default, plain and tiledraster,
                                // resolved to their URLs.
                                mapSet = new HashSet<>();
                                mapSet.add(this.accessManager.resolveServiceUrl(
                                        "webmap5", "map", "default"));
                                mapSet.add(this.accessManager.resolveServiceUrl(
                                        "webmap5", "map", "plain"));
                                mapSet.add(this.accessManager.resolveServiceUrl(
                                        "webmap5", "map", "tiledraster"));
                            }
                        }
                        else {
                            access = AccessManager.AccessResult.BAD_REFERER;
                        }
                    }
                }

                // Each failure case writes its error script and returns; only OK continues to
                // writing the script. Any other result falls to the default.
                switch (access) {
                case EXPIRED:
                    this.writeError(
                            request,
                            response,
                            key,
                            "The key has expired.");

                    if(logger.isTraceEnabled()) {
                        logger.trace("The key '" + key + "' has expired.");
                    }
                    return;
                case KEY_NOT_FOUND:
                    this.writeError(
                            request,
                            response,
                            key,
                            "Invalid key.");

                    if(logger.isTraceEnabled()) {
                        logger.trace("Key does not exist: " + key);
                    }
                    return;
                case BAD_SERVICE:
                    this.writeError(
                            request,
                            response,
                            key,
                            "Key '" + key + "' is not allowed to use WebMap5");

                    if(logger.isTraceEnabled()) {
                        logger.trace("Key '" + key + "' is not allowed to use the resource WebMap5");
                    }
                    return;
                case BAD_REFERER:
                    this.writeError(
                            request,
                            response,
                            key,
                            "Not allowed on this site.");

                    if(logger.isTraceEnabled()) {
                        logger.trace("Invalid referer for key '" + key + "'");
                    }
                    return;
                case OK:
                    if(logger.isTraceEnabled()) {
                        logger.trace("Logging in with key: " + key);
                    }
                    loggedIn = true;
                    break;
                default:
                    this.writeError(
                            request,
                            response,
                            key,
                            "Error.");

                    if(logger.isTraceEnabled()) {
                        logger.trace("Unknown error for key '" + key + "'");
                    }
                    return;
                }
            }

            // Comma separated names of extra scripts to append; a missing parameter becomes the
            // empty string.
            final String opt = request.getParameter("opt");

            this.writeScript(
                    loggedIn,
                    key,
                    serviceType,
                    opt != null? opt : "",
                    mapSet,
                    request,
                    response);
        }
        catch (final Exception e) {
            // Any exception, including one from writeScript, is logged and answered with a generic
            // error script.
            logger.error("Error processing request.", e);

            this.writeError(
                    request,
                    response,
                    key,
                    "Error processing request.");
        }
    }


    private void writeScript(
            final boolean loggedIn,
            @Nullable final String key,
            @NonNull final String scriptName,
            @Nullable final String optionalScripts,
            @Nullable final HashSet<String> urls,
            @NonNull final HttpServletRequest request,
            @NonNull final HttpServletResponse response) throws Exception {

        // A request for "webmap.js" is served from the non-cached variant; other names map to
        // themselves.
        final String resourceName = "webmap.js".equals(scriptName)
                ? "webmap.nocache.js"
                : scriptName;

        int contentLength;

        byte[] scriptBytes;
        try (InputStream in = this.openResource(resourceName)) {
            // A missing resource, including a name rejected by openResource, is answered with an
            // error script.
            if(in == null) {
                this.writeError(
                        request,
                        response,
                        key,
                        "'" + resourceName + "' not found.");

                return;
            }
            scriptBytes = Streams.readAll(in);
        }
        contentLength = scriptBytes.length;

        // Only resources without ".nocache." in the name get cache headers: 100 days is 100 × 24 ×
        // 60 × 60 × 1000 = 8,640,000,000 ms for Expires and 8,640,000 seconds for max-age.
        if(!resourceName.contains(".nocache.")) {
            final long expires = 100L * 24 * 60 * 60 * 1000;
            response.setDateHeader("Expires", System.currentTimeMillis() + expires);
            response.setHeader("Cache-Control", "max-age=8640000");
            response.setDateHeader("Date", System.currentTimeMillis());
        }

        byte[] loginBytes = null;
        if(loggedIn) {
            // The bootstrap block for a logged-in request has status LOADING and is counted into
            // the total length.
            final String js = this.buildBootstrap(request, key, this.version, null);
            loginBytes = js.getBytes(StandardCharsets.UTF_8);
            contentLength += loginBytes.length;
        }

        final ArrayList<byte[]> optionalScriptBytes = new ArrayList<>();
        if(urls != null && urls.size() > 0) {
            // All map scripts are wrapped in one function pushed onto delayedInit, so they run
            // later on the client. URLs without a map config are skipped, and the empty wrapper is
            // still written when none match.
            final StringBuilder sb = new StringBuilder("window.mivalor.Connection.delayedInit.push(function(){");
            for(final String url : urls) {
                final WebMapConfigService map = this.mapConfigs.get(url);

                if(map != null) {
                    sb.append(map.script);
                }
            }
            sb.append("});");

            final byte[] jsCode = sb.toString().getBytes(StandardCharsets.UTF_8);

            optionalScriptBytes.add(jsCode);
            contentLength += jsCode.length;
        }

        if(optionalScripts != null && optionalScripts.length() > 0) {
            for(final String opt : optionalScripts.split(",")) {
                // Each name is trimmed, lower-cased and given ".js", so " Foo " loads "foo.js".
                // The first missing script aborts the response with an error, and no part of the
                // script is sent.
                try (InputStream in = this.openResource(opt.trim().toLowerCase(Locale.US) + ".js")) {
                    if(in == null) {
                        this.writeError(
                                request,
                                response,
                                key,
                                "Optional script '" + opt + "' not found.");

                        return;
                    }
                    final byte[] bytes = Streams.readAll(in);
                    contentLength += bytes.length;

                    optionalScriptBytes.add(bytes);
                }
            }
        }

        // Content-Length is the sum of the UTF-8 byte lengths of all parts, so it has to be known
        // before anything is written.
        setScriptHeaders(
                response,
                contentLength);

        try {
            // Parts are written in the order they were counted: resource, bootstrap, map code,
            // then the optional scripts.
            try (OutputStream out = response.getOutputStream()) {
                out.write(scriptBytes);

                if(loginBytes != null) {
                    out.write(loginBytes);
                }

                if(optionalScriptBytes.size() > 0) {
                    for(final byte[] bytes : optionalScriptBytes) {
                        out.write(bytes);
                    }
                }

                out.flush();
            }
        }
        catch(final IOException e) {
            // Write failures are ignored.
        }
    }

    private void writeError(
            @NonNull final HttpServletRequest request,
            @NonNull final HttpServletResponse response,
            @Nullable final String key,
            @NonNull final String message) throws IOException {

        // An error response is only a bootstrap block with status FAILED and the message; no
        // script resource is sent.
        final String script = this.buildBootstrap(request, key, this.version, message);
        final byte[] bytes = script.getBytes(StandardCharsets.UTF_8);

        setScriptHeaders(response, bytes.length);
        try {
            try (OutputStream out = response.getOutputStream()) {
                out.write(bytes);
                out.flush();
            }
        }
        catch(final IOException e) {
            // Write failures are ignored.
        }
    }


    private static void setScriptHeaders(
            @NonNull final HttpServletResponse response,
            final int contentLength) {

        response.setContentType("application/javascript;charset=UTF-8");
        response.setContentLength(contentLength);
        // CORS allows any origin with GET, so the script can be loaded from other sites.
        RequestUtils.setCorsHeaders(response, "*", "GET");
    }


    @NonNull
    private String buildBootstrap(
            @NonNull final HttpServletRequest request,
            @Nullable final String key,
            @NonNull final String version,
            @Nullable final String error) {

        // The value is non-negative and below Integer.MAX_VALUE, and is written in hex, so 255
        // becomes "ff".
        final int val = sessionRandom.nextInt(Integer.MAX_VALUE);
        final String session = Integer.toHexString(val);

        final StringBuilder sb = new StringBuilder();
        // The generated code fills window.mivalor.Connection, creating each object only when it is
        // missing, so values and delayedInit entries set earlier are kept.
        sb.append("(function(i){(function(c){c.baseUrl=\"");
        sb.append(this.getBaseUrl(request));
        sb.append("\";c.status=\"");
        sb.append(error == null? "LOADING" : "FAILED");
        sb.append("\";");
        sb.append(error == null? "" : buildErrorScript(error));
        sb.append("c.session=\"");
        sb.append(session);
        sb.append("\";c.key=");
        // The key is escaped for a double quoted string; a null key is written as the JavaScript
        // null.
        sb.append(key == null? "null" : "\"" + escapeJsString(key) + "\"");
        sb.append(";c.version=\"");
        sb.append(version);
        sb.append("\";c.delayedInit=c.delayedInit||[];");
        sb.append("})(i.Connection=i.Connection||{});");
        sb.append("})(window.mivalor=window.mivalor||{});");

        return sb.toString();
    }

    @NonNull
    private static String buildErrorScript(@NonNull final String message) {
        final StringBuilder sb = new StringBuilder();
        sb.append("c.message=\"");
        sb.append(escapeJsString(message));
        sb.append("\";");
        // The message goes to window.onMivalorWebMapError when defined, otherwise to window.alert,
        // and is also logged to the console when one exists.
        sb.append("(window.onMivalorWebMapError||window.alert)(c.message);");
        sb.append("console&&((console.error||console.log).call(console,c.message));");

        return sb.toString();
    }

    /**
     * Escapes a value so it can be placed inside a double quoted JavaScript string.
     */
    @NonNull
    private static String escapeJsString(@NonNull final String text) {
        final StringBuilder sb = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            if(ch == '\\') {
                sb.append("\\\\");
            }
            else if(ch == '"') {
                sb.append("\\\"");
            }
            else if(ch == '\'' || ch == '<' || ch == '>' || ch < 0x20 || ch == 0x2028 || ch == 0x2029) {
                sb.append(String.format("\\u%04x", (int)ch));
            }
            else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }


    @NonNull
    private String getBaseUrl(
            @NonNull final HttpServletRequest request) {

        // Any "force" value other than "false", in any case, including a missing parameter,
        // applies the configured baseUrl and the SSL upgrade.
        final boolean force = !"false".equalsIgnoreCase(request.getParameter("force"));
        if(this.baseUrl != null && force) {
            return this.baseUrl;
        }

        String serverUrl = RequestUtils.getRequestUrl(request);

        if(this.forceSsl && force) {
            final Matcher m = httpPrefixPattern.matcher(serverUrl);
            serverUrl = m.replaceFirst("https://");
        }

        serverUrl = stripLastPathSegment(serverUrl);
        serverUrl = stripLastPathSegment(serverUrl);

        return serverUrl;
    }

    @NonNull
    private static String stripLastPathSegment(@NonNull String serverUrl) {
        final int slash = serverUrl.lastIndexOf('/');

        // A URL without a slash is returned unchanged, with a warning.
        if(slash < 0) {
            logger.warn("Can not remove last part of url to get base url: " + serverUrl);
        }
        else {
            serverUrl = serverUrl.substring(0, slash);
        }

        return serverUrl;
    }


    @Nullable
    private InputStream openResource(@NonNull final String name) {
        // Names containing ".." are refused with null, which callers report as not found.
        if(name.contains("..")) {
            return null;
        }

        if(this.scriptPath.startsWith("file://")) {
            final URI uri;
            try {
                uri = new URI(this.scriptPath);

                final String fullPath = uri.getPath() + File.separator + name;

                return new FileInputStream(fullPath);
            }
            catch(final FileNotFoundException|URISyntaxException e) {
                // A missing file or a malformed URI gives null, the same as a missing resource.
                return null;
            }
        }
        else {
            return this.getClass().getResourceAsStream(this.scriptPath + name);
        }
    }
}
