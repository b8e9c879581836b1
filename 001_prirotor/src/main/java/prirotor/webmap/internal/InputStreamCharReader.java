package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reader that converts the bytes of an {@link InputStream} to chars
 * using the platform default encoding.
 * <p>
 * This implementation is quite inefficient.
 */
public final class InputStreamCharReader extends Reader
{
    private final InputStream stream;
    
    public InputStreamCharReader(InputStream stream)
    {
        this.stream = stream;
    }
    
    
    public final void close()
        throws IOException
    {
        stream.close();
    }
    
    public final int read()
        throws IOException
    {
        return stream.read();
    }
    
    public final int read(char[] buffer)
        throws IOException
    {
        return read(buffer, 0, buffer.length);
    }
    
    public final int read(char[] buffer, int start, int length)
        throws IOException
    {
        // One byte is read for each requested char, which assumes a single-byte default encoding.
        byte[] buf = new byte[length];
        int result = stream.read(buf, 0, length);
        String converted = new String(buf);
        
        char[] tmp = converted.toCharArray();
        // Copies length chars regardless of how many bytes were read; positions beyond result hold
        // chars decoded from zero bytes. At end of stream, result is -1.
        System.arraycopy(tmp, 0, buffer, start, length);
        
        return result;
    }
}
