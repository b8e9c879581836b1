package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reader that converts the bytes of an {@link InputStream} to chars
 * one for one, through ISO-8859-1, as {@link #read()} hands them.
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
        // One byte is read for each requested char, and ISO-8859-1 makes each byte one char.
        byte[] buf = new byte[length];
        int result = stream.read(buf, 0, length);
        String converted = new String(buf, 0, Math.max(result, 0), StandardCharsets.ISO_8859_1);
        
        char[] tmp = converted.toCharArray();
        // Copies only the chars of the bytes read, so result is the count of chars. At end of
        // stream, result is -1 and nothing is copied.
        System.arraycopy(tmp, 0, buffer, start, tmp.length);
        
        return result;
    }
}
