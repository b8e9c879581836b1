/*
 * Extracts one tile record from an .rlib stream into a byte array. readTile skips to the record
 * and copies an optional 12-byte lead, the 6-byte header, the block it sizes, and as many data
 * bytes as sumRecordSizes adds up from that block. The lead is copied only for version 1 at
 * position 0, and that output is wrapped behind a 10-byte size prefix.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads .rlib data.
 *
 */
public final class RlibReader {

    /**
     * Reads tile data from a .rlib-file.
     *
     * @param stream Stream to read. This method closes the stream.
     * @param version Tile record version number.
     * @param position Number of bytes to skip before reading tile data from the stream.
     */
    public static byte[] readTile(InputStream stream, int version, int position) {
        try {
            stream.skip(position);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            boolean writeExtendedHeader = version == 1 && position == 0;

            if (writeExtendedHeader) {
                bos.write(Streams.readBytes(stream, 12));
            }

            byte[] header = Streams.readBytes(stream, 6);
            bos.write(header);

            // The first two header bytes are a little-endian length, sign-extended through short:
            // hex bytes 34 12 give 4660.
            int headerSize = ((short) ((header[0] & 255) | (header[1] << 8 & '\uff00')));
            int dataSize = sumRecordSizes(stream, bos, headerSize);

            bos.write(Streams.readBytes(stream, dataSize));
            byte[] data = bos.toByteArray();

            if (writeExtendedHeader) {
                // The total covers the size block, the data, the 12-byte lead and the 6-byte
                // header. With a 20-byte block and 100 data bytes it is 138, written little-endian
                // into the first three prefix bytes while the other seven stay zero.
                int totalSize = headerSize + dataSize + 12 + 6;
                bos = new ByteArrayOutputStream();
                byte[] wrappedHeader = new byte[10];
                wrappedHeader[0] = (byte) totalSize;
                wrappedHeader[1] = (byte) (totalSize >>> 8);
                wrappedHeader[2] = (byte) (totalSize >>> 16);

                bos.write(wrappedHeader);
                bos.write(data);
                data = bos.toByteArray();
            }

            return data;

        } catch (IOException e) {
            log.error("failed to read tile data", e);

            // A read failure is logged and yields null; the finally block closes the stream on
            // every path.
            return null;

        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }

    }

    public static int readUInt24At0(byte[] header) {
        return readLittleEndian(header, 0, 3);
    }

    public static int readUInt24At3(byte[] header) {
        return readLittleEndian(header, 3, 3);
    }

    public static int readUInt32At6(byte[] header) {
        return readLittleEndian(header, 6, 4);
    }

    private static int readLittleEndian(byte[] bytes, int offset, int size) {
        int value = 0;
        // Builds the value from the low byte up: bytes 01 02 03 give 0x030201. A fourth byte fills
        // the top eight bits and can make the int negative.
        value = (int) ((long) value | (long) (bytes[offset] & 255) | (long) ((bytes[offset + 1] & 255) << 8 & '\uff00') | (long) ((bytes[offset + 2] & 255) << 16 & 16711680));
        if (size == 3) return value;

        return (int) ((long) value | (long) ((bytes[offset + 3] & 255) << 24 & -16777216));
    }

    private static int sumRecordSizes(InputStream stream, ByteArrayOutputStream bos, int length) throws IOException {
        byte[] data = Streams.readBytes(stream, length);
        bos.write(data, 0, length);

        BitReader2 bits = new BitReader2();
        bits.feed(data, 0, length);
        // The leading exp-Golomb value is read only to move past it; a null first array means no
        // data bytes follow.
        bits.readExpGolomb(1);
        int[] ptrTypes;
        if ((ptrTypes = ServerUtils.readIntArray(bits)) == null) {
            return 0;
        } else {
            int[] ptrLengths = ServerUtils.readIntArray(bits);

            // The data size is the sum of the length array over as many entries as there are
            // types.
            int total = 0;
            for (int i = 0; i < ptrTypes.length; ++i) {
                total += ptrLengths[i];
            }

            return total;
        }
    }

    private static final Logger log = Logger.get("prirotor.internal.RlibReader");
}
