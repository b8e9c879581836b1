package prirotor;

/**
 * Contains static fields that specify primitive types.
 */
public final class PrimitiveType {

    /**
     * Signed 32-bit integer.
     */
    public static final short INT = 0;
    /**
     * Signed 16-bit integer.
     */
    public static final short SHORT = 2;
    /**
     * A byte.
     */
    public static final short BYTE = 4;
    /**
     * A logical value. The possible values are true and false.
     */
    public static final short BOOLEAN = 6;
    /**
     * A 16-bit character.
     */
    public static final short CHAR16 = 8;
    /**
     * IEEE 32-bit floating point number.
     */
    public static final short FLOAT = 9;
    /**
     * IEEE 64-bit floating point number.
     */
    public static final short DOUBLE = 10;
    /**
     * A reference to another object.
     */
    public static final short SHORT_REF = 11;
    /**
     * These two have no description; the values stay distinct from the codes above.
     */
    public static final short COMPLEX = 12;
    public static final short ARRAY = 13;
}
