/*
 * Maps integer keys to objects with a fallback default, and can resolve a feature's value by
 * reading one bound column of a GeometryBuilder record and using that number as the key.
 * bindColumn must run first; until then resolveValue returns the default. setField accepts either
 * a decimal key or, for a column with type code 12, one of the column's value names. Storage grows
 * on demand, and slots that were never set read as the default.
 */
package prirotor.webmap.internal;

public final class AttributeTable {

    public Object defaultValue;

    /**
     * Backing store. ensureCapacity fills the slots from count up to values.length with
     * defaultValue, but get never reads them.
     */
    private Object[] values;

    /**
     * 32767 marks that no column is bound, and resolveValue returns defaultValue while it holds.
     */
    private short columnIndex=32767;
    private short columnType;
    private TypeDescriptor column;

    public String name="";

    // one more than greatest valid index (id)
    public int count=0;

    public AttributeTable(Object defaultValue) {
        this.defaultValue=defaultValue;
        values=new Object[0];
    }

    public AttributeTable(int defaultValue) {
        // The given int is boxed and used as the default.
        this.defaultValue=new Integer(defaultValue);
        values=new Object[0];
    }

    /**
     * Caches the field's index, its type descriptor and its type code, which setField and
     * resolveValue later read.
     */
    public final void bindColumn(TypeDescriptor columnDescriptor, String name) {
        this.name=name;
        columnIndex=columnDescriptor.indexOfField(name);
        column=columnDescriptor.getFieldType(columnIndex);
        columnType=column.getDescriptorCode();
    }

    public final void set(int key, Object value) {
        if(key<0) throw sneakyThrow(new Exception("Invalid key in attribute table (<0)."));
        // Grows to key+8 so a run of ascending keys does not reallocate on every call; for
        // example, key 10 on an empty table gives length 18.
        if(key>=values.length)
            ensureCapacity(key+8);

        values[key]=value;
        // count only ever grows, so setting a lower key leaves it unchanged.
        count=Math.max(count, key+1);
    }

    public final void setField(String key, Object value) {
        int keyIndex=-1;
        // For type code 12 the key is first matched against the column's value names, and the
        // position of the first match becomes the index.
        if(columnType==12) {
            for(int i=0;i<column.getValueCount();i++) {
                if(column.getValueName((short)i).equals(key)) {
                    keyIndex=i;
                    break;
                }
            }
        }

        // otherwise the key must be a number
        if(keyIndex<0) {
            // Only the first character is checked. A key such as "3a" passes here and then
            // parseInt throws NumberFormatException. A leading '-' is rejected, so negative keys
            // never reach set from here.
            if(key.length()==0 || key.charAt(0)<'0' || key.charAt(0)>'9')
                throw sneakyThrow(new Exception("Invalid key: "+key));
            else
                keyIndex=Integer.parseInt(key);
        }

        set(keyIndex, value);
    }

    public final Object get(int key) {
        // Keys outside 0..count-1 give the default, which also covers the -1 that resolveValue
        // passes for an unhandled type code.
        if(key<0 || key>=count)
            return defaultValue;
        else
            return values[key];
    }

    public final boolean hasValues() {
        return values.length>0;
    }

    public final Object resolveValue(GeometryBuilder b) {
        if(columnIndex==32767) return defaultValue;

        int valueIndex=-1;

        // Type codes other than 0, 2, 4 and 12 leave valueIndex at -1, so get returns the default.
        switch(columnType) {
            case 0:
                valueIndex=b.getIntAt(columnIndex);
                break;
            case 2:
                valueIndex=b.getShortAt(columnIndex);
                break;
            case 4:
                valueIndex=b.getByteAt(columnIndex);
                break;
            case 12:
                valueIndex=b.getShortAt(columnIndex);
                break;
        }

        return get(valueIndex);
    }

    /**
     * Copies the existing entries and fills every new slot with defaultValue as it is at this
     * moment.
     */
    private void ensureCapacity(int size) {
        Object[] temp=new Object[size];
        System.arraycopy(values, 0, temp, 0, values.length);
        for(int i=values.length;i<temp.length;i++)
            temp[i]=defaultValue;
        values=temp;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the throw compile without declaring T. Because this method never
        // returns, callers write "throw sneakyThrow(...)" only to give the compiler a terminating
        // statement.
        throw (T) thrown;
    }
}
