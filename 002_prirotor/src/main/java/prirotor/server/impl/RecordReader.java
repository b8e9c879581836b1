/*
 * Reads records one after another from a stream. The constructor consumes the header through
 * MapHeader.Read. readRecordType then returns the type byte of each live record and leaves its
 * body for the caller to read.
 */
package prirotor.server.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public final class RecordReader implements Serializable
{
    private final transient DataInputStream stream;

    public final transient MapHeader header;

    public RecordReader(final DataInputStream stream) throws IOException
    {
        this.stream = stream;
        header = MapHeader.Read(stream);
    }

    public final byte readRecordType() throws IOException
    {
        while (true)
        {
            final byte recordType = stream.readByte();
            if (recordType == '*')
            {
                // Skip the rest of a record marked with '*'
                stream.skipBytes(header.recordSize - 1);
                continue;
            }

            if (recordType == 0x1a)
                break; // End-of-data marker

            return recordType;
        }

        // Reached only through the break, so end of data returns the 0x1a marker itself.
        return 0x1a;
    }
}
