/*
 * Reads fields in order from one string through a cursor, so each read starts where the last one
 * stopped. Callers must make their calls in the same order the fields were written. Numbers end
 * with ';'. A string is a length field followed by exactly that many chars, with no terminator. An
 * array is a count followed by that many numbers. Example: for "3;abc2.5;", readString gives "abc"
 * and then readDouble gives 2.5.
 */
package prirotor.webmap.internal;

/**
 * Reads semicolon-terminated values from a string.
 */
public final class ConfigSource
{
    private final String source;
    /**
     * Index of the next unread char; each read moves it past everything it consumed, including the
     * ';'.
     */
    private int position;
    
    public ConfigSource(String source)
    {
        this.position = 0;
        this.source = source;
    }
    
    
    public final char readChar()
    {
        return source.charAt(position++);
    }
    
    public final double readDouble()
    {
        // If no ';' follows, indexOf returns -1 and substring throws, so every number must end
        // with ';'.
        int index = source.indexOf(';', position);
        String result = source.substring(position, index);
        position = index + 1;
        return Double.valueOf(result).doubleValue();
    }
    
    public final int readInt()
    {
        int index = source.indexOf(';', position);
        String result = source.substring(position, index);
        position = index + 1;
        return Integer.valueOf(result).intValue();
    }
    
    /**
     * Reads a length, then that many characters.
     */
    public final String readString()
    {
        int length = readInt();
        String result = source.substring(position, position + length);
        position += length;
        return result;
    }
    
    public final boolean readBoolean()
    {
        // Any positive value is true; zero and negative values are false.
        return (readInt() > 0) ? true : false;
    }
    
    /**
     * Reads a count, then that many doubles.
     */
    public final double[] readDoubleArray()
    {
        double values[] = new double[readInt()];
        int length = values.length;
        for (int i=0; i<length; i++)
        {
            values[i] = readDouble();
        }
        return values;
    }
    
    public final boolean hasMore()
    {
        return position < source.length() ? true : false;
    }
    
    /**
     * Returns false and skips the field when the next field is empty.
     */
    public final boolean hasNonEmptyField()
    {
        int index = source.indexOf(';', position);
        // When no ';' remains, index is -1, so the field counts as non-empty and nothing is
        // skipped.
        if (index == position)
        {
            position++;
            return false;
        }
        return true;
    }
}
