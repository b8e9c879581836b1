/*
 * Pairs a source Url with its input stream and hands the stream out through acquireStream once,
 * throwing IllegalStateException on any later call. getName returns null unless a subclass
 * overrides it.
 */
package prirotor.webmap.internal;

import java.io.InputStream;

public abstract class StreamSource2 {

    public final Url source;
    public final InputStream stream;
    private boolean consumed = false;

    public StreamSource2(final Url url, final InputStream stream) {
        this.source = url;
        this.stream = stream;
    }

    public static ResourceOpener create(final Url url) {
        return new ResourceOpener(url);
    }

    public String getName() {
        return null;
    }

    public final InputStream acquireStream() {
        if (consumed) {
            throw new IllegalStateException("Input stream can only be acquired once.");
        }
        consumed = true;
        return stream;
    }
}
