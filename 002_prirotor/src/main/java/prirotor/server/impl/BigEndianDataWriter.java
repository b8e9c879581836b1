/*
 * Writes each primitive value in big endian byte order by passing the call straight to the
 * DataOutputStream held by DataWriter. That stream already writes big endian, so no bytes are
 * swapped.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Data output stream that writes data in big endian byte order.
 */
public final class BigEndianDataWriter extends DataWriter {

    /**
     * Protected, so callers obtain it through DataWriter.create with isBigEndian set to true.
     */
    protected BigEndianDataWriter(final @NonNull OutputStream out) {
        super(out);
    }
    
    /**
     * For example, writeInt(1) puts the bytes 00 00 00 01 on the stream.
     */
    @Override public final void writeInt     (final int     value) throws IOException { out.writeInt     (            value ); }
    @Override public final void writeShort   (final int     value) throws IOException { out.writeShort   (            value ); }
    @Override public final void writeChar    (final int     value) throws IOException { out.writeChar    (            value ); }
    @Override public final void writeFloat   (final float   value) throws IOException { out.writeFloat   (            value ); }
    @Override public final void writeDouble  (final double  value) throws IOException { out.writeDouble  (            value ); }


}
