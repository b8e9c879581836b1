package prirotor.server.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prirotor.server.vectormodule.VectorModule2;

public class VectorModule2Test {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void startedModuleRefusesUnknownDatabase() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            final ModuleHolder module = s.startModule(VectorModule2.class,
                    ConfigBuilder.create("License").setProperty("maxUsers", "5").getNode());
            assertTrue(module.started);
            final String[] reply = s.get("PriroTorServer2_0/DatabaseOpen?db=nosuch&key=x");
            // The refusal comes back with HTTP 200. The error is in the body, which ends with
            // <EOM>.
            assertEquals("200", reply[0]);
            assertEquals("AccessDenied\n\n\nNot a valid database: nosuch\n<EOM>\n", reply[1]);
        }
    }

    @Test
    public void currentUsersPageListsUserWithoutWhoisUrl() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            final VectorModule2 module = (VectorModule2) s.startModule(VectorModule2.class,
                    ConfigBuilder.create("License").setProperty("maxUsers", "5").getNode()).module;
            // a user, logged as DatabaseOpen logs one
            module.getVectorService().logAccess(1, 0, (short) 0, "127.0.0.1", "handle", false);
            final String[] page = s.get("admin/PriroTorServer2_0/ServerUsers");
            assertEquals("200", page[0]);
            // The address appears as a plain table cell, with no link around it.
            assertTrue(page[1], page[1].contains("<td>127.0.0.1</td>"));
        }
    }

    @Test
    public void dynamicDataReadsBackTheValuesWritten() throws Exception {
        // DynamicData writes its tables as ServerUtils.writeDataFile does; readers read them as ClassTable2 does.
        ClassObjectHelper.resetRegistry();
        final WritableClassTable table = new WritableClassTable(ClassObjectHelper.lookup("ClassIndex"));
        // The values include negatives, repeats, 300 and sizes beyond 16 bits (70000, 1000000).
        // The round trip therefore covers more than small positive numbers.
        final short[] ids = { 3, 4, 2, 300, 5, -7, 9, 9, 10, 11, 12, 13 };
        final int[] sizes = { 1000000, 3, 4, 2, 70000, 5, -7, 9, 9, 10, 11, 12 };
        table.setCountAll(ids.length);
        // Column 0 holds shorts and column 1 holds ints, matching the casts used when the values
        // are read back.
        System.arraycopy(ids, 0, table.values[0], 0, ids.length);
        System.arraycopy(sizes, 0, table.values[1], 0, sizes.length);
        final IntEncoder encoder = new IntEncoder();
        table.accept(encoder, TableCompressor.getInstance());
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ServerUtils.writeBitBuffer(encoder, new DataOutputStream(bytes));

        final ClassTable2 read = new ClassTable2();
        // The reader is given the writer's class object, so both sides agree on the columns.
        read.init(table.classObject);
        final BitReader2 reader = new BitReader2();
        reader.feed(bytes.toByteArray(), 0, bytes.size());
        read.readData(reader);
        assertArrayEquals(ids, (short[]) read.values[0]);
        assertArrayEquals(sizes, (int[]) read.values[1]);
    }
}
