package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream that gets data from resources using
 * {@link Class#getResourceAsStream(java.lang.String)}.
 * The resource is looked up relative to {@link ResourceUrl}.
 */
public final class ResourceStream extends StreamSource
{
    public ResourceStream(ResourceUrl url)
        throws IOException
    {
        super(url, openResource(url));
    }
    
    
    /**
     * Opens the resource at the path of <code>url</code>,
     * failing when it does not exist.
     */
    private static InputStream openResource(ResourceUrl url)
        throws IOException
    {
        // A path starting with '/' is absolute; otherwise it is resolved relative to the
        // ResourceUrl package.
        InputStream in = ResourceUrl.class.getResourceAsStream(url.getPath());
        if (in == null)
        {
            // getResourceAsStream reports a missing resource with null, turned here into an
            // IOException.
            throw new IOException("resource not found: " + url.getPath());
        }
        return in;
    }
}
