package prirotor.server.impl;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.util.URIUtil;

public final class RequestUtils {
    private static final Logger LOG = LogManager
        .getLogger("prirotor.server.misc.HttpUtils");

    private static final Pattern SCHEME_PATTERN = Pattern.compile("https?|ftp");

    /**
     * Besides its name, this flag switches on address masking in normalizeAddress and origin
     * extraction in getOriginFromUrl.
     */
    public static boolean trustAllCertificates = false;

    /**
     * A range that fails to parse is logged and skipped. Ranges are only ever added; nothing
     * removes them.
     */
    public static void addCidrRange(String cidr) {
        try {
            cidrRanges.add(new CidrRange(cidr));
        } catch (IllegalArgumentException e) {
            LOG.error("Could not parse CIDR '" + cidr + "', ignoring.");
        }
    }

    private static final ArrayList<CidrRange> cidrRanges = new ArrayList<>();

    /**
     * Configures the given connection to check server certificates and names for SSL against the platform defaults.
     */
    public static void trustAllHosts(final @Nullable URLConnection c) {
        // A null or non-HTTPS connection fails the instanceof test and is returned untouched.
        if (!(c instanceof HttpsURLConnection)) {
            return;
        }
        final HttpsURLConnection connection = (HttpsURLConnection) c;

        try {
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, TRUST_ALL_MANAGERS, new java.security.SecureRandom());
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setHostnameVerifier(ALLOW_ALL_HOSTS);
        } catch (final Exception e) {
            LOG.warn("Failed to make connection accept all hosts.", e);
        }
    }

    /**
     * SSL host name verifier that defers to the platform's default host name verifier.
     */
    private static final HostnameVerifier ALLOW_ALL_HOSTS = (hostname, session) ->
            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);

    /**
     * Simply returns any request path after the servlet path starts with no slash.
     *
     * @param request
     *            incoming HTTP request to service.
     * @return anything after the servlet path in the given request or an empty string.
     */
    public static @NonNull String getTrimmedPathInfo(@NonNull HttpServletRequest request) {
        // Strips at most one leading and one trailing slash: "/a/b/" gives "a/b", "//x" gives
        // "/x", "/" gives "".
        String pathInfo = request.getPathInfo();
        if (pathInfo == null || pathInfo.isEmpty()) {
            return "";
        }

        if (pathInfo.charAt(0) == '/') {
            pathInfo = pathInfo.substring(1);
        }
        if (!pathInfo.isEmpty() && pathInfo.charAt(pathInfo.length() - 1) == '/') {
            pathInfo = pathInfo.substring(0, pathInfo.length() - 1);
        }
        return pathInfo;
    }

    /**
     * Sets the CORS (cross origin resource sharing) headers needed to enable CORS using this servlet.
     */
    public static void setCorsHeaders(@NonNull HttpServletResponse resp, @NonNull String allowedDomain, @NonNull String methodsList) {
        // allow other domains to query us
        resp.setHeader("Access-Control-Allow-Origin", allowedDomain);
        // allowed request types
        resp.setHeader("Access-Control-Allow-Methods", methodsList);
    }

    /**
     * Sets the CORS (cross origin resource sharing) headers needed to enable CORS using this servlet including the list of allowed headers.
     */
    public static void setCorsHeadersWithAllowedHeaders(@NonNull HttpServletResponse resp, @NonNull String allowedDomain, @NonNull String methodsList, @NonNull String allowedHeadersList) {
        // allow other domains to query us
        setCorsHeaders(resp, allowedDomain, methodsList);
        // allowed headers
        resp.setHeader("Access-Control-Allow-Headers", allowedHeadersList);
    }

    /**
     * Attempts to get the given parameter from the request and if that fails, returns the given default value.
     *
     * @return original parameter value or default if not set.
     */
    public static @Nullable String getParameterOrDefault(@NonNull ServletRequest req, @NonNull String parameterName, @Nullable String def) {
        final String value = req.getParameter(parameterName);
        if (value == null) {
            return def;
        }
        return value;
    }

    /**
     * Returns the client address for the current request. If there is a X-Forwarded-For header, returns the first IP address (format: "client, proxy1, proxy2"), if not returns the remote address.
     *
     * @param req
     *            servlet request
     * @return the client address, from X-Forwarded-For header or via remote address.
     */
    public static @NonNull String getClientAddress(@NonNull HttpServletRequest req) {
        final String forwardedFor = req.getHeader("X-Forwarded-For");

        if (forwardedFor == null || forwardedFor.isEmpty()) {
            return req.getRemoteAddr();
        }

        final int commaPos = forwardedFor.indexOf(',');
        if (commaPos == -1) {
            return forwardedFor.trim();
        }

        return forwardedFor.substring(0, commaPos).trim();
    }

    /**
     * Returns the "normalized" address for the client in the given request. This is usually just the client address, but if configured with "trustAllCertificates", will be the address but with all
     * the host part filled in with 0.
     *
     * @param req
     *            servlet request
     * @return normalized client address.
     */
    public static @Nullable String getNormalizedClientAddress(@NonNull HttpServletRequest req) {
        final String clientAddress = getClientAddress(req);
        return normalizeAddress(clientAddress);
    }

    /**
     * Normalizes the given address (IPv4 or IPv6). Returns it completely unchanged if {@link #trustAllCertificates} is false. If no host part, normalizes the address to just network ID. If
     * cannot be parsed, just returns null.
     *
     * @param address
     *            the address to normalize.
     * @return the address with the host part turned into 0.
     */
    public static @Nullable String normalizeAddress(@NonNull String address) {
        // With the flag off, the input comes back unchanged, even if it is not an address.
        if (!trustAllCertificates) {
            return address;
        }

        try {
            // For a host name this performs a lookup. Any failure, including a failed lookup, is
            // caught below and yields null.
            final InetAddress addressObj = InetAddress.getByName(address);
            final byte[] addressBytes = addressObj.getAddress();

            if (addressBytes.length <= 4) {
                final StringBuilder builder = new StringBuilder();
                for (int i = 0; i < addressBytes.length - 1; i++) {
                    builder.append(String.format("%d.", addressBytes[i] & 0xFF));
                }
                builder.append("0");
                return builder.toString();
            } else {
                return formatIpv6Prefix(addressBytes);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps the first 6 bytes (a /48 prefix) as three hex groups: 2001:db8:1234:5678::1 gives
     * "2001:0db8:1234::". Expects at least 6 bytes.
     */
    private static @Nullable String formatIpv6Prefix(@NonNull byte[] addressBytes) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            builder.append(String.format("%02x", addressBytes[i]));
            if (i % 2 == 1) {
                builder.append(":");
            }
        }
        builder.append(":");
        return builder.toString();
    }

    /**
     * Returns the host from a given URL as a string. This is returned in the format of {protocol}://{host}. This will only work if the static {@link #trustAllCertificates} is programmatically set to true.
     *
     * @param url
     *            The target url.
     */
    public static @Nullable String getOriginFromUrl(@Nullable String url) {
        // Returns the input unchanged when the flag is off, and null for a malformed URL.
        if (url == null || !trustAllCertificates) {
            return url;
        }
        try {
            final URL u = new URL(url);
            return String.format("%s://%s", u.getProtocol(), u.getAuthority());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static @Nullable String getHeaderOrDefault(@NonNull HttpServletRequest req, @NonNull String headerName,
                                                       @Nullable String def) {
        String value = req.getHeader(headerName);
        if (value == null) {
            return def;
        }
        return value;
    }

    /**
     * Rebuilds the request URL, honouring the proxy forwarding headers.
     */
    public static String getRequestUrl(@NonNull HttpServletRequest req) {
        // Forwarding headers take precedence over what the servlet container reports.
        final String path = getHeaderOrDefault(req, "X-Original-URI", req.getRequestURI());
        final String scheme = getHeaderOrDefault(req, "X-Forwarded-Proto", req.getScheme());
        String host = getHeaderOrDefault(req, "X-Forwarded-Host", req.getServerName());
        int port = req.getServerPort();

        // "X-Forwarded-Host: example.org:8443" gives host example.org and port 8443. A port that
        // does not parse is ignored and the previous value stays.
        if (host.contains(":")) {
            String[] augmentedHost = host.split(":");
            if (augmentedHost.length > 0) {
                host = augmentedHost[0];
            }
            if (augmentedHost.length > 1) {
                try {
                    port = Integer.parseInt(augmentedHost[1]);
                } catch (NumberFormatException e) {
                }
            }
        }
        // Applied last, so this header overrides both the server port and any port taken from
        // X-Forwarded-Host.
        String portHeader = req.getHeader("X-Forwarded-Port");
        if (portHeader != null) {
            try {
                port = Integer.parseInt(portHeader);
            } catch (NumberFormatException e) {
            }
        }

        final StringBuffer requestURL = new StringBuffer(128);
        URIUtil.appendSchemeHostPort(requestURL, scheme, host, port);
        requestURL.append(path);

        return requestURL.toString().trim();
    }

    /**
     * Checks if the given URL is allowed with the current access controls.
     *
     * @param allowLocal
     *            true if local resources should always be allowed.
     * @param requireHttpScheme
     *            true if only http(s) and ftp schemes should be allowed.
     * @return true if the URL is allowed.
     */
    public static boolean isAllowedUrl(@NonNull URL url, boolean allowLocal, boolean requireHttpScheme) {
        // Checks run in order: scheme, then configured CIDR ranges, then local addresses. A URL
        // matching a configured range is rejected even when allowLocal is true.
        if (requireHttpScheme && !SCHEME_PATTERN.matcher(url.getProtocol()).matches()) {
            return false;
        }

        try {
            // Only the single address getByName returns is checked. A host that does not resolve
            // is rejected in the catch below.
            final InetAddress inetAddress = InetAddress.getByName(url.getHost());
            for (CidrRange cidrRange : cidrRanges) {
                final byte[] addressBytes = inetAddress.getAddress();
                // Ranges for the other IP family are skipped, so an IPv4 range never matches an
                // IPv6 address.
                if ((cidrRange.ipv4 && addressBytes.length != 4) || (!cidrRange.ipv4 && addressBytes.length == 4)) {
                    // mismatched IPv types, just skip entry.
                    continue;
                }

                final BigInteger numericalAddress = new BigInteger(1, addressBytes);
                final boolean addressInRange = numericalAddress.compareTo(cidrRange.low) >= 0 && numericalAddress.compareTo(
                    cidrRange.high) <= 0;
                if (addressInRange) {
                    return false;
                }
            }

            // private and local addresses are rejected unless allowLocal is set
            final byte[] hostBytes = inetAddress.getAddress();
            // Matches fc00::/7: masking with 0xFE accepts a first byte of 0xFC or 0xFD.
            final boolean uniqueLocal = hostBytes.length == 16 && (hostBytes[0] & 0xFE) == 0xFC;
            if (!allowLocal && (inetAddress.isSiteLocalAddress() || inetAddress.isLinkLocalAddress() || uniqueLocal
                    || isLocalAddress(inetAddress))) {
                return false;
            }
        } catch (UnknownHostException e) {
            return false;
        }
        return true;
    }

    /**
     * Also true for any address assigned to one of this machine's interfaces, not just loopback
     * and wildcard addresses.
     */
    public static boolean isLocalAddress(@NonNull InetAddress address) {
        // Check if the address is a valid special local or loop back
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
            return true;
        }

        // Check if the address is defined on any interface
        try {
            if (NetworkInterface.getByInetAddress(address) != null) {
                return true;
            }
        } catch (SocketException e) {
            // don't count it as local
            return false;
        }
        return false;
    }

    /**
     * SSL trust manager that checks certificates with the platform's default trust manager.
     */
    private static final TrustManager[] TRUST_ALL_MANAGERS = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    try {
                        return platformTrustManager().getAcceptedIssuers();
                    } catch (GeneralSecurityException e) {
                        return new X509Certificate[0];
                    }
                }

                @Override
                public void checkClientTrusted(final X509Certificate[] certs, final String authType)
                        throws CertificateException {
                    final X509TrustManager manager;
                    try {
                        manager = platformTrustManager();
                    } catch (GeneralSecurityException e) {
                        throw new CertificateException(e);
                    }
                    manager.checkClientTrusted(certs, authType);
                }

                @Override
                public void checkServerTrusted(final X509Certificate[] certs, final String authType)
                        throws CertificateException {
                    final X509TrustManager manager;
                    try {
                        manager = platformTrustManager();
                    } catch (GeneralSecurityException e) {
                        throw new CertificateException(e);
                    }
                    manager.checkServerTrusted(certs, authType);
                }
            }
    };

    private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM's default trust store.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new KeyStoreException("No X509 trust manager available.");
    }
}
