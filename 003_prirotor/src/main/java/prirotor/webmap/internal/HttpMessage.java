package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A wrapper for a StreamSource class for an item that represents an HTTP
 * resource.
 */
public abstract class HttpMessage extends StreamSource2 {

    /** Headers that callers may not set themselves. */
    private static final String reservedHeaders[] = {
            "Expect",
            "Content-Type",
            "Content-Length",
            "Connection",
            "Transfer-Encoding"
    };

    private final String uri;

    /**
     * Creates a new and independent instance of this class.
     */
    public HttpMessage(final Url loc, final InputStream source, final String uri) {
        // The stream source is given to the superclass. uri is kept only to be returned by
        // getName.
        super(loc, source);
        this.uri = uri;
    }

    /**
     * Opens a new <code>HttpMessage</code> through <code>HttpTransport.open</code>,
     * but it throws an <code>IllegalArgumentException</code> if the headers map contains one
     * of the headers that may not be manually set.
     */
    public static HttpMessage createChecked(final Url loc, final String method,
                                            final boolean cache, final boolean multiPart, final Hashtable ht) throws IOException {

        // A null map skips the check. Keys are matched exactly, so a reserved name in different
        // case is not rejected.
        if (ht != null)
            for (int i = 0; i < reservedHeaders.length; i ++)
                if (ht.containsKey(reservedHeaders[i]))
                    throw new IllegalArgumentException(
                            "The " + reservedHeaders[i] + " header may not be set.");

        return HttpTransport.open(loc, method, cache, multiPart, ht);

    }

    /**
     * Returns the name given to this message when it was created.
     */
    public final String getName() {
        return this.uri;
    }

}
