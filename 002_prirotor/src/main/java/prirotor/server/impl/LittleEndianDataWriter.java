/*
 * Writes each primitive value in little endian byte order. It reverses the value's bytes first,
 * then hands it to the big endian DataOutputStream from DataWriter, so the lowest byte reaches the
 * stream first.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Data output stream that writes data in little endian byte order.
 */
public final class LittleEndianDataWriter extends DataWriter {

    public LittleEndianDataWriter(final @NonNull OutputStream out) {
        super(out);
    }

    @Override public final void writeInt     (final int     value) throws IOException { out.writeInt     (Integer.reverseBytes(            value )); }
    /**
     * The cast keeps the low 16 bits. For 0x1234 the reversed short is 0x3412, written as the
     * bytes 34 12.
     */
    @Override public final void writeShort   (final int     value) throws IOException { out.writeShort   (Short  .reverseBytes((short)     value )); }
    @Override public final void writeChar    (final int     value) throws IOException { out.writeChar    (Character.reverseBytes((char)    value )); }
    /**
     * Floats and doubles are reversed as their raw IEEE bit patterns and written as int and long.
     */
    @Override public final void writeFloat   (final float   value) throws IOException { out.writeInt     (Integer.reverseBytes(Float.floatToRawIntBits (value))); }
    @Override public final void writeDouble  (final double  value) throws IOException { out.writeLong    (Long   .reverseBytes(Double.doubleToRawLongBits(value))); }

}
