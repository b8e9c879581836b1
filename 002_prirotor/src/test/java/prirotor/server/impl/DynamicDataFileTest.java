package prirotor.server.impl;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import prirotor.ClassObject;

/** The vector module's dynamic data file as DynamicDataServlet writes it, its class index read as Cluster2 reads it. */
public class DynamicDataFileTest {

    @Test
    public void tablesAreIndexedUnderTheirClasses() throws Exception {
        ClassObjectHelper.resetRegistry(); // as the servlet's constructor does
        // the dataset's info class and one data class, as DynamicDataSourceCache hands them to the servlet
        final ClassObject info = ClassObjectHelper.create("DatasetInfoItem", 0), data = ClassObjectHelper.create("Count", 1);
        ClassObjectHelper.addShortField(info, "value", (short) 0);
        ClassObjectHelper.addShortField(data, "count", (short) 0);
        final WritableClassTable table = new WritableClassTable(data);
        // One row is allocated first, so the column's first entry exists and can be set to 42.
        table.setCountAll(1);
        ((int[]) table.values[0])[0] = 42;
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        ServerUtils.writeDataFile(new WritableClassTable[] { table }, info, 1, 2, 3, 4, file);

        final ByteArrayBlockSource source = new ByteArrayBlockSource(file.toByteArray(), file.size());
        final BitReader2 reader = new BitReader2();
        // The first 6 bytes are the cluster header: three 16-bit fields, and only the middle one
        // (the index size in bytes) is kept.
        source.read(reader, 6);
        reader.readBits(16);
        final int indexSize = reader.readBits(16);
        reader.readBits(16);
        // The index follows the header directly, so exactly indexSize bytes are read next.
        source.read(reader, indexSize);
        final ClassTable2 index = new ClassTable2();
        index.init(TypeRegistry.getClassIndexType());
        index.readData(reader);
        // The first column lists the class ids in order: the info class 0, then the data class 1.
        assertArrayEquals(new short[] { 0, 1 }, (short[]) index.values[0]);
    }
}
