package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads lines from a character stream one character at a time.
 */
public class LineReader 
{
//~ Fields -------------------------------------------------------------------

    private char[] buffer;

    private final InputStreamReader reader;

    /**
     * Holds -1 once the stream ends. A character arriving with it is appended only when the count
     * is 1.
     */
    private int readCount = 0;

    private boolean eof = false;

//~ Constructors -------------------------------------------------------------

    /**
     * Creates a new LineReader object.
     */
    public LineReader(InputStreamReader in)
    {
        reader = in;
    }

//~ Methods ------------------------------------------------------------------

    /**
     * Read next line
     * 
     * @return  the line without its terminator, or null after the end of the stream
     * @throws  IOException
     */
    public final String readLine() throws IOException 
    {
        if (eof)
            return null;

        // Built by string concatenation, so long lines cost quadratic time.
        String line = new String();
        if (buffer == null)
            buffer = new char[1];

        // read till you find CR or LF or EOF
        if ((readCount != 1) && ((readCount = reader.read(buffer, 0, 1)) == -1))
            eof = true;
        // A buffer left over from the previous call may still hold a terminator, so the stream
        // must be read before this test unless a count of 1 marks a pending character.
        while ((buffer[0] != '\r') && (buffer[0] != '\n') && (readCount != -1)) 
        {
            if (readCount == 1)
                line += buffer[0];
            if ((readCount = reader.read(buffer, 0, 1)) == -1)
                eof = true;
        }
        readCount = 0;

        // remove LF in a CRLF pair
        if (buffer[0] == '\r') 
        {
            if ((readCount = reader.read(buffer, 0, 1)) == -1)
                eof = true;
            if (buffer[0] == '\n')
                readCount = 0;
        }

        return line;
    }
}
