/*
 * Callers pick a byte order once through create and then write ints, shorts, chars, floats and
 * doubles through the same abstract methods. BigEndianDataWriter and LittleEndianDataWriter encode
 * the values over one shared DataOutputStream that wraps the given stream.
 */
package prirotor.server.impl;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Describes a data output stream that can write data as big endian or little endian.
 */
public abstract class DataWriter extends FilterOutputStream {

    /**
     * Wraps the same stream that is passed to the FilterOutputStream constructor, so typed writes
     * from subclasses and plain writes reach one target.
     */
    protected final DataOutputStream out;

    /**
     * isBigEndian true selects BigEndianDataWriter, false selects LittleEndianDataWriter.
     */
    public static DataWriter create(final @NonNull OutputStream stream, final boolean isBigEndian) {
        if (isBigEndian)
            return new BigEndianDataWriter(stream);
        else
            return new LittleEndianDataWriter(stream);
    }
    
    protected DataWriter(final @NonNull OutputStream stream) {
        super(stream);
        out = new DataOutputStream(stream);
    }
    
    public abstract void writeInt     (int    value) throws IOException;
    public abstract void writeShort   (int    value) throws IOException;
    public abstract void writeChar    (int    value) throws IOException;
    public abstract void writeFloat   (float  value) throws IOException;
    public abstract void writeDouble  (double value) throws IOException;
    
    /** Close the underlying output stream. */
    @Override 
    public void close() throws IOException {
        // Closing the DataOutputStream also closes the stream it wraps.
        out.close();
    }
 
    /** Flush the underlying output stream. */
    @Override 
    public void flush() throws IOException {
        out.flush();
    }

}
