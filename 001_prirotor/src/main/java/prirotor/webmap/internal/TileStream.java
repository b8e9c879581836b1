package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the stream that is contained in a {@link StreamSource},
 * keeping a reference to the source for as long as this stream is used.
 */
public final class TileStream extends InputStream
{
    /**
     * The stream taken from the <code>resource</code>.
     */
    private final InputStream stream;
    /**
     * The source the stream was taken from.
     * @see StreamSource#stream
     */
    private final StreamSource resource;
    
    /**
     * Takes a stream from <code>resource</code>.
     */
    public TileStream(StreamSource resource)
    {
        // The resource gives up its stream here; reads go through the field, close through the
        // resource.
        stream = resource.takeStream();
        this.resource = resource;
    }
    
    /**
     * Closes the stream held by the resource.
     */
    public final void close()
        throws IOException
    {
        // Closes through the resource, not the taken field, so both must refer to the same stream.
        resource.stream.close();
    }
    
    
    public final int available() throws IOException {return stream.available();}
    public final synchronized void mark(int readlimit) {stream.mark(readlimit);}
    public final boolean markSupported() {return stream.markSupported();}
    public final int read(byte[] b) throws IOException {return stream.read(b);}
    public final int read(byte[] b, int off, int len) throws IOException {return stream.read(b, off, len);}
    public final int read() throws IOException {return stream.read();}
    public final synchronized void reset() throws IOException {stream.reset();}
    public final long skip(long n) throws IOException {return stream.skip(n);}
}
