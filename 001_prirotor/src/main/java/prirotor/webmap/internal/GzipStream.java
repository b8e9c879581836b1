package prirotor.webmap.internal;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Stream source that decompresses the GZIP data of another source.
 */
final class GzipStream extends StreamSource
{
    /**
     * The source whose stream is decompressed.
     */
    private final StreamSource wrapped;
    
    public GzipStream(ResourceUrl url, StreamSource in)
        throws IOException
    {
        // Takes the stream from in, so in no longer owns it; decompression starts at once, and bad
        // GZIP headers throw here.
        super(url, new GZIPInputStream(in.takeStream()));
        wrapped = in;
    }
    
    public final String getContentType()
    {
        // The content type is that of the compressed source.
        return wrapped.getContentType();
    }
}
