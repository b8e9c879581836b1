/*
 * Parses a binary header from a DataInputStream in one pass: fixed-size fields first, then
 * DbfField entries until DbfField.read returns null. Only headerSize, recordSize and the record
 * list are public, and RecordReader uses recordSize to skip records.
 */
package prirotor.server.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.EndianUtils;

public final class MapHeader implements Serializable
{
    @SuppressWarnings("unused")
    private byte formatType;
    @SuppressWarnings("unused")
    private byte formatSubtype;
    @SuppressWarnings("unused")
    private byte flags;
    @SuppressWarnings("unused")
    private byte reserved;
    public int headerSize;
    @SuppressWarnings("unused")
    private short xScale;
    public short recordSize;
    @SuppressWarnings("unused")
    private short yScale;
    @SuppressWarnings("unused")
    private byte dataType;
    @SuppressWarnings("unused")
    private byte dataSubtype;
    @SuppressWarnings("unused")
    private int minimum;
    @SuppressWarnings("unused")
    private int maximum;
    @SuppressWarnings("unused")
    private int extent;
    @SuppressWarnings("unused")
    private byte symbolType;
    @SuppressWarnings("unused")
    private byte symbolSubtype;
    @SuppressWarnings("unused")
    private short style;
    public List<DbfField> records;

    @SuppressWarnings("unused")
    private int recordCount;

    /**
     * Reads 32 bytes of fixed fields whose order must match the stream exactly; shifting or
     * retyping any single read misaligns every field after it.
     */
    public static MapHeader Read(final DataInputStream stream) throws IOException
    {
        final MapHeader header = new MapHeader();
        header.formatType = stream.readByte();
        header.formatSubtype = stream.readByte();
        header.flags = stream.readByte();
        header.reserved = stream.readByte();
        // headerSize, xScale and recordSize are read little-endian through EndianUtils, while
        // yScale, minimum, maximum, extent and style use the big-endian reads of DataInputStream.
        header.headerSize = EndianUtils.readSwappedInteger(stream);
        header.xScale = EndianUtils.readSwappedShort(stream);
        header.recordSize = EndianUtils.readSwappedShort(stream);
        header.yScale = stream.readShort();
        header.dataType = stream.readByte();
        header.dataSubtype = stream.readByte();
        header.minimum = stream.readInt();
        header.maximum = stream.readInt();
        header.extent = stream.readInt();
        header.symbolType = stream.readByte();
        header.symbolSubtype = stream.readByte();
        header.style = stream.readShort();

        header.records = new ArrayList<>();

        DbfField record;
        // The field list ends at the first null from DbfField.read, and recordCount is set to its
        // size afterwards.
        while ((record = DbfField.read(stream)) != null)
            header.records.add(record);

        header.recordCount = header.records.size();
        return header;
    }
}
