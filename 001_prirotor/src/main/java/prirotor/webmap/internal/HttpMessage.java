/*
 * Builds HTTP requests through a static factory that rejects caller headers from a reserved list,
 * then hands the rest to HttpRequests.open; each instance is a stream source holding a string that
 * getContentType returns.
 */
package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/** Implements support for HTTP request and response building. */
public abstract class HttpMessage extends StreamSource {
    /**
     * Only the message reaches IOException; the request and status arguments are not kept.
     */
    public final static class ProtocolException extends IOException {
        public ProtocolException(String request, int status, String message) {
            super(message);
        }
    }

    /**
     * Matching uses Hashtable.containsKey on these exact strings, so it is case-sensitive:
     * "content-type" passes.
     */
    private static final String[] reservedHeaders = {
        "Expect",
        "Content-Type",
        "Content-Length",
        "Connection",
        "Transfer-Encoding"
    };

    // The MIME type
    private final String path;

    public HttpMessage(ResourceUrl url, InputStream in, String file) {
        super(url, in);
        this.path = file;
    }

    public final static HttpMessage createRequest(
        ResourceUrl url,
        String verb,
        boolean checkCaches,
        boolean gzip,
        Hashtable generalHeaders)
        throws IOException
    {
        // Same table, not a copy; a null table skips the check entirely.
        Hashtable clone = generalHeaders;
        if (clone != null) {
            for (int n = 0; n < reservedHeaders.length; n++) {
                if (clone.containsKey(reservedHeaders[n])) {
                    // Thrown for the first reserved name in array order, before HttpRequests.open
                    // is called.
                    throw new IllegalArgumentException(new StringBuffer("The ")
                        .append(reservedHeaders[n])
                        .append(" header may not be set.")
                        .toString());
                }
            }
        }

        return HttpRequests.open(
            url, verb, checkCaches, gzip, generalHeaders
        );
    }

    /**
     * Retrieves the MIME type associated with this object.
     *
     * @return the MIME type of the received document;
     */
    public final String getContentType() {
        return path;
    }
}
