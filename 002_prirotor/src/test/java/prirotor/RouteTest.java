/*
 * Builds a small RouteIndex table in memory, compresses it with TableCompressor into ints, writes
 * those as bytes and checks that a Route made from the bytes counts the parts of each side. Every
 * row shares the same fixed field values except the column that holds the sides.
 */
package prirotor;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import prirotor.server.impl.ClassObjectHelper;
import prirotor.server.impl.IntEncoder;
import prirotor.server.impl.TableCompressor;
import prirotor.server.impl.WritableClassTable;

/** Routes read from their part index, as the route builder writes it. */
public class RouteTest {

    /** One index row per part with the given sides; boxes, lengths and times are 0. */
    private static byte[] routeData(short... sides) throws IOException {
        ClassObjectHelper.resetRegistry();
        final ClassObject index = ClassObjectHelper.create("RouteIndex", 53);
        for (final String field : new String[]{"xmin", "ymin", "xmax", "ymax"})
            ClassObjectHelper.addShortField(index, field, (short) 0);
        ClassObjectHelper.addShortField(index, "level", (short) 2);
        ClassObjectHelper.addShortField(index, "acclen", (short) 0);
        ClassObjectHelper.addShortField(index, "acctime", (short) 0);
        final WritableClassTable table = new WritableClassTable(index);
        table.setCountAll(sides.length);
        // values[4] is the fifth field added, level, so each given side fills that column in one
        // row.
        System.arraycopy(sides, 0, (short[]) table.values[4], 0, sides.length);
        final IntEncoder encoder = new IntEncoder();
        TableCompressor.getInstance().encode(table, encoder);
        final IntArray ints = encoder.bitWriter.finish();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // DataOutputStream writes each int as four big-endian bytes.
        for (int i = 0; i < ints.size(); i++)
            out.writeInt(ints.get(i));
        return bytes.toByteArray();
    }

    @Test
    public void partCountsCountEveryPartOfEachSide() throws IOException {
        // Sides 0, 0, 0, 1, 1 give three rows on side 0 and two on side 1, hence the counts 3 and
        // 2.
        final Route route = new Route("r", 1e-5, 1e-5, routeData((short) 0, (short) 0, (short) 0, (short) 1, (short) 1), null, null);
        assertEquals(3, route.getPartCount(0));
        assertEquals(2, route.getPartCount(1));
    }
}
