/*
 * Stores column data for the instances of a class described by a TypeDescriptor. Each field gets
 * one primitive array and one element count, and an array's capacity may exceed its count.
 * readData decodes a batch for each field from a BitReader, picks the array type from
 * TypeRegistry.alignmentOf of the field's type code, and appends the batch after the current
 * count; type-code-13 batches are rebased onto the earlier values. extend, setCount,
 * ensureCapacity and setLast let callers grow a field one element at a time and write its last
 * element, and accumulateOffsets appends elements to fields in one pass. classTable must be set
 * and allocate called first, since every method indexes values and counts by field position.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public final class InstanceData {

    /**
     * Sizes both arrays by the class table's field count, so every values slot starts null and
     * every count starts at zero.
     */
    public final void allocate() {
        values = new Object[classTable.countFields()];
        counts = new int[classTable.countFields()];
    }

    /**
     * Reads the encoded values of every field from the stream and appends them
     * to the stored arrays.
     * @param stream  the stream to read from
     */
    public final void readData(BitReader stream) throws RaveException {
        try {

            // The value is read only to advance the stream.
            stream.readUnsignedExp(1);

            // numRead is the number of elements appended to the current field in this pass. It
            // stays zero when the decoder returns null or a zero length, so the field's count does
            // not move.
            int numRead = 0;
            int length = 0;
            short fieldId = 0;

            for (fieldId = 0; fieldId < values.length; fieldId++) {
                // Several type codes share one storage type through alignmentOf. A code with no
                // case throws an Error, which is rethrown below as a RaveException.
                switch (TypeRegistry.alignmentOf(this.classTable.fields[fieldId].typeCode)) {
                    case 0:
                    case 1:
                    case 11: {
                        int[] array = WebMapUtils.decodeIntArray(stream, 32);
                        if (array == null) {
                            numRead = 0;
                        } else {
                            // New values go after the current count, not after the array's
                            // capacity, so spare capacity left by extend or ensureCapacity is
                            // overwritten first; newLength makes the array exactly start plus the
                            // batch length.
                            int start = counts[fieldId];
                            if (values[fieldId] == null) {
                                values[fieldId] = new int[array.length];
                            }
                            else {
                                values[fieldId] = resizeArray(values[fieldId], newLength(start, array.length), 0);
                            }
                            System.arraycopy(array, 0, values[fieldId], start, array.length);
                            numRead = array.length;
                        }
                        break;
                    }

                    case 2:
                    case 3: {
                        // Values arrive as 16-bit integers in an int array and are narrowed to
                        // short one at a time, since arraycopy cannot convert between element
                        // types.
                        int[] array = WebMapUtils.decodeIntArray(stream, 16);
                        if (array == null) {
                            numRead = 0;
                        } else {
                            int start = counts[fieldId];
                            if (values[fieldId] == null) {
                                values[fieldId] = new short[array.length];
                            }
                            else {
                                values[fieldId] = resizeArray(values[fieldId], newLength(start, array.length), 2);
                            }
                            short[] newarray = (short[])values[fieldId];
                            for (int i = 0; i < array.length; i++) {
                                newarray[i + start] = (short)array[i];
                            }
                            numRead = array.length;
                        }
                        break;
                    }

                    case 10: {
                        // Doubles carry their own element count ahead of a BlockHeader, instead of
                        // going through decodeIntArray.
                        length = stream.readUnsignedExp(8);
                        if (length == 0) {
                            numRead = 0;
                        } else {
                            int start = counts[fieldId];
                            int end = newLength(start, length);
                            if (values[fieldId] == null) {
                                values[fieldId] = new double[length];
                            }
                            else {
                                values[fieldId] = resizeArray(values[fieldId], end, 10);
                            }
                            numRead = length;
                            BlockHeader head = new BlockHeader(stream);
                            double[] newvalues = (double[])values[fieldId];
                            // Only header type code 4 is handled: eight bytes per value, least
                            // significant byte first.
                            switch (head.typeCode) {
                                case 4: {
                                    for (int i = 0; i < length; i++) {
                                        // The first four bytes form the low 32 bits and the next
                                        // four the high 32 bits. For example, bytes 00 00 00 00 00
                                        // 00 F0 3F give _lo 0 and _hi 0x3FF00000, whose combined
                                        // bits are the double 1.0.
                                        long _lo = stream.readBits(8) + (((long)stream.readBits(8))<<8) +
                                                   (((long)stream.readBits(8))<<16) + (((long)stream.readBits(8))<<24);
                                        long _hi = stream.readBits(8) + (((long)stream.readBits(8))<<8) +
                                                   (((long)stream.readBits(8))<<16) + (((long)stream.readBits(8))<<24);
                                        long res = (_hi<<32)+_lo;
                                        newvalues[i + start] = Double.longBitsToDouble(res);
                                    }
                                    break;
                                }
                                default:
                                    throw new Error("Unsupported encoding");
                            }
                        }
                        break;
                    }
                    case 6: {
                        // Booleans are sent as 8-bit integers, and any nonzero value is stored as
                        // true.
                        int[] array = WebMapUtils.decodeIntArray(stream, 8);
                        if (array == null) {
                            numRead = 0;
                        } else {
                            int start = counts[fieldId];
                            if (values[fieldId] == null) {
                                values[fieldId] = new boolean[array.length];
                            }
                            else {
                                values[fieldId] = resizeArray(values[fieldId], newLength(start, array.length), 6);
                            }
                            boolean[] newarray = (boolean[])values[fieldId];
                            for (int i = 0; i < array.length; i++) {
                                newarray[i + start] = array[i] != 0;
                            }
                            numRead = array.length;
                        }
                        break;
                    }

                    case 4:
                    case 5:
                    case 7: {
                        // Type codes 4, 5 and 7 share byte storage, and the cast keeps only the
                        // low eight bits of each decoded value.
                        int[] array = WebMapUtils.decodeIntArray(stream, 8);
                        if (array == null) {
                            numRead = 0;
                        } else {
                            int start = counts[fieldId];
                            if (values[fieldId] == null) {
                                values[fieldId] = new byte[array.length];
                            }
                            else {
                                values[fieldId] = resizeArray(values[fieldId], newLength(start, array.length), 4);
                            }
                            byte[] newarray = (byte[])values[fieldId];
                            for (int i = 0; i < array.length; i++) {
                                newarray[i + start] = (byte)array[i];
                            }

                            numRead = array.length;
                        }
                        break;
                    }
                    case 8: {
                        // Chars are decoded as 16-bit integers and cast, so each value keeps its
                        // low 16 bits.
                        int[] array = WebMapUtils.decodeIntArray(stream, 16);
                        if (array == null) {
                            numRead = 0;
                        } else {
                            int start = counts[fieldId];
                            if (values[fieldId] == null) {
                                values[fieldId] = new char[array.length];
                            }
                            else {
                                values[fieldId] = resizeArray(values[fieldId], newLength(start, array.length), 8);
                            }
                            char[] newarray = (char[])values[fieldId];
                            for (int i = 0; i < array.length; i++) {
                                newarray[i + start] = (char)array[i];
                            }

                            numRead = array.length;
                        }
                        break;
                    }

                    case 9:
                        // Floats come as raw 32-bit patterns; readFloats stores them and returns
                        // how many were appended.
                        numRead = readFloats(stream, fieldId);
                        break;

                    default:
                        throw new Error("Unknown primitive type found when reading data.");
                }

                // ------------------------------------------------------------
                if (counts[fieldId] > 0 &&
                    this.classTable.fields[fieldId].typeCode == 13) {
                    // When earlier elements exist, each new type-code-13 element is shifted by the
                    // last element stored before this batch, whose index counts[fieldId] - 1 has
                    // not changed yet. For example, stored [4, 10] and a batch [0, 3, 5] become
                    // [4, 10, 10, 13, 15]. The first batch is kept as read, and the count is
                    // updated only after this step.
                    int nelems = numRead + counts[fieldId];
                    if (counts[fieldId] > 0) {
                        for (int i = counts[fieldId]; i < nelems; i++) {
                            ((int[])values[fieldId])[i] += ((int[])values[fieldId])[counts[fieldId] - 1];
                        }
                    }
                }

                // ------------------------------------------------------------
                counts[fieldId] = values[fieldId] != null ? counts[fieldId] + numRead : numRead;

            } // next field ...

        } catch (Error _err) {
            // Every Error raised while decoding, including unsupported encodings, unknown types
            // and lengths rejected by newLength, is reported as a RaveException that carries the
            // Error's text.
            throw new RaveException("Data format error, " + _err);
        }
    }

    public final int getSize() {
        // Returns the number of fields, or zero before allocate has run.
        return values == null ? 0 : values.length;
    }

    public final int getInt(int pos, short i) {
        // Positions are one-based: pos 1 reads index 0 of the field's int array.
        return ((int[])values[i])[pos - 1];
    }

    final short getShort(int pos, short i) {
        return ((short[])values[i])[pos - 1];
    }

    final byte getByte(int pos, short i) {
        return ((byte[])values[i])[pos - 1];
    }


    /**
     * Follows the int branches of readData but reinterprets each 32-bit value with
     * Float.intBitsToFloat, so the exact bit pattern is kept instead of a numeric conversion.
     */
    private int readFloats(BitReader stream, int index) {
        int[] array = null;
        if ((array = WebMapUtils.decodeIntArray(stream, 32)) == null) {
            return 0;
        }
        int start = counts[index];
        if (values[index] == null) {
            values[index] = new float[array.length];
        }
        else {
            values[index] = resizeArray(values[index], newLength(start, array.length), 9);
        }
        float[] newarray = (float[])values[index];
        for (int i = 0; i < array.length; i++) {
            newarray[i + start] = Float.intBitsToFloat(array[i]);
        }
        return array.length;
    }


    /**
     * Method ensureCapacity increases the size of the internal arrays to the given size.
     */
    final void ensureCapacity(int index, int newlen) {
        // An existing array grows to exactly newlen only when newlen exceeds both the current
        // count and the current length. A null slot is created at newlen with the element type
        // that readData and resizeArray use, with type code 13 stored as int.
        int type = TypeRegistry.alignmentOf(this.classTable.fields[(short)index].typeCode);

        if (values[index] != null) {
            if (newlen <= counts[index]) {
                return;
            }
            else if (newlen <= getArrayLength(values[index])) {
                return;
            }
            else {
                values[index] = resizeArray(values[index], newlen, type);
            }
        }
        else {
            switch (type) {
                case 0:
                case 1:
                case 11:
                case 13:
                    values[index] = new int[newlen];
                    break;
                case 2:
                case 3:
                    values[index] = new short[newlen];
                    break;
                case 4:
                case 5:
                case 7:
                    values[index] = new byte[newlen];
                    break;
                case 6:
                    values[index] = new boolean[newlen];
                    break;
                case 8:
                    values[index] = new char[newlen];
                    break;
                case 9:
                    values[index] = new float[newlen];
                    break;
                case 10:
                    values[index] = new double[newlen];
                    break;
            }
        }
    }


    /**
     * Sets the count and grows the array if needed. A smaller count leaves the array and its data
     * in place, and only the count shrinks.
     */
    public final void setCount(int index, int newCount) {
        // Ensures the size of the arrays too
        if (values[index] == null || getArrayLength(values[index]) < newCount) {
            ensureCapacity(index, newCount);
        }

        counts[index] = newCount;
    }


    final void extend(int index) {
        // Adds one to the count. When capacity runs out, the array grows to about one and a half
        // times the new count plus four; for example, newCount 11 gives 3 * 11 / 2 + 4 = 20, so
        // repeated calls resize only now and then.
        int newCount = counts[index] + 1;
        if (values[index] == null || getArrayLength(values[index]) < newCount) {
            ensureCapacity(index, 3 * newCount / 2 + 4);  // Just in case of small array...
        }
        counts[index] = newCount;
    }


    /**
     * Appends one element to every field. Fields of type code 13 repeat their
     * last stored offset in the new elements.
     */
    final void accumulateOffsets() {
        for (int i = 0; i < getSize(); i++) {
            // offset is the count before extend, so the element that extend adds sits at index
            // offset.
            int offset = counts[i];
            extend(i);
            if (this.classTable.fields[(short)i].typeCode == 13) {
                // The new offset element copies the field's previous last element, or 0 for an
                // empty field, so the appended entry equals the one before it.
                int prevElem = offset == 0 ? 0 : ((int[])values[i])[offset - 1];
                int[] offsets = (int[])values[i];
                int nelem = counts[i];
                for (int k = offset; k < nelem; k++) {
                    offsets[k] = prevElem;
                }
                // After a type-code-13 field, the loop skips as many indices as getFieldCount
                // reports for the next field's type, so those fields are not extended in this
                // pass; for example, a count of 2 at i 3 makes 6 the next index visited.
                i += this.classTable.fields[(short)(i + 1)].type.getFieldCount();
            }
        }
    }

    /**
     * Writes the element at index count - 1, so extend or setCount must have made the count at
     * least one.
     */
    final void setLast(int index, int value) {
        ((int[])values[index])[counts[index] - 1] = value;
    }

    /**
     * Same as the int form, for fields whose slot holds a boolean array.
     */
    final void setLast(int index, boolean val) {
        ((boolean[])values[index])[counts[index] - 1] = val;
    }


    /**
     * Returns the capacity, not the count, by testing each primitive array type in turn; any other
     * object prints a message and yields -1.
     */
    private static int getArrayLength(Object array) {
        if (array instanceof int[]) {
            return ((int[])array).length;
        }
        else if (array instanceof char[]) {
            return ((char[])array).length;
        }
        else if (array instanceof boolean[]) {
            return ((boolean[])array).length;
        }
        else if (array instanceof short[]) {
            return ((short[])array).length;
        }
        else if (array instanceof byte[]) {
            return ((byte[])array).length;
        }
        else if (array instanceof long[]) {
            return ((long[])array).length;
        }
        else if (array instanceof float[]) {
            return ((float[])array).length;
        }
        else if (array instanceof double[]) {
            return ((double[])array).length;
        }

        System.out.println("Error determining primitive type in ClassTable.getArrayLength()");
        return -1;
    }

    // Returns the length needed to append length elements after start elements
    private static int newLength(int start, int length) {
        // Rejects negative sizes and sums above Integer.MAX_VALUE with an Error, which readData
        // turns into a RaveException. For example, start 10 and length 5 give 15.
        if (length < 0 || start < 0 || start > Integer.MAX_VALUE - length) {
            throw new Error("Invalid array length " + length);
        }
        return start + length;
    }

    // Resizes the given array to the given size
    private static final Object resizeArray(Object array, int newSize, int primType) {
        Object newarray = null;
        int oldsize = 0, min_size = 0;
        switch (primType) {
            case 0:
            case 1:
            case 11:
            case 13:
                oldsize = ((int[])array).length;
                newarray = new int[newSize];
                break;
            case 2:
            case 3:
                oldsize = ((short[])array).length;
                newarray = new short[newSize];
                break;
            case 4:
            case 5:
            case 7:
                oldsize = ((byte[])array).length;
                newarray = new byte[newSize];
                break;
            case 6:
                oldsize = ((boolean[])array).length;
                newarray = new boolean[newSize];
                break;
            case 8:
                oldsize = ((char[])array).length;
                newarray = new char[newSize];
                break;
            case 9:
                oldsize = ((float[])array).length;
                newarray = new float[newSize];
                break;
            case 10:
                oldsize = ((double[])array).length;
                newarray = new double[newSize];
                break;
        }

        // Copies the smaller of the old and new lengths, so growing keeps every element and
        // shrinking keeps only the first newSize; added slots hold the type's default value.
        min_size = oldsize > newSize ? newSize : oldsize;
        System.arraycopy(array, 0, newarray, 0, min_size);
        return newarray;
    }

    // Value arrays and element counts, one per field of the class table
    public Object[]    values;
    /**
     * counts[i] is the number of valid elements in values[i]; the array may be longer, and entries
     * past the count are spare capacity.
     */
    public int[]       counts;
    /**
     * Supplies the fields, their type codes and the field count; it must be set before allocate.
     */
    TypeDescriptor classTable;
}
