/*
 * Writes a ClassTable2 to a stream as one binary block. The block begins with a header holding the
 * column count and offsets[0], then a table of 4-byte-aligned byte offsets for each column, then
 * one encoding byte per column, then each column's array. When a Projection is given and the class
 * qualifies, the column at the geometry index is written converted with toProjected and the column
 * after it with toGeographic.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.ClassObject;
import prirotor.RaveException;

/**
 * Streams a {@link ClassTable2}.
 */
final class TableStreamer2 extends TableStreamer {

    @NonNull private final ClassTable2 table;
    @Nullable private final Projection mapper;

    
    TableStreamer2(@NonNull ClassTable2 table, @Nullable Projection mapper) {
        this.table = table;
        this.mapper = mapper;
    }
    
    
    final void write(@NonNull OutputStream stream, boolean zOrder) throws IOException {

        reset();

        try (DataWriter writer = DataWriter.create(stream, zOrder)) {
            int mainId = table.classObject.getDefaultGeometryAID();

            // mainId ends as the index of the column to project; -5 means no column, since no
            // index matches -5 or -4. Base types 8 and 9 shift it one column right, type 7 keeps
            // it, and any other type disables mapping.
            if ((mapper != null) && (mainId != 0x7fff) && !table.classObject.isArray() && !table.classObject.isEnumeration()) {
                int type = table.classObject.getBaseType();
                if ((type == 8) || (type == 9)) mainId++;
                else if (type != 7) mainId = -5;
            } else mainId = -5; // no mapper or not usable with given table
            

            int N = table.getSize(); // number of columns
            
            ClassObject tc = table.classObject;
            int[] out = new int[] { N, table.offsets[0] };
            int[] _offsets   = new int[N];
            byte[] _encoding = new byte[N];

            // Column data starts after the 8 header bytes, 4 bytes per column offset and 1
            // encoding byte per column.
            int offset = 8 + (N << 2) + N;
            
            for (int i=0; i<N; i++) {
                short aId = (short) i;
                AttributeInfo a = tc.attributes[aId];
                int code = TypeRegistry.getTypeCode(a.typeCode);
                int type = TypeRegistry.getByteSize(code);
                
                // Example: N=3 gives 8+12+3=23, padded to 24; a column of byte size 2 with 5 rows
                // then ends at 34, so the next column starts at 36.
                offset = ((offset + 3) / 4) * 4; // pad to 4 bytes
                
                _offsets[i] = offset;
                _encoding[i] = encodingFor(a.typeCode, code, tc, i);
                
                offset += type * table.offsets[i];
            }
            
            
            writeArray(out, 2, writer);
            writeArray(_offsets, _offsets.length, writer);
            writeArray(_encoding, _encoding.length, writer);

            // Write column data...
            for (int i=0; i<table.getSize(); i++) {
                // Padding precedes each column so that the data lines up with the 4-byte starts
                // recorded in _offsets.
                writePadding(writer);

                if ((mapper != null) && (i == mainId)) {
                    // map converts the whole array, but only offsets[i] entries of the converted
                    // copy are written.
                    writeArray(map(mapper, (int[]) table.values[i]), table.offsets[i], writer);
                } else if ((mapper != null) && (i == mainId + 1)) {
                    writeArray(unmap(mapper, (int[]) table.values[i]), table.offsets[i], writer);
                } else {
                    writeArray(table.values[i], table.offsets[i], writer);
                }
            }

            
            writer.flush();
        }
    }
    
    private static @NonNull int[] map(@NonNull Projection m, @NonNull int[] in) {
        int[] out = new int[in.length];
        for (int i=0; i<in.length; i++) {
            out[i] = m.toProjected(in[i]);
        }
        return out;
    }
    private static @NonNull int[] unmap(@NonNull Projection m, @NonNull int[] in) {
        int[] out = new int[in.length];
        for (int i=0; i<in.length; i++) {
            out[i] = m.toGeographic(in[i]);
        }
        return out;
    }

    
    
    
    private static byte encodingFor(int type, int code, @NonNull ClassObject tc, int i) {
        
        // Array columns get 16 plus the item's primitive type, raised to at least 1, so primitive
        // types 0 and 1 both give 17; column 0 of an array class uses the class itself as the item
        // type.
        if (code == 13) try { // array
            ClassObject targetType = null;
            if ((i == 0) && tc.isArray()) targetType = tc;
            else {
                targetType = tc.getAttributeClass((short) i);
                targetType = targetType.getArrayItemClass();
            }
            int b = targetType.getPrimitiveType();

            return (byte) (16 + Math.max(1, b));
        } catch (RaveException e) {
            // A RaveException is rethrown unchecked, which aborts the write.
            throw new RuntimeException(e);
        }
        
        // Codes 0 to 10 are stored as they are; any other code apart from 13 throws.
        if (code <= 10) return (byte) code;
        throw new RuntimeException("Should not specify other than the simple types (TableStreamer).");
    }
}
