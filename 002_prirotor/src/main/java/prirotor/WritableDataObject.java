package prirotor;

import java.lang.reflect.Array;

import prirotor.server.impl.ClassObjectHelper;
import prirotor.server.impl.ClassTable2;
import prirotor.server.impl.Cluster2;
import prirotor.server.impl.ConfigFileStore;
import prirotor.server.impl.ConnectedCluster;

/**
 * Writable DB object accessor. Iterates through all objects in an cluster and
 * store, one by one, attributes.
 */

public final class WritableDataObject extends DataObject {
    /**
     * Go to the next position. <BR>
     * Move to the next object in the cluster for all attributes.
     */
    public final void next() {
        block.advanceAll();
        position += 1;
    }

    /**
     * Reserve space for elements in cluster
     */
    public final void reserv(int nElems) {
        block.reserveAll(nElems);
    }

    /**
     * Get number of added elements
     */
    public final int nAdded() {
        return position + 1;
    }

    /**
     * Set value for a specified integer attribute.
     * 
     * @param intValue
     *            Value to be set.
     * @see #setInt(short, int)
     */
    public final void setInt(int intValue) {
        ((int[]) block.values[attributeIndex])[position] = intValue;
    }

    /**
     * Set value for a specified integer attribute.
     * 
     * @param attr
     *            AttributeDef index (offset from the position of reference
     *            attribute).
     * @param intValue
     *            Value to be set.
     * @see #setInt(int)
     */
    public final void setInt(short attr, int intValue) {
        ((int[]) block.values[attributeIndex + attr])[position] = intValue;
    }

    /**
     * Set value for a specified short attribute.
     * 
     * @param shortValue
     *            Value to be set.
     * @see #setShort(short, short)
     */
    public final void setShort(short shortValue) {
        ((short[]) block.values[attributeIndex])[position] = shortValue;
    }

    /**
     * Set value for a specified short attribute.
     * 
     * @param attr
     *            AttributeDef index (offset from the position of reference
     *            attribute).
     * @param shortValue
     *            Value to be set.
     * @see #setShort(short)
     */
    public final void setShort(short attr, short shortValue) {
        ((short[]) block.values[attributeIndex + attr])[position] = shortValue;
    }

    /**
     * Set value for a specified byte attribute.
     * 
     * @param byteValue
     *            Value to be set.
     * @see #setByte(short, byte)
     */
    public final void setByte(byte byteValue) {
        ((byte[]) block.values[attributeIndex])[position] = byteValue;
    }

    /**
     * Set value for a specified byte attribute.
     * 
     * @param attr
     *            AttributeDef index (offset from the position of reference
     *            attribute).
     * @param byteValue
     *            Value to be set.
     * @see #setByte(byte)
     */
    public final void setByte(short attr, byte byteValue) {
        ((byte[]) block.values[attributeIndex + attr])[position] = byteValue;
    }

    /**
     * Set value for a specified boolean attribute.
     * 
     * @param booleanValue
     *            Value to be set.
     * @see #setBoolean(short, boolean)
     */
    public final void setBoolean(boolean booleanValue) {
        ((boolean[]) block.values[attributeIndex])[position] = booleanValue;
    }

    /**
     * Set value for a specified boolean attribute.
     * 
     * @param attr
     *            AttributeDef index (offset from the position of reference
     *            attribute).
     * @param booleanValue
     *            Value to be set.
     * @see #setBoolean(boolean)
     */
    public final void setBoolean(short attr, boolean booleanValue) {
        ((boolean[]) block.values[attributeIndex + attr])[position] = booleanValue;
    }

    /**
     * Set value for a specified float attribute.
     * 
     * @param floatValue
     *            Value to be set.
     * @see #setFloat(short, float)
     */
    public final void setFloat(float floatValue) {
        ((float[]) block.values[attributeIndex])[position] = floatValue;
    }

    /**
     * Set value for a specified float attribute.
     * 
     * @param attr
     *            AttributeDef index (offset from the position of reference
     *            attribute).
     * @param floatValue
     *            Value to be set.
     * @see #setFloat(float)
     */
    public final void setFloat(short attr, float floatValue) {
        ((float[]) block.values[attributeIndex + attr])[position] = floatValue;
    }

    /**
     * Set value for a specified double attribute.
     * 
     * @param doubleValue
     *            Value to be set.
     * @see #setDouble(short, double)
     */
    public final void setDouble(double doubleValue) {
        ((double[]) block.values[attributeIndex])[position] = doubleValue;
    }

    /**
     * Set value for a specified double attribute.
     * 
     * @param attr
     *            AttributeDef index (offset from the position of reference
     *            attribute).
     * @param doubleValue
     *            Value to be set.
     * @see #setDouble(double)
     */
    public final void setDouble(short attr, double doubleValue) {
        ((double[]) block.values[attributeIndex + attr])[position] = doubleValue;
    }

    /**
     * Set value for a specified string attribute.
     * 
     * @param value
     *            Value to be set.
     * @see #setString(short, String)
     */
    public final void setString(String value) {
        // A string attribute occupies two slots: an int array of cumulative end offsets at
        // attributeIndex and a shared char array at attributeIndex + 1. Element k spans ends[k-1]
        // (or 0 for k == 0) up to ends[k].
        int[] ends = (int[])block.values[attributeIndex];
        // Strings must be written in position order: the start comes from the previous element's
        // end, so skipping or rewriting an earlier position leaves the offsets inconsistent.
        int offs = (position == 0) ? 0 : ends[position - 1];
        // Example: if the previous end is 10 and value is "abc", ends[position] becomes 13 and the
        // chars go to indices 10..12.
        ends[position] = offs + value.length();
        // The char count is set before copying so the char slot reflects the new total length.
        // setCount grows the char array to the exact length if it is too short.
        block.setCount(attributeIndex+1, offs + value.length());
        char[] dst = (char[]) block.values[attributeIndex + 1];
        value.getChars(0, value.length(), dst, offs);
    }

    /**
     * Set value for a specified string attribute.
     * 
     * @param attr
     *            AttributeDef index (offset from the position of reference
     *            attribute).
     * @param value
     *            Value to be set.
     * @see #setString(String)
     */
    public final void setString(short attr, String value) {
        // Same layout as setString(String), but the ends array is at attributeIndex + attr and the
        // chars are in the slot right after it.
        int[] ends = (int[])block.values[attributeIndex + attr];
        int offs = (position == 0) ? 0 : ends[position - 1];
        ends[position] = offs + value.length();
        // The char array is grown here if needed before getChars writes past its old end.
        ensureArrayCapacity(attributeIndex + attr + 1, offs + value.length());
        char[] dst = (char[]) block.values[attributeIndex + attr + 1];
        value.getChars(0, value.length(), dst, offs); 
    }

    private void ensureArrayCapacity(int attrIndex, int count) {
        // Growth happens only when an array exists and is too short. The count is updated in every
        // case.
        if (block.values[attrIndex] != null && Array.getLength(block.values[attrIndex]) < count) {
            // The array grows to twice the needed count plus 20, so repeated appends do not resize
            // every time. Example: a need of 50 allocates 120.
            block.ensureCapacity(attrIndex, 2*count + 20);
        }
        block.setCount(attrIndex, count);
    }

    /**
     * Cancel accomplished changes of current object after last call of next().
     **/
    public final void cancelCurrent() {
        // Sets every attribute count to one less than the count of the first slot, dropping the
        // last row. Position moves back in step, so the next write reuses that row.
        block.setCountAll(block.offsets[0]-1);
        position -= 1;
    }
    
    /**
     * Change size of array
     * @param newSize new number of array elements
     */
    @Override
    public final void arrayResize(int newSize) {
        // The attributes inside the array occupy the slots attributeIndex + 1 through
        // attributeIndex + attrCount.
        int attrCount = block.classObject.getArraySize(attributeIndex);
        // delta is the change in element count. It is negative when shrinking.
        int delta = newSize - getArraySize();
        for (short i = (short)(attributeIndex+1); i <= attributeIndex + attrCount; i++) {
            // Each item slot gets room for delta more entries beyond its current offset.
            ensureArrayCapacity(i, block.offsets[i] + delta);
            // Primitive type 13 marks a nested offsets (ends) array. The new tail entries repeat
            // the last existing end, so added elements start out empty.
            if (block.classObject.getAttributeClass(i).getPrimitiveType() == 13) {
                int[] array = (int[])block.values[i];
                // Example: for a used count of 8 and delta 3, the tail is array[4], copied into
                // indices 5..7.
                int used = block.offsets[i];
                int tail = used > delta ? array[used - delta - 1] : 0;
                for (int j = 0; j < delta; j++) {
                    array[used - j - 1] = tail;
                }
                // Skips the slots owned by this nested attribute, so its own contents are not
                // treated as sibling attributes.
                i += block.classObject.getArraySize(i);
            }
        }
        int[] offsets = (int[])block.values[attributeIndex];        
        // The end offset of the current object moves by delta. Later rows in this block share the
        // same end, so they stay empty rather than overlapping.
        offsets[position] += delta;
        for (int i = position + 1, n = block.offsets[attributeIndex]; i < n; i++) {
            offsets[i] = offsets[position];
        }
    }

    static {
        new ConfigFileStore.LogSetup(WritableDataObject.class, (byte) 0);
    }

    private static void arraysEqual(Object dst, int dstOfs, Object src, int srcOfs, int len) {
        // The element type is found by boxing element 0. Because of this, dst must be non-empty,
        // and src must hold the same primitive type.
        Class elemType = Array.get(dst, 0).getClass();
        if (elemType == Integer.class) {
            int[] d = (int[])dst;
            int[] s = (int[])src;
            for (int i = 0; i < len; i++) { 
                d[dstOfs + i] = s[srcOfs + i];
            }            
        } else if (elemType == Character.class) {
            char[] d = (char[])dst;
            char[] s = (char[])src;
            for (int i = 0; i < len; i++) { 
                d[dstOfs + i] = s[srcOfs + i];
            }            
        } else if (elemType == Double.class) {
            double[] d = (double[])dst;
            double[] s = (double[])src;
            for (int i = 0; i < len; i++) { 
                d[dstOfs + i] = s[srcOfs + i];
            }            
        } else if (elemType == Float.class) {
            float[] d = (float[])dst;
            float[] s = (float[])src;
            for (int i = 0; i < len; i++) { 
                d[dstOfs + i] = s[srcOfs + i];
            }            
        } else if (elemType == Boolean.class) {
            boolean[] d = (boolean[])dst;
            boolean[] s = (boolean[])src;
            for (int i = 0; i < len; i++) { 
                d[dstOfs + i] = s[srcOfs + i];
            }            
        } else if (elemType == Short.class) {
            short[] d = (short[])dst;
            short[] s = (short[])src;
            for (int i = 0; i < len; i++) { 
                d[dstOfs + i] = s[srcOfs + i];
            }            
        } else if (elemType == Byte.class) {
            byte[] d = (byte[])dst;
            byte[] s = (byte[])src;
            for (int i = 0; i < len; i++) { 
                d[dstOfs + i] = s[srcOfs + i];
            }            
        } else if (elemType == Long.class) {
            long[] d = (long[])dst;
            long[] s = (long[])src;
            for (int i = 0; i < len; i++) { 
                d[dstOfs + i] = s[srcOfs + i];
            }            
        } else {
            System.out.println("Error determining primitive type in DataObject.equals()");
        }
    }

    /**
     * Update value of this object
     */
    public final void copy(DataObject other) throws RaveException {
        // Matching block sizes are the only structural check made before copying.
        if (block.getSize() != other.block.getSize()) {
            throw new RaveException("Can not copy from different class");
        }
        if (getClassObject().isArray() && other.getClassObject().isArray()) { 
            // The target is resized first, so the element-wise copies below have room for every
            // source element.
            arrayResize(other.getArraySize());
            if (getArraySize() > 0) { 
                ClassObject item = getClassObject().getArrayItemClass();
                short nItems = item.getAttributeCount();
                // A structured item counts as primitive when all of its attributes are primitive.
                // In that case each attribute slot is copied as a single block.
                boolean primitiveItem = true;
                if (!item.isPrimitive()) {
                    for (short i = 0; i < nItems; i++) {
                        if (!item.getAttributeClass(i).isPrimitive()) {
                            primitiveItem = false;
                        }
                    } 
                }
                if (primitiveItem) { 
                    for (short i = 0; i < nItems; i++) {
                        arraysEqual(block.values[attributeIndex+1+i], getArrayStart(), 
                                    other.block.values[attributeIndex+1+i], other.getArrayStart(), 
                                    getArraySize());
                    }
                } else {
                    // Non-primitive items are copied one element at a time through writable views,
                    // recursing into copy().
                    int nElements = getArraySize(); 
                    DataObject src = new DataObject();
                    for (int i = 0; i < nElements; i++) { 
                        other.fillArrayValue(i, src);
                        WritableDataObject target = getWritableArrayValue(i);
                        target.copy(src);
                    }
                }
            }         
        } else if (isStructured() && other.isStructured()) {
            
            // The value 32767 ends the attribute id sequence, for both the id walk in copy() and
            // the one in objectSize().
            for (short i = getClassObject().firstAttributeId();
                 i != 32767;
                 i = getClassObject().nextAttributeId(i))
            {
                WritableDataObject component = getWritableSubobject(i);
                component.copy(other.getSubobject(i));
            }
        } else {
            // Plain values are compared by the boxed class of element 0, so int cannot be copied
            // into short, for example.
            if (Array.get(block.values[attributeIndex], 0).getClass() != Array.get(other.block.values[other.attributeIndex], 0).getClass()) { 
                throw new RaveException("Can not copy from different class");
            }
            arraysEqual(block.values[attributeIndex], position, other.block.values[other.attributeIndex], other.position, 1);
        }
    }

    /**
     * Get total object size in bytes
     */
    public static int objectSize(DataObject obj) {
        int size = 0;
        ClassObject clazz = obj.getClassObject();

        for (short attrId = clazz.firstAttributeId();
             attrId != 32767;
             attrId = clazz.nextAttributeId(attrId))
        {
            ClassObject at = clazz.getAttributeClass(attrId);
            if (at.isPrimitive()) {
                // A primitive contributes the encoded size of its type, and an enumeration is
                // sized as primitive type 2.
                size += ClassObjectHelper.encodeValue(at.getPrimitiveType());
            } else if (at.isEnumeration()) {
                size += ClassObjectHelper.encodeValue(2);
            } else if (at.isArray()) {
                try {
                    // Four bytes are counted for the array length before the elements.
                    size += 4; 
                    DataObject sub = obj.getSubobject(attrId);
                    int nItems = sub.getArraySize();
                    if (at.getArrayItemClass().isPrimitive()) {
                        size += nItems*ClassObjectHelper.encodeValue(at.getArrayItemPrimitiveType());
                    } else { 
                        for (int i = 0; i < nItems; i++) {
                            size += objectSize(sub.getArrayValue(i));
                        }
                    }
                } catch (RaveException x) {
                    // The checked exception is rethrown unchecked, so objectSize keeps a signature
                    // without throws.
                    throw new RuntimeException(x);
                }
            } else {
                size += objectSize(obj.getSubobject(attrId));
            }
        }
        return size;
    }

    public final WritableDataObject getWritableSubobject(int index) {
        return new WritableDataObject(block, getStore(), (short)(attributeIndex + index), position, 
                                      index == 0 ? (short)(depth + 1) : (short)1, owner);
    }

    public final WritableDataObject getWritableArrayValue(int index) {
        int[] ends = (int[])block.values[attributeIndex];
        // Array elements are stored after the previous object's end offset. The index is converted
        // to an absolute row in the item slots.
        index = position == 0 ? index : ends[position - 1] + index;
        return new WritableDataObject(block, getStore(), (short)(attributeIndex + 1), 
                                      index, (short)(depth + 1), owner);
    }

    public WritableDataObject(ClassTable2 block, Cluster2 store) {
        // The given store is kept, so subobjects and toDataObject carry it. Position -1 makes
        // nAdded() return 0 until next() is called.
        super(block, store, (short)0, -1, (short)0, null);
    }

    private WritableDataObject(ClassTable2 block, Cluster2 store,
                               short attributeIndex, int position, short depth, ConnectedCluster owner)
    {
        super(block, store, attributeIndex, position, depth, owner);
    }

    /**
     * Create read-only DataObject representing the same element of cluster
     */
    public final DataObject toDataObject() { 
        return new DataObject(block, getStore(), attributeIndex, position, depth, owner);
    }
}
