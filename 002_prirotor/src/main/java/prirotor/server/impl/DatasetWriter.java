/*
 * Serializes one DatasetTile into a tile file. writeTo first encodes every table into its own byte
 * array through TableStreamer2, recording each table's class id in a parallel list, then writes a
 * header of ids and block offsets followed by the blocks themselves through a DataWriter. Tables
 * are taken in a fixed order: subtile info, string names, then one per class of the dataset as
 * found in the root GridNode. Absent or empty tables are dropped, so the header lists only blocks
 * actually written. The optional Projection is handed to every encoder and also maps subtile
 * corner coordinates.
 */
package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.ClassObject;

/**
 * Writes a dataset tile and its tables to a stream.
 */
public class DatasetWriter extends TableStreamer {
    @NonNull
    private final DatasetTile dataset;
    @Nullable
    private final Projection coordMapper;

    /**
     * Store dataset and coordMapper
     *
     * @param dataset to write
     * @param coordMapper
     */
    public DatasetWriter(@NonNull final DatasetTile dataset,
        @Nullable final Projection coordMapper)
    {
        this.dataset = dataset;
        this.coordMapper = coordMapper;
    }

    /**
     * Write tile file to output stream
     *
     * @param compressed
     * @throws IOException
     */
    public final void writeTo(@NonNull final OutputStream fs,
        final boolean compressed)
        throws IOException
    {
        reset();

        // Encoded tables and their class ids
        final ArrayList<byte[]> tableData = new ArrayList<byte[]>();
        // Holds the class id of the block at the same index in tableData; writeTable appends to
        // both lists together, which keeps the indexes aligned for writeHeader.
        final ArrayList<Integer> tableData2 = new ArrayList<Integer>();

        // Encode tables
        final GridNode root = dataset.tileData;
        // The order of these calls fixes the order of blocks and header entries in the file.
        writeTable(buildSubtileTable(), tableData, tableData2, compressed);
        writeTable(buildNameTable(), tableData, tableData2, compressed);
        for (int i=0; i<dataset.dataset.nClasses(); i++) {
            final ClassObject type = dataset.dataset.classObjectByIndex(i);
            // A class with no table in the root yields null here, which writeTable skips.
            writeTable(root.findTable(type.getId()), tableData, tableData2, compressed);
        }

        // Write file
        try (final DataWriter out = DataWriter.create(fs, compressed)) {
            // writeHeader rounds every block offset up to a multiple of 4 bytes, so the padding
            // written before each block has to land the stream on those same positions.
            writeHeader(tableData, tableData2, out);
            for (final byte[] tableData1 : tableData) {
                writePadding(out);
                writeArray(tableData1, tableData1.length, out);
            }
            // Flushed explicitly before the try-with-resources block closes the writer.
            out.flush();
        }
    }

    /**
     * Builds the subtile info table, or null when the tile has no index.
     */
    @Nullable
    private ClassTable2 buildSubtileTable() {
        final GridNode root = dataset.tileData;
        // A tile without an index has no subtile table; returning null makes writeTable skip it.
        if (root.index2 == null) {
            return null;
        }

        // subtileClass is one static type shared by all writers; building it under the class lock
        // keeps two threads from creating it or adding its attributes twice.
        synchronized (DatasetWriter.class) {
            if (DatasetWriter.subtileClass == null) {
                DatasetWriter.subtileClass = ClassObjectHelper.create("SubtileInfo2", -19);
                // Attribute order sets column order in table.values: 0 major, 1 minor, 2 level, 3
                // xmin, 4 ymin, 5 xmax, 6 ymax; the array casts below depend on it.
                DatasetWriter.subtileClass.addObjectAttribute("major", TypeRegistry.getTypeByName("short"));
                DatasetWriter.subtileClass.addObjectAttribute("minor", TypeRegistry.getTypeByName("int"));
                DatasetWriter.subtileClass.addObjectAttribute("level", TypeRegistry.getTypeByName("byte"));
                DatasetWriter.subtileClass.addObjectAttribute("xmin", TypeRegistry.getTypeByName("int"));
                DatasetWriter.subtileClass.addObjectAttribute("ymin", TypeRegistry.getTypeByName("int"));
                DatasetWriter.subtileClass.addObjectAttribute("xmax", TypeRegistry.getTypeByName("int"));
                DatasetWriter.subtileClass.addObjectAttribute("ymax", TypeRegistry.getTypeByName("int"));
            }
        }

        final ClassTable2 table = new ClassTable2();
        table.init(DatasetWriter.subtileClass);
        // One row per child of the root; the count is narrowed to short, as is the loop bound
        // below.
        table.setCountAll((short)root.children.length);

        final short[] offsets = (short[])table.values[0];
        final int[] extents = (int[])table.values[1];
        final byte[] depths = (byte[])table.values[2];
        final int[] sminmin = (int[])table.values[3];
        final int[] sminmax = (int[])table.values[4];
        final int[] smaxmin = (int[])table.values[5];
        final int[] smaxmax = (int[])table.values[6];

        final int[] scoordmin = new int[2];
        final int[] scoordmax = new int[2];

        for (int i=0; i<(short)root.children.length; i++) {
            // Basic data
            offsets[i] = (short)root.getHeaderOffset(i);
            final int level = root.getLevel();

            // Extent
            extents[i] = (offsets[i] == level) ? root.computeRange(i)[0] : 0;

            // Depth
            depths[i] = (byte)root.getChildLevel(i);

            // Write values
            root.readParentCoords(i, scoordmin);
            // scoordmin receives the coordinates from readParentCoords and scoordmax those from
            // readCoords, each as {x, y}; both arrays are reused for every row.
            root.readCoords(i, scoordmax);

            // With a projection, x values (index 0) go through toProjected and y values (index 1)
            // through toGeographic; without one the raw coordinates are copied.
            if (coordMapper != null) {
                sminmin[i] = coordMapper.toProjected(scoordmin[0]);
                sminmax[i] = coordMapper.toGeographic(scoordmin[1]);
                smaxmin[i] = coordMapper.toProjected(scoordmax[0]);
                smaxmax[i] = coordMapper.toGeographic(scoordmax[1]);
            } else {
                sminmin[i] = scoordmin[0];
                sminmax[i] = scoordmin[1];
                smaxmin[i] = scoordmax[0];
                smaxmax[i] = scoordmax[1];
            }
        }

        return table;
    }

    /**
     * Builds the string table: column 0 holds, per string, the running end offset into column 1,
     * which holds all characters back to back. For strings "ab" and "cde", column 0 becomes {2, 5}
     * and column 1 "abcde", so string k spans from the previous entry (or 0) to its own. Returns
     * null when the root has no strings.
     */
    @Nullable
    private ClassTable2 buildNameTable() {
        final GridNode root = dataset.tileData;
        if (dataset.tileData.getStringCount() == 0) {
            return null;
        }

        // String table
        final ClassTable2 table = new ClassTable2();
        table.init(TypeRegistry.getTypeById(-15));
        table.setCountAll(root.getStringCount());
        final int[] arr = (int[])table.values[0];
        String str;

        final int nrows = root.getStringCount();
        // Reserves ten characters per string up front; setCount below raises the real length as
        // strings are appended.
        table.ensureCapacity(1, 10*nrows);

        int start = 0;
        for (int i=0; i<nrows; i++) {
            final int oldStart = start;
            // Strings are fetched with 1-based indexes, so row i holds string i + 1.
            str = root.getString2(i + 1);
            start += str.length();
            arr[i] = start;

            table.setCount(1, start);
            // The char column is fetched again after each setCount instead of once before the
            // loop.
            final char chars[] = (char[])table.values[1];
            str.getChars(0, str.length(), chars, oldStart);
        }

        return table;
    }

    /**
     * Writes a 4-byte prefix whose last byte is the table count, then two ints per table: its
     * class id and the byte offset of its block from the start of the file.
     */
    private void writeHeader(@NonNull final ArrayList<byte[]> tableData,
        @NonNull final ArrayList<Integer> headerData, @NonNull final DataWriter writer)
        throws IOException
    {
        // Write headers
        // [int[tableCount*2] headerOffsetOrIds]. Each entry two ints. Even points to  ID, uneven to the block offset.
        final int[] tables = new int[tableData.size()*2];
        // Offsets count the 4-byte prefix plus 4 bytes per header int. With two tables the first
        // block starts at 4 + 4*4 = 20; if it is 13 bytes long, the next offset 33 is rounded up
        // to 36.
        int ptr = 4 + tables.length*4;
        for (int i=0; i<tableData.size(); i++) {
            tables[2*i] = headerData.get(i); // class id
            ptr = ((ptr + 3)/4)*4;
            tables[2*i+1] = ptr; // data offset
            ptr += tableData.get(i).length;
        }

        final byte[] header = new byte[4];
        header[0] = 0; header[1] = 0;
        // Only the low 8 bits of the table count are kept.
        header[2] = 0; header[3] = (byte)tableData.size();
        writeArray(header, header.length, writer);
        writeArray(tables, tables.length, writer);
    }

    /**
     * Write table to buffer
     */
    private void writeTable(@Nullable final ClassTable2 table,
        @NonNull final ArrayList<byte[]> buffers,
        @NonNull final ArrayList<Integer> ObjectIds,
        final boolean tryCompress)
        throws IOException
    {
        // A missing table, or one whose first offsets entry is 0, adds neither bytes nor an id, so
        // both lists stay aligned.
        if (table == null || table.offsets[0] == 0) {
            // This is ok if table are just unused.
            return;
        }

        // Encode
        final TableStreamer2 encoder = new TableStreamer2(table,
            coordMapper);
        // Each table is encoded fully in memory so its length is known before writeHeader computes
        // offsets.
        try (final ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            encoder.write(output, tryCompress);
            buffers.add(output.toByteArray());
        }
        // The id is added only after the bytes, so an encoding failure leaves both lists
        // unchanged.
        ObjectIds.add((int) table.classObject.getId());
    }

    @Nullable
    private static ClassObject subtileClass;
}
