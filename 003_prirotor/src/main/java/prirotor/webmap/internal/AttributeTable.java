/*
 * Stores values under small integer keys and returns defaultValue for any key never set or at or
 * beyond size. bind attaches the table to a schema column; getValueFor then reads that column's
 * attribute from a GeometrySink, narrows it to an integer key by column type, and looks it up.
 * setNamedValue accepts either a column value name (type 12) or a decimal key.
 */
package prirotor.webmap.internal;

/**
 * Table for storing attribute values.
 * Values are associated to integer keys.
 */
public final class AttributeTable {

    public String name = "";
    public int size = 0;
    /**
     * Short.MAX_VALUE marks a table not yet bound to a schema column, in which case getValueFor
     * returns defaultValue.
     */
    private short index = Short.MAX_VALUE;
    private short type;
    public Object defaultValue;
    private Object[] values;
    private Column column;

    public AttributeTable(final Object defaultValue) {
        this.defaultValue = defaultValue;
        this.values = new Object[0];
    }

    public AttributeTable(final int size) {
        this.defaultValue = new Integer(1);
        this.values = new Object[0];
    }

    /**
     * Binds the table to the named column of the schema.
     */
    public final void bind(final Schema schema, final String name) {
        this.name = name;
        index = schema.indexOf(this.name);
        column = schema.getColumn(index);
        type = this.column.getType();
    }

    public final void setValue(final int key, final Object o) {
        try {
            if (key < 0) {
                throw new Exception("Invalid key in attribute table (<0).");
            }
            // The array grows to key + 8 slots, with new slots preset to defaultValue; e.g. key 3
            // on an empty table gives 11 slots.
            if (key >= this.values.length) {
                this.grow(key + 8);
            }
            this.values[key] = o;
            // size is the highest key set plus one, so keys at or past it read as defaultValue
            // even when the array has room for them.
            this.size = Math.max(this.size, key + 1);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final void setNamedValue(final String key, final Object o) {
        try {
            int value = -1;
            // For enumerated columns the key is first matched against the column's value names,
            // and the matching position becomes the integer key.
            if (this.type == 12) {
                for (int i = 0; i < this.column.getValueCount(); i++) {
                    if (this.column.getValueName((short) i).equals(key)) {
                        value = i;
                        break;
                    }
                }
            }
            if (value < 0) {// fall back to a numeric key
                // A key that is not a value name must start with a digit, so "" and "-1" are
                // refused here; a later non-digit still fails inside parseInt and is rethrown.
                if (key.length() == 0 || key.charAt(0) < '0' || key.charAt(0) > '9') {
                    throw new Exception(new StringBuffer("Invalid key: ").append(key).toString());
                }
                value = Integer.parseInt(key);
            }
            setValue(value, o);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final Object getValue(final int key) {
        return (key < 0 || key >= this.size) ? this.defaultValue : this.values[key];
    }

    /**
     * True once any setValue call has grown the array, whether or not the stored values differ
     * from defaultValue.
     */
    public final boolean hasValues() {
        return this.values.length > 0;
    }

    public final Object getValueFor(final GeometrySink constraints) {


        if (this.index == Short.MAX_VALUE) {
            return this.defaultValue;
        }

        int value = -1;
        // Types other than 0, 2, 4 and 12 leave the key at -1, which getValue maps to
        // defaultValue.
        switch (this.type) {
            case 0:
                value = constraints.getAttribute((int) this.index).byteValue();
                break;
            case 2:
                value = constraints.getAttribute((int) this.index).shortValue();
                break;
            case 4:
                value = constraints.getAttribute((int) this.index).intValue();
                break;
            case 12:
                value = constraints.getAttribute((int) this.index).shortValue();
                break;
        }
        return getValue(value);
    }

    private void grow(final int size) {
        Object[] values = new Object[size];
        System.arraycopy(this.values, 0, values, 0, this.values.length);
        for (int i = this.values.length; i < values.length; i++) {
            values[i] = this.defaultValue;
        }
        this.values = values;
    }

    /**
     * Throws the given throwable unchanged, so checked exceptions can leave methods that declare
     * none; the throw at each call site is never reached.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable ex) throws T {
        throw (T) ex;
    }
}
