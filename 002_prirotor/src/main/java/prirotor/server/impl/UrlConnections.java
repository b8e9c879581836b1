/*
 * Opens data-source URLs under a DataSourceContext allow check and follows HTTP redirects by hand
 * so that every hop is checked, then prepares the resulting streams. openConnection2 routes http
 * and https to followRedirects and opens other schemes directly. openLimitedStream enforces the
 * global size limit. skipUtf8Bom needs a stream that supports mark and reset.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public final class UrlConnections {

    private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    /**
     * Skip the UTF-8 Byte Order Mark if present.
     */
    public static void skipUtf8Bom(InputStream is, String encoding) throws IOException {
        // Only the exact string UTF-8 triggers the check. Up to three bytes are read, looping over
        // short reads; if they are not the BOM, or the stream ends first, reset rewinds to the
        // start.
        if ("UTF-8".equals(encoding)) {
            is.mark(4);
            byte[] bom = new byte[3];
            for (int i = 0; i < bom.length;) {
                int read = is.read(bom, i, bom.length - i);
                if (read < 0) {
                    break;
                }
                i += read;
            }
            if (!Arrays.equals(UTF8_BOM, bom)) {
                is.reset();
            }
        }
    }

    public static URLConnection openConnection2(
            String urlString,
            DataSourceContext context) throws IOException, DataSetException {
        URL url = new URL(urlString);
        switch (url.getProtocol()) {
            case "http":
            case "https":
                return UrlConnections.openHttpConnection(url, context);
            default:
                // A null context skips the allow check.
                if (context != null && !context.isAllowed(urlString)) {
                    throw new DataSetException("URL not allowed: " + urlString);
                }
                return url.openConnection();
        }
    }
    

    static HttpURLConnection openHttpConnection(URL url, DataSourceContext context) throws IOException, DataSetException {
        return followRedirects(url,context,0);
    }

    private static HttpURLConnection followRedirects(URL url, DataSourceContext context, int n) throws IOException, DataSetException{
        
        String urlString;
        HttpURLConnection conn;
        URL newUrl;
        
        for(;;) { // infinite loop
            final int MAX_REDIRECTS = 10;
            urlString = url.toString();
            // n counts the redirects taken, so up to ten are followed and the eleventh raises Too
            // many redirects.
            if (n > MAX_REDIRECTS) {
                throw new IOException("Too many redirects.");
            }
            String userInfo = url.getUserInfo();
            if (userInfo != null) {
                // Convert basic authentication to header
                String safeUrl = urlString.replace(userInfo + "@", "");
                // The allow check sees the URL with its credentials removed.
                if (context != null && !context.isAllowed(safeUrl)) {
                    throw new DataSetException("URL not allowed: " + safeUrl);
                }
                // Because url is replaced by the stripped form, a relative redirect resolves
                // without credentials and the Authorization header is not sent to the next hop.
                url = new URL(safeUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Basic " + Base64Codec.getInstance().encode(userInfo));
            } else {
                if (context != null && !context.isAllowed(urlString)) {
                    throw new DataSetException("URL not allowed: " + urlString);
                }
                conn = (HttpURLConnection) url.openConnection();
            }
            // Disabling automatic redirects keeps every hop under the allow check above.
            conn.setInstanceFollowRedirects(false);
            // getResponseCode sends the request; any code other than 301, 302, 303 or 307,
            // including 308, returns the connection as is.
            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_PERM: // 301
                case HttpURLConnection.HTTP_MOVED_TEMP: // 302
                case HttpURLConnection.HTTP_SEE_OTHER:  // 303
                case 307: // Temporary Redirect
                    // A relative Location is resolved against the current URL; a missing one
                    // makes the URL constructor fail.
                    newUrl = new URL(url, conn.getHeaderField("Location"));
                    url = newUrl;
                    n++;
                    break;
                default:
                    return conn;
            }
        }
    }

    /**
     * Open the input stream of a connection and limit its length, if
     * {@link GlobalSettings#getMaxDefaultDatasetSize()}
     * has been set.
     */
    public static InputStream openLimitedStream(URLConnection conn) throws IOException {
        final long limit = GlobalSettings.getMaxDefaultDatasetSize();
        if (limit > 0) {
            // A declared length above the limit is rejected before any reading, while an unknown
            // length of -1 passes and is capped by LimitedInputStream. A limit of zero or less
            // means no cap.
            if (conn.getContentLengthLong() > limit) {
                throw new IOException("Resource is too big.");
            }
            return new LimitedInputStream(conn.getInputStream(), limit);
        }
        return conn.getInputStream();
    }
}
