/*
 * Stores each schema field's values as a growable primitive array in data, with counts holding how
 * many entries are in use, which may be fewer than the array's length. allocateArrays sizes both
 * arrays from the schema; readData then appends values decoded from a BitReader2, while setLength,
 * increment and ensureCapacity grow arrays directly and the setLast methods overwrite the newest
 * entry. The array kind for a field comes from TypeRegistry.getTypeFlags of its column type, and
 * the same flag-to-array mapping is repeated in readData, ensureCapacity and resizeArray, so they
 * must be kept in step. The getters take one-based subscripts.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

final public class PrimitiveTable {

    /** data[i] can be one of:
     *  int[], short[], byte[], char[], boolean[],
     *  float[], double[]
     *
     *  int[] used for types: 0, 1, 11, 13
     */
    public Object[] data;
    /**
     * counts[i] is the logical length of field i; slots from counts[i] to the end of data[i] are
     * spare capacity.
     */
    public int counts[];
    /**
     * Supplies the field count and each column's type; it must be set before allocateArrays is
     * called.
     */
    Schema schema;

    /**
     *  Allocate arrays to store field data.  Must be called
     *  before calls to setLength().
     */
    public void allocateArrays() {
        // Both arrays are indexed by field position; each data slot starts null and is allocated
        // by the first read or capacity call for that field.
        data = new Object[schema.getFieldCount()];
        counts = new int[schema.getFieldCount()];
    }

    /**
     *  Read the data for each field sequentially and append to
     *  the arrays (may contain data from an earlier record).
     */
    public void readData(BitReader2 r) throws RaveException {
        // Any Error thrown while decoding, including the unknown-type and unsupported-encoding
        // ones below, is rethrown as a RaveException carrying the error's text.
        try {
        // One leading bit is read and discarded before any field data.
        r.readBits(1);

        // Fields are read in schema order, so the bit stream must lay out fields in that same
        // order.
        for (short i = 0; i < data.length; i++) {
            // count holds how many values this field gains from this record; it stays zero when
            // the decoder reports no data.
            int count = 0;
            // The switch is on the type flags rather than the raw column type, so several column
            // types share one array kind.
            switch (TypeRegistry.getTypeFlags(schema.fields[i].type)) {
            case 6: {
                int[] values;
                // Booleans arrive as 8-bit integers, and any nonzero value becomes true.
                if ((values = WebMapUtils.decodeIntArray(r, 8))
                    == null) {
                    break;
                }
                // New values go after the entries already in use, so a later record extends the
                // earlier one instead of replacing it.
                int offset = counts[i];

                // Resizing to exactly offset plus the new values keeps the used prefix but drops
                // any spare capacity beyond counts.
                if (data[i] == null)
                    data[i] = new boolean[values.length];
                else
                    data[i] = resizeArray(data[i],
                            offset + values.length, 6);

                boolean[] array = (boolean[])data[i];
                for (int x=0; x<values.length; x++) {
                    array[x + offset] = (values[x] != 0);
                }
                count = values.length;
            }
            break;
            case 0:
            case 1:
            case 11: {
                int[] values;
                // Flags 0, 1 and 11 are all stored as full 32-bit ints.
                if ((values = WebMapUtils.decodeIntArray(r, 32))
                    == null) {
                    break;
                }
                int offset = counts[i];

                if (data[i] == null)
                    data[i] = new int[values.length];
                else
                    data[i] = resizeArray(data[i],
                            offset + values.length, 0);

                int[] array = (int[])data[i];
                for (int x=0; x<values.length; x++) {
                    array[x + offset] = values[x];
                }
                count = values.length;
            }
            break;
            case 4:
            case 5:
            case 7: {
                int[] values;
                // Values arrive as 8-bit integers and are narrowed with a byte cast.
                if ((values = WebMapUtils.decodeIntArray(r, 8))
                    == null) {
                    break;
                }
                int offset = counts[i];

                if (data[i] == null)
                    data[i] = new byte[values.length];
                else
                    data[i] = resizeArray(data[i],
                            offset + values.length, 4);

                byte[] array = (byte[])data[i];
                for (int x=0; x<values.length; x++) {
                    array[x + offset] = (byte)values[x];
                }
                count = values.length;
            }
            break;
            case 2:
            case 3: {
                int[] values;
                // Values arrive as 16-bit integers; the short cast makes values above 32767
                // negative.
                if ((values = WebMapUtils.decodeIntArray(r, 16))
                    == null) {
                    break;
                }
                int offset = counts[i];

                if (data[i] == null)
                    data[i] = new short[values.length];
                else
                    data[i] = resizeArray(data[i],
                    offset + values.length, 2);

                short[] array = (short[])data[i];
                for (int x=0; x<values.length; x++) {
                    array[x + offset] = (short)values[x];
                }
                count = values.length;
            }
            break;
            case 8: {
                int[] values;
                // Same 16-bit decode as the short case, but kept unsigned in a char array.
                if ((values = WebMapUtils.decodeIntArray(r, 16))
                    == null) {
                    break;
                }
                int offset = counts[i];

                if (data[i] == null)
                    data[i] = new char[values.length];
                else
                    data[i] = resizeArray(data[i],
                    offset + values.length, 8);

                char[] array = (char[])data[i];
                for (int x=0; x<values.length; x++) {
                    array[x + offset] = (char)values[x];
                }
                count = values.length;
            }
            break;
            case 9: {
                // readFloats performs the same append for float fields and returns how many values
                // it added.
                count = readFloats(r, i);
            }
            break;
            case 10: {
                int encodeLength;

                // Doubles carry an explicit 8-bit count prefix, so one record adds at most 255
                // values; a count of zero leaves the field unchanged.
                if ((encodeLength = r.readBits(8)) == 0) {
                    break;
                }
                int offset = counts[i];

                if (data[i] == null)
                    data[i] = new double[encodeLength];
                else
                    data[i] = resizeArray(data[i],
                                       offset + encodeLength,
                                       10);

                // The header follows the count and selects the value encoding; only encoding 4 is
                // handled.
                TileHeader h = new TileHeader(r);
                double array[] = (double[])data[i];
                switch (h.type) {
                case 4: {
                    // Eight bytes, least significant first
                    for (int v=0; v<encodeLength; ++v) {
                        // Each byte is shifted into place and the parts are summed; because they
                        // never overlap, the sum equals a bitwise OR. Example: bytes 00 00 00 00
                        // 00 00 F0 3F give bits 0x3FF0000000000000, which is 1.0.
                        long number = r.readRawBits(8) +
                            (((long)r.readRawBits(8)) << 8) +
                            (((long)r.readRawBits(8)) << 16) +
                            (((long)r.readRawBits(8)) << 24) +
                            (((long)r.readRawBits(8)) << 32) +
                            (((long)r.readRawBits(8)) << 40) +
                            (((long)r.readRawBits(8)) << 48) +
                            (((long)r.readRawBits(8)) << 56);
                        array[v + offset] = Double.longBitsToDouble(number);
                    }
                }
                break;
                default:
                    throw new Error("Unsupported encoding");
                }
                count = encodeLength;
            }
            break;
            default:
                throw new Error("Unknown primitive type found when reading data.");
            }

            // The adjustment runs only when the field already held data before this record, so
            // index values in the first record are stored as they arrive.
            if (counts[i] > 0) {
                Column f = schema.fields[i];
                // This tests the raw column type rather than the flags, and it assumes the field's
                // array is int[].
                if (f.type == 13) {
                    // Index values are relative to the data already stored
                    int oldLength = counts[i];
                    // Example: stored [0,3,5] with count 3 and new values [2,4] give [0,3,5,2,4];
                    // adding the old last value 5 to the new slots gives [0,3,5,7,9].
                    int newLength = oldLength + count;
                    if (oldLength > 0) {
                        for (int x=oldLength; x<newLength; ++x) {
                            ((int[])data[i])[x] +=
                                ((int[])data[i])[oldLength - 1];
                        }
                    }
                }
            }
            // When no array exists yet, the count is just this record's count; otherwise it is
            // added to the existing length.
            counts[i] = (data[i] == null) ? count : counts[i] + count;
        }
        }catch(Error e) {
            throw new RaveException("Data format error, " + e);
        }
    }

    /**
     *   Return the number of fields
     */
    public int length() {
        // Before allocateArrays runs, data is null and the table reports zero fields.
        return (data == null) ? 0
                           : data.length;
    }

    /**
     *  Retrieve an int value from the data model
     */
    public int getInt(int subscript, short field) {
        // Subscripts are one-based, so subscript 1 reads element 0; a field that isn't int-backed
        // fails with ClassCastException.
        return ((int[])data[field])[subscript - 1];
    }

    /**
     *  Retrieve a short value
     */
    short getShort(int subscript, short field) {
        // Uses the same one-based subscript as getInt, for short-backed fields.
        return ((short[])data[field])[subscript - 1];
    }

    /**
     *  Retrieve a byte value
     */
    byte getByte(int subscript, short field) {
        return ((byte[])data[field])[subscript - 1];
    }

    /**
     * Float values travel as 32-bit integers holding the raw IEEE bit pattern, which
     * Float.intBitsToFloat turns back into the exact value.
     */
    private int readFloats(BitReader2 r, int field) {
        int[] values;
        if ((values = WebMapUtils.decodeIntArray(r, 32))
            == null) {
            return 0;
        }
        int offset = counts[field];

        if (data[field] == null)
            data[field] = new float[values.length];
        else 
            data[field] = resizeArray(data[field],
                offset + values.length, 9);

        float[] array = (float[])data[field];
        for (int x=0; x<values.length; x++) {
            array[x + offset] = Float.intBitsToFloat(values[x]);
        }
        return values.length;
    }

    /**
     *  Make sure arrays are at least capacity length
     */
    final void ensureCapacity(int field, int capacity) {
        // The flags are looked up first because both the resize and the allocate branches need
        // them.
        int c = TypeRegistry.getTypeFlags(schema.fields[(short)field].type);
        if (data[field] != null) {
            // Growth needs capacity above both the logical count and the array length; smaller
            // requests leave the array alone, so this never shrinks it.
            if (capacity > counts[field] 
                && capacity > getArrayLength(data[field])) {
                data[field] = resizeArray(data[field],
                    capacity, c);
            }
        } else {
            // Allocation follows readData's mapping and also treats flag 13 as int; an unknown
            // flag leaves the slot null.
            switch (c) {
            case 0:
            case 1:
            case 11:
            case 13:
                data[field] = new int[capacity];
                break;
            case 9:
                data[field] = new float[capacity];
            break;
            case 4:
            case 5:
            case 7:
                data[field] = new byte[capacity];
                break;
            case 2:
            case 3:
                data[field] = new short[capacity];
                break;
            case 6:
                data[field] = new boolean[capacity];
                break;
            case 8:
                data[field] = new char[capacity];
                break;
            case 10:
                data[field] = new double[capacity];
            break;
            default:
                break;
            }
        }
    }

    /**
     *  Set length of field array
     */
    public void setLength(int field, int length) {
        // The array is only grown when it is too short for the requested length.
        if (data[field] == null 
            || getArrayLength(data[field]) < length) {
            ensureCapacity(field, length);
        }
        // Lowering the length only lowers counts; the array keeps its size and old values, which
        // later appends overwrite.
        counts[field] = length;
    }

    /**
     *  Increment array length
     */
    final void increment(int field) {
        // The new logical length is one past the current count.
        int length = counts[field] + 1;

        if (data[field] == null ||
            getArrayLength(data[field]) < length) {
            // Growth adds about half plus four, so repeated increments don't reallocate each time.
            // Example: count 10 gives length 11, and a shorter array grows to 3*11/2+4 = 20 slots.
            ensureCapacity(field, 3 * length / 2 + 4);
        }
        counts[field] = length;
    }

    /**
     *  Generate index fields
     */
    final void computeOffsets() {

        // Each visited field gains one entry, and length() is rechecked on every pass because i
        // may jump forward.
        for (int i=0; i<length(); ++i) {
            // This is the length before the increment and marks where the new slot starts.
            int length = counts[i];
            increment(i);

            if (schema.fields[(short)i].type == 13) {
                // The new index entry repeats the last stored value, or 0 if the field was empty,
                // so it begins where the previous entry ended.
                int previousSize = (length == 0) ?
                    0 : ((int[])data[i])[length - 1];

                int[] a = (int[])data[i];
                int j = length;
                int end = counts[i];
                // Since increment added exactly one entry, this loop fills only the new slot.
                while (j < end) {
                    a[j++] = previousSize;
                }

                // Skip the fields linked to the following column.
                i += schema.fields[(short)(i + 1)].links.count();
            }
        }
    }

    /**
     *  Set the last value in an array
     */
    final void setLastInt(int field, int value) {
        ((int[])data[field])[counts[field] - 1] = value;
    }

    /**
     *  Set the last value in an array
     */
    final void setLastBoolean(int field, boolean value) {
        ((boolean[])data[field])[counts[field] - 1] = value;
    }

    /**
     *  Return length of a primitive array
     */
    private static int getArrayLength(Object o) {
        // Checks each primitive array kind in turn, including long[], which this table never
        // allocates.
        if (o instanceof int[])
            return ((int[])o).length;
        else if (o instanceof char[])
            return ((char[])o).length;
        else if (o instanceof boolean[])
            return ((boolean[])o).length;
        else if (o instanceof short[])
            return ((short[])o).length;
        else if (o instanceof byte[])
            return ((byte[])o).length;
        else if (o instanceof long[])
            return ((long[])o).length;
        else if (o instanceof float[])
            return ((float[])o).length;
        else if (o instanceof double[])
            return ((double[])o).length;
        else {
            System.out.println("Error determining primitive type in "
                + "ClassTable.getArrayLength()");
            // Callers compare this result with a requested size, so -1 makes any positive request
            // look larger.
            return -1;
        }
    }

    /**
     *  Resize a primitive array
     */
    private final static Object resizeArray(Object oldArray,
            int newSize, int primitiveType) {

        // oldSize is read through a cast, so oldArray must match primitiveType or a
        // ClassCastException is thrown.
        int oldSize;
        Object newArray = null;

        // Uses the same flag mapping as ensureCapacity.
        switch (primitiveType) {
        case 6:
            oldSize = ((boolean[])oldArray).length;
            newArray = new boolean[newSize];
            break;
        case 0:
        case 1:
        case 11:
        case 13:
            oldSize = ((int[])oldArray).length;
            newArray = new int[newSize];
            break;
        case 9:
            oldSize = ((float[])oldArray).length;
            newArray = new float[newSize];
            break;
        case 4:
        case 5:
        case 7:
            oldSize = ((byte[])oldArray).length;
            newArray = new byte[newSize];
            break;
        case 2:
        case 3:
            oldSize = ((short[])oldArray).length;
            newArray = new short[newSize];
            break;
        case 8:
            oldSize = ((char[])oldArray).length;
            newArray = new char[newSize];
            break;
        case 10:
            oldSize = ((double[])oldArray).length;
            newArray = new double[newSize];
            break;
        default:
            oldSize = 0; // Suppress compiler error
            break;
        }

        // Copies the smaller of the two sizes: growing keeps every old element and zero-fills the
        // rest, while shrinking truncates. Example: an 8-element array resized to 5 keeps elements
        // 0 to 4.
        System.arraycopy(oldArray, 0, newArray, 0,
            ((oldSize > newSize) ? newSize : oldSize));
        return newArray;
    }
}
