/*
 * Holds the decoded rows of one class as a column store: values keeps one primitive array per
 * attribute, and offsets keeps how many entries of each column are filled, which can be fewer than
 * the array length. readData decodes one bit-packed batch per column from a BitReader2 and appends
 * it after the filled entries, growing arrays through copyArray. reserveAll, setCount,
 * setCountAll, advance and advanceAll grow or set those fill counts, while getInt, getShort and
 * getByte read single entries by 1-based row. init or allocate must run, with classObject set,
 * before anything else touches values or offsets.
 */
package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.PrimitiveType;
import prirotor.RaveException;

public class ClassTable2
{
    /**
     * One array per attribute, of the primitive kind its mapped type code selects; null until
     * something is read or reserved for that column.
     */
    public Object values[];
    /**
     * Number of filled entries per column, not the array capacity; readData appends at this
     * position and the setLast methods write the entry just below it.
     */
    public int offsets[];
    public ClassObject classObject;

    /**
     * Binds the class and sizes both per-column arrays to its attribute count, dropping any
     * earlier data.
     */
    public final void init(ClassObject classObject)
    {
        this.classObject = classObject;
        values = new Object[classObject.getAttributeLength()];
        offsets = new int[classObject.getAttributeLength()];
    }

    /**
     * Same reset as init but keeps the current classObject, which must already be set.
     */
    public final void allocate()
    {
        values = new Object[classObject.getAttributeLength()];
        offsets = new int[classObject.getAttributeLength()];
    }

    /**
     * Each column gets a count and element data whose width depends on the mapped type code; a
     * null or zero count leaves that column's entries unchanged. Example: a short column holding 3
     * entries that reads 5 more is copied into an array of length 8, the new values land at
     * indexes 3 to 7, and offsets becomes 8. Errors raised inside, such as for an unknown type or
     * encoding, are rethrown as RaveException carrying the error text.
     */
    public final void readData(BitReader2 bitreader)
        throws RaveException
    {
    	int i = 0;
    	
		try {
	        /* leading value, read and ignored */
			bitreader.readExpGolomb(1);
			
	        for(i = 0; i < values.length; i++)
	        {
	            int count = 0;
	            // The switch is on the code mapped by TypeRegistry, not on the raw attribute code.
	            switch(TypeRegistry.getTypeCode(classObject.attributes[i].typeCode))
	            {
	            // 32-bit values stored as ints.
	            case 0:
	            case 1:
	            case 11:
	            	{
	                final int read[];
	                int baseIndex;
	                count = 0;
	                if((read = ServerUtils.readIntArrayAt(bitreader, 32)) != null)
	                {
	                    baseIndex = offsets[i];
	                    if(values[i] == null)
	                        values[i] = new int[read.length];
	                    else
	                        values[i] = copyArray(values[i], baseIndex + read.length, 0);
	                    System.arraycopy(read, 0, values[i], baseIndex, read.length);
	                    count = read.length;
	                }
	            	}
	                break;
	
	            // 16-bit values truncated into shorts.
	            case 2:
	            case 3:
	            	{
	                int read[];
	                count = 0;
	                if((read = ServerUtils.readIntArrayAt(bitreader, 16)) != null)
	                {
	                    final int baseIndex = offsets[i];
	                    if(values[i] == null)
	                        values[i] = new short[read.length];
	                    else
	                        values[i] = copyArray(values[i], baseIndex + read.length, 2);
	                    for(int j = 0; j < read.length; j++)
	                    	((short[]) values[i])[j + baseIndex] = (short)read[j];
	                    count = read.length;
	                }
	            	}
	                break;
	
	            // 8-bit values truncated into bytes.
	            case 4:
	            case 5:
	            case 7:
	            	{
	                int read[];
	                count = 0;
	                if((read = ServerUtils.readIntArrayAt(bitreader, 8)) != null)
	                {
	                    final int baseIndex = offsets[i];
	                    if(values[i] == null)
	                        values[i] = new byte[read.length];
	                    else
	                        values[i] = copyArray(values[i], baseIndex + read.length, 4);
	                    for(int j = 0; j < read.length; j++)
	                    	((byte[]) values[i])[j + baseIndex] = (byte)read[j];
	                    count = read.length;
	                }
	            	}
	                break;
	
	            // 8-bit values where any nonzero value becomes true.
	            case 6:
	            	{
	                int read[];
	                count = 0;
	                if((read = ServerUtils.readIntArrayAt(bitreader, 8)) != null)
	                {
	                    final int baseIndex = offsets[i];
	                    if(values[i] == null)
	                        values[i] = new boolean[read.length];
	                    else
	                        values[i] = copyArray(values[i], baseIndex + read.length, 6);
	                    for(int j = 0; j < read.length; j++)
	                        ((boolean[]) values[i])[j + baseIndex] = read[j] != 0;
	                    count = read.length;
	                }
	            	}
	                break;
	
	            // 16-bit values stored as chars.
	            case 8:
	            	{
	                int read[];
	                count = 0;
	                if((read = ServerUtils.readIntArrayAt(bitreader, 16)) != null)
	                {
	                    final int baseIndex = offsets[i];
	                    if(values[i] == null)
	                        values[i] = new char[read.length];
	                    else
	                        values[i] = copyArray(values[i], baseIndex + read.length, 8);
	                    for(int j = 0; j < read.length; j++)
	                        ((char[]) values[i])[j + baseIndex] = (char)read[j];
	                    count = read.length;
	                }
	            	}
	                break;
	
	            // Floats are rebuilt from raw 32-bit patterns in readFloats.
	            case 9:
	                count = readFloats(bitreader, i);
	                break;
	
	            // Doubles carry their own element count and a TileHeader that picks the encoding.
	            case 10:
	            	{
	                int n;
	                count = 0;
	                // A zero count means this column has no entries in this batch.
	                if((n = bitreader.readExpGolomb(8)) != 0)
	                {
	                    if(n < 0)
	                        throw new Error("Invalid element count");
	                    final int offset = offsets[i];
	                    if(values[i] == null)
	                        values[i] = new double[n];
	                    else
	                        values[i] = copyArray(values[i], offset + n, 10);
	                    final TileHeader encodingHeader;
	                    encodingHeader = new TileHeader(bitreader);
	                    // Only primary mode 4 is decoded; any other mode throws, and the catch
	                    // below turns that into a RaveException.
	                    switch(encodingHeader.primaryMode)
	                    {
	                    default:
	                        throw new Error("Unsupported encoding");
	
	                    case 4:
	                    {
	                        /* little-endian IEEE double, one byte at a time */
	                        for(int j = 0; j < n; j++)
	                            ((double[]) values[i])[j + offset] = Double.longBitsToDouble((long)bitreader.readBits(8) + ((long)bitreader.readBits(8) << 8) + ((long)bitreader.readBits(8) << 16) + ((long)bitreader.readBits(8) << 24) + ((long)bitreader.readBits(8) << 32) + ((long)bitreader.readBits(8) << 40) + ((long)bitreader.readBits(8) << 48) + ((long)bitreader.readBits(8) << 56));
	                        break;
	                    }
	                    }
	                    count = n;
	                }
	            	}
	                break;
	
	            default:
	                throw new Error("Unknown primitive type found when reading data.");
	            }
	            /* type 13 columns hold running values: shift the new entries by the last stored one */
	            if(offsets[i] > 0 && classObject.attributes[i].typeCode == PrimitiveType.ARRAY)
	            {
	                // Example: with 4 stored entries whose last is 10 and new entries 1 and 2,
	                // indexes 4 and 5 become 11 and 12.
	                final int base = offsets[i];
	                final int end = base + count;
	                if(base > 0)
	                    for(int j = base; j < end; j++)
	                        ((int[]) values[i])[j] += ((int[]) values[i])[base - 1];
	
	            }
	            // A column whose array is still null keeps the batch count, which is zero;
	            // otherwise the batch size is added to the old count.
	            count = values[i] == null ? count : offsets[i] + count;
	            offsets[i] = count;
	        }
		}
		catch (Error error) {
			throw new RaveException("Data format error, " + error);
		}

	}

    /**
     * Number of columns, or 0 before init or allocate.
     */
    public final int getSize()
    {
        if(values == null)
            return 0;
        else
            return values.length;
    }

    /**
     * Row i is 1-based, so getInt(1, f) returns element 0 of column f; the column must hold an int
     * array or the cast fails.
     */
    public final int getInt(int i, short field)
    {
        return ((int[]) values[field])[i - 1];
    }
    
    /**
     * Same 1-based row as getInt, for short columns.
     */
    public final short getShort(int i, short field)
    {
        return ((short[]) values[field])[i - 1];
    }
    
	/**
	 * Same 1-based row as getInt, for byte columns.
	 */
	final byte getByte(int i, short field) {
        return ((byte[]) values[field])[i - 1];
	}

    /**
     * Reads 32-bit values, reinterprets each as float bits and appends them after offsets[i];
     * returns how many were read, or 0 when no array came back, and leaves updating offsets to
     * readData.
     */
    private int readFloats(BitReader2 bitreader, int i)
    {
        int read[] = ServerUtils.readIntArrayAt(bitreader, 32);
        if(read == null)
            return 0;
        final int baseIndex = offsets[i];
        if(values[i] == null)
            values[i] = new float[read.length];
        else
            values[i] = copyArray(values[i], baseIndex + read.length, 9);
        for(int k = 0; k < read.length; k++)
            ((float[]) values[i])[k + baseIndex] = Float.intBitsToFloat(read[k]);

        return read.length;
    }

    /**
     * Gives column i room for at least j entries. An existing array is reallocated to exactly j
     * only when j exceeds both its fill count and its length; a null column is created with length
     * j in the primitive kind its mapped type code selects, and a code outside the listed ones
     * leaves it null.
     */
    public final void ensureCapacity(int i, int j)
    {
        int typeCode = TypeRegistry.getTypeCode(classObject.attributes[i].typeCode);
        if(values[i] != null)
        {
            if(j > offsets[i] && j > arrayLength(values[i]))
                values[i] = copyArray(values[i], j, typeCode);
        } else
        {
            switch(typeCode)
            {
            case 0:
            case 1:
            case 11:
            case 13:
                values[i] = new int[j];
                return;

            case 2:
            case 3:
                values[i] = new short[j];
                return;

            case 4:
            case 5:
            case 7:
                values[i] = new byte[j];
                return;

            case 6:
                values[i] = new boolean[j];
                return;

            case 8:
                values[i] = new char[j];
                return;

            case 9:
                values[i] = new float[j];
                break;

            case 10:
                values[i] = new double[j];
                break;
            }
        }
    }

    /**
     * Ensures capacity i in every column, unless column 0 already holds i entries.
     */
    public final void reserveAll(int i)
    {
        // Only column 0's count is checked, so the other columns are taken to be no longer than
        // it.
        if(offsets[0] >= i)
            return;
        for(int j = 0; j < getSize(); j++)
        {
            ensureCapacity(j, i);
            // After an ARRAY column the loop skips the attributes of the nested type named by the
            // next attribute; at j=2 with a nested type of 3 attributes, j becomes 5 and the next
            // pass handles column 6.
            if(classObject.attributes[j].typeCode == PrimitiveType.ARRAY)
                j += classObject.attributes[j + 1].actualType.getAttributeCount();
        }

    }

    /**
     * Sets column i's fill count to j, growing the array first when it is missing or shorter; a
     * smaller j only lowers the count and leaves old entries in place.
     */
    public final void setCount(int i, int j)
    {
        if(values[i] == null || arrayLength(values[i]) < j)
            ensureCapacity(i, j);
        offsets[i] = j;
    }

    /**
     * Sets every column's count to i; a call with 0 on a table whose first column was never
     * created does nothing.
     */
    public final void setCountAll(int i)
    {
        if(i == 0 && values[0] == null)
            return;
        for(int j = 0; j < getSize(); j++)
        {
            int oldCount = offsets[j];
            setCount(j, i);
            // Newly exposed entries of an ARRAY column are filled with its last stored value, or 0
            // when it was empty, so a running value carries forward; if the count shrank the fill
            // loop does not run. Nested attributes are skipped as in reserveAll.
            if(classObject.attributes[j].typeCode == PrimitiveType.ARRAY)
            {
                int last = oldCount != 0 ? ((int[]) values[j])[oldCount - 1] : 0;
                int ints[] = (int[])values[j];
                int n = oldCount;
                for(int end = offsets[j]; n < end; n++)
                    ints[n] = last;

                j += classObject.attributes[j + 1].actualType.getAttributeCount();
            }
        }

    }

    /**
     * Adds one entry to column i, growing geometrically: at a count of 9 the new count is 10 and,
     * if the array is shorter, it is reallocated to 3*10/2+4 = 19.
     */
    final void advance(int i)
    {
        int j = offsets[i] + 1;
        if(values[i] == null || arrayLength(values[i]) < j)
            ensureCapacity(i, (3 * j) / 2 + 4);
        offsets[i] = j;
    }

    /**
     * Adds one row across all columns, carrying each ARRAY column's last value into the new slot
     * and skipping nested attributes as in setCountAll.
     */
    public final void advanceAll()
    {
        for(int i = 0; i < getSize(); i++)
        {
            int oldCount = offsets[i];
            advance(i);
            if(classObject.attributes[i].typeCode == PrimitiveType.ARRAY)
            {
                int last = oldCount != 0 ? ((int[]) values[i])[oldCount - 1] : 0;
                int ints[] = (int[])values[i];
                int n = oldCount;
                for(int end = offsets[i]; n < end; n++)
                    ints[n] = last;

                i += classObject.attributes[i + 1].actualType.getAttributeCount();
            }
        }

    }

    /**
     * Overwrites the newest entry of an int column; its count must be at least 1.
     */
    final void setLastValue(int i, int j)
    {
        ((int[])values[i])[offsets[i] - 1] = j;
    }

    /**
     * Same as setLastValue, for boolean columns.
     */
    final void setLastFlag(int i, boolean flag)
    {
        ((boolean[])values[i])[offsets[i] - 1] = flag;
    }

    /**
     * Length of any primitive array; any other object prints a message and yields -1.
     */
    private static int arrayLength(Object array)
    {
        if(array instanceof int[])
        {
            int ints[] = (int[])array;
            return ints.length;
        }
        if(array instanceof char[])
        {
            char chars[] = (char[])array;
            return chars.length;
        }
        if(array instanceof boolean[])
        {
            boolean flags[] = (boolean[])array;
            return flags.length;
        }
        if(array instanceof short[])
        {
            short shorts[] = (short[])array;
            return shorts.length;
        }
        if(array instanceof byte[])
        {
            byte bytes[] = (byte[])array;
            return bytes.length;
        }
        if(array instanceof long[])
        {
            long longs[] = (long[])array;
            return longs.length;
        }
        if(array instanceof float[])
        {
            float floats[] = (float[])array;
            return floats.length;
        }
        if(array instanceof double[])
        {
            double doubles[] = (double[])array;
            return doubles.length;
        } else
        {
            System.out.println("Error determining primitive type in ClassTable.getArrayLength()");
            return -1;
        }
    }

    /**
     * Returns a new array of length i, of the kind selected by type code j, holding the first
     * min(old length, i) entries. j must match the array's runtime type or the cast throws.
     * Example: an int array of 4 copied with i=10 keeps 4 values followed by 6 zeros, while i=2
     * keeps only the first 2.
     */
    private static final Object copyArray(Object array, int i, int j)
    {
        Object copy = null;
        int k = 0;
        switch(j)
        {
        case 0:
        case 1:
        case 11:
        case 13:
        {
            final int src[] = (int[])array;
            k = src.length;
            final int dst[] = new int[i];
            copy = dst;
            break;
        }
        case 2:
        case 3:
        {
            final short src[] = (short[])array;
            k = src.length;
            final short dst[] = new short[i];
            copy = dst;
            break;
        }
        case 4:
        case 5:
        case 7:
        {
            final byte src[] = (byte[])array;
            k = src.length;
            final byte dst[] = new byte[i];
            copy = dst;
            break;
        }
        case 6:
        {
            final boolean src[] = (boolean[])array;
            k = src.length;
            final boolean dst[] = new boolean[i];
            copy = dst;
            break;
        }

        case 8:
        {
            final char src[] = (char[])array;
            k = src.length;
            final char dst[] = new char[i];
            copy = dst;
            break;
        }

        case 9:
        {
            final float src[] = (float[])array;
            k = src.length;
            final float dst[] = new float[i];
            copy = dst;
            break;
        }

        case 10:
        {
            final double src[] = (double[])array;
            k = src.length;
            final double dst[] = new double[i];
            copy = dst;
            break;
        }
        }
        final int length = k <= i ? k : i;
        System.arraycopy(array, 0, copy, 0, length);
        return copy;
    }
}
