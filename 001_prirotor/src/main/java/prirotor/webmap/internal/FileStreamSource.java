package prirotor.webmap.internal;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Stream that reads data from the file at the path of a
 * {@link prirotor.webmap.internal.ResourceUrl}.
 */
public final class FileStreamSource extends StreamSource
{
    public FileStreamSource(ResourceUrl url)
        throws FileNotFoundException
    {
        super(url, new FileInputStream(url.getPath()));
    }
}
