package prirotor;

import prirotor.misc.ObjectArray;
import prirotor.server.impl.AttributeInfo;
import prirotor.server.impl.TypeRegistry;

/**
 * Represents a class in the object model.
 */
public class ClassObject {

    public static final short GEO_CUSTOM_TYPE = 0;
    public static final short GEO_NODE_TYPE = 1;
    public static final short GEO_LINK_TYPE = 2;
    public static final short GEO_RING_TYPE = 3;
    public static final short GEO_POINT_TYPE = 4;
    public static final short GEO_LINE_TYPE = 5;
    public static final short GEO_POLYGON_TYPE = 6;
    public static final short GEO_SIMPLE_POINT_TYPE = 7;
    public static final short GEO_SIMPLE_LINE_TYPE = 8;
    public static final short GEO_SIMPLE_POLYGON_TYPE = 9;

    /**
     * Largest short value. nextAttributeId returns it when no top-level attribute follows, and it
     * is the initial default geometry id.
     */
    public static final short INVALID_ATTRIBUTE_ID = 0x7fff;

    private final String name;
    private final short id;


    short baseType;

    public short maxLevel;

    private ClassObject parent;
    /**
     * A null table marks a primitive class. getAttributeCount then reports 1 and
     * getAttributeLength reports 0.
     */
    public AttributeInfo[] attributes = null;
    private final ObjectArray enumerationStrings = new ObjectArray();
    private final ObjectArray links = new ObjectArray();

    short defaultGeometryId = INVALID_ATTRIBUTE_ID;

    // ------------------------------------------------------------------------------------------
    /**
     * Creates an empty class.
     */
    public ClassObject(String n, short i) {
        name = n;
        id = i;
        parent = null;
        baseType = GEO_CUSTOM_TYPE;
        maxLevel = 0;
    }

    /**
     * Adds an attribute to this class. An attribute of a simple (primitive) type in the object
     * model is also a class.
     *
     * @param attribute a reference to the attribute to add
     */
    public final void addAttribute(AttributeInfo attribute) {
        // The table grows by one entry per call, so the call order fixes each attribute's id as
        // its array index.
        AttributeInfo[] attrs;
        if (attributes == null) {
            attrs = new AttributeInfo[1];
        } else {
            attrs = new AttributeInfo[attributes.length+1];
            System.arraycopy(attributes, 0, attrs, 0, attributes.length);
        }
        attrs[attrs.length-1] = attribute;
        attributes = attrs;
    }

    /**
     * Adds another object as an attribute of this class. An attribute of a simple (primitive) type in the
     * object model is also a class.
     *
     * @param name the RaveScript name of the attribute
     * @param c a reference to the class to add
     */
    public final void addObjectAttribute(String name, ClassObject c) {
        if (c.isPrimitive()) {
            // Class id -25 is stored with primitive type 1
            addAttribute(new AttributeInfo(name, c.getId()==-25  ? (short) 1 : c.getPrimitiveType(), c, 1, null));
            return;
        }

        // Needs a non-primitive class with at least one attribute. The first entry keeps c as its
        // actual type, so its id stands for the whole embedded class, and the copied entries
        // follow it.
        AttributeInfo firstAttributeInfo = c.attributes[0];

        // The first attribute takes the given name and refers to the whole class
        AttributeInfo firstAttributeInClass = firstAttributeInfo;
        int theIndex = firstAttributeInClass.index;
        String theName = name;
        short theType = firstAttributeInClass.typeCode;
        ClassObject theClass = c;
        ClassObject declaredType = firstAttributeInClass.declaredType;
        addAttribute(new AttributeInfo(theName, theType, theClass, theIndex, declaredType));

        // The remaining attributes are copied unnamed, with their index incremented
        for (short i=1; i<c.getAttributeCount(); i++) {
            AttributeInfo attr = c.attributes[i];

            theIndex = attr.index + 1;
            theName = "";
            theType = attr.typeCode;
            theClass = attr.actualType;
            declaredType = attr.declaredType;
            addAttribute(new AttributeInfo(theName, theType, theClass, theIndex, declaredType));
        }

    }

    /**
     * Adds an array attribute: an index column (type code 13) followed by the item class.
     *
     * @param name the RaveScript name of the attribute
     * @param c a reference to the item class
     */
    public final void addArrayAttribute(String name, ClassObject c) {
        ClassObject array = new ClassObject(c.getName() + "Array", TypeRegistry.getType(13).getId());
        array.addAttribute(new AttributeInfo("index", (short) 13, TypeRegistry.getType(13), 1, null));
        array.addObjectAttribute("values", c);
        addObjectAttribute(name, array);
    }

    /**
     * Adds the name of a link of this class.
     *
     * @param name the link name
     */
    public final void addLink(String name) {
        links.add(name);
    }

    /**
     * Adds a reference attribute (type code 11) pointing to the given class.
     *
     * @param name the RaveScript name of the attribute
     * @param c a reference to the referenced class
     */
    final void addReferenceAttribute(String name, ClassObject c) {
        // The declared type carries the referenced class, which is what attributeIsReference and
        // getAttributeReferredClass read.
        addAttribute(new AttributeInfo(name, (short) 11, TypeRegistry.getType(11), 1, c));
    }

    /**
     * Returns the number of base-attributes this class has.
     *
     * @return the number of base-attributes this class has
     */
    public final short getAttributeCount() {
        // A primitive counts as one slot, itself. nextAttributeId therefore skips exactly one id
        // when it steps over an embedded primitive.
        return (short) (attributes == null  ?  1 : attributes.length);
    }

    /**
     * Returns the length of the attribute table, 0 for a simple (primitive) type.
     *
     * @return the length of the attribute table
     */
    public final int getAttributeLength() {
        return  attributes == null  ? 0 : attributes.length  ;
    }

    /**
     * Returns true if this is a simple (primitive) type.
     *
     * @return true if this is a simple (primitive) type
     */
    public final boolean isPrimitive() { return attributes == null; }



    /**
     * Tells if this is a descendant of the received Class ID.
     *
     * @param c a class ID
     * @return true if this is a descendant of the received Class ID
     */
    public final boolean isA(short c) {
        // True if this class's id or any ancestor's id equals c. The check walks the parent chain
        // recursively.
        if (getId()!=c  &&  (getParent()==null  ||  getParent().isA(c)==false)) return false;
        return true;
    }


    /**
     * Returns the object model name of this class.
     *
     * @return object model name of this class
     */
    public final String getName() { return name; }

    /**
     * Returns the class id.
     *
     * @return the class id
     */
    public final short getId() {
        return id;
    }

    /**
     * Returns the corresponding simple (primitive) type.
     *
     * @return the corresponding simple (primitive) type
     */
    public final short getPrimitiveType() {
        // Built-in ids map to primitive type -(id+1), so id -3 gives 2. Any other class gives 12.
        // For id -25 this formula would give 24, which is why addObjectAttribute stores 1 for it
        // instead.
        if (TypeRegistry.isBuiltInId(getId()))
            return (short) -(getId()+1);
        else
            return 12;
    }

    /**
     * Returns the base type of this object.
     *
     * @return the base type of this object
     */
    public final short getBaseType() { return baseType; }

    /**
     * Returns the default geometry attribute ID.
     *
     * @return the default geometry attribute ID
     */
    public final short getDefaultGeometryAID() {
        return defaultGeometryId;
    }

    /**
     * Returns the parent class.
     *
     * @return the parent class
     */
    public final ClassObject getParent() { return parent; }

    /**
     * Sets the parent class.
     *
     * @param parent the parent class
     */
    final void setParent(ClassObject parent) {
        // need to flatten the parent too!
        for (short i=0; i<parent.getAttributeCount(); i++)
            addAttribute(parent.attributes[i]);
        // The parent's entries are appended after any attributes already added, and they are the
        // same AttributeInfo objects, not copies. The parent must be non-primitive, because its
        // attributes[0] is read.
        this.parent = parent;
    }

    /**
     * Returns the size of the array Attribute.
     *
     * @param arrayAttributeId the id of the array attribute
     * @return the size of the array Attribute
     */
    public final int getArraySize(short arrayAttributeId) {
        // Descends through first attributes until it reaches an array class. The result is the
        // attribute count of that array's item class, its second entry.
        ClassObject c = attributes[arrayAttributeId].actualType;
        while (c.isArray() == false)
            c = c.attributes[0].actualType;
        return c.attributes[1].actualType.getAttributeCount();
    }

    /**
     * Returns the first top-level attribute
     * @return the first top-level attribute
     */
    public final short firstAttributeId() {
        return 0;
    }

    /**
     * Returns the top-level attribute id which follows <code>aid</code>.
     *
     * @param aid the id of the current attribute
     * @return the id of the next attribute, or INVALID_ATTRIBUTE_ID if there are no more top-level attributes
     * @throws IllegalArgumentException if aid is invalid
     */
    public final short nextAttributeId(short aid) throws IllegalArgumentException {
        try {
            short nextAid;
            // An embedded non-canonical attribute fills as many ids as its class has attributes.
            // At aid 2, an embedded class with 3 attributes gives next id 5.
            if (attributes[aid].hasNonCanonicalType()) {
                nextAid = (short) (aid + attributes[aid].actualType.getAttributeCount());
            } else {
                nextAid = (short) (aid + 1);
            }
            return nextAid < getAttributeCount() ? nextAid : INVALID_ATTRIBUTE_ID;
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the id of the attribute with given name.
     *
     * @param attribName the name of the attribute
     * @return the id of the attribute with given name
     * @throws IllegalArgumentException
     */
    public final short getAttributeId(String attribName) throws IllegalArgumentException {
        // Linear search where the first match wins, so a duplicate name resolves to its lowest id.
        // A primitive always throws, because its length is 0.
        for (short i=0; i<getAttributeLength() ; i++)
            if (attributes[i].name.equals(attribName))
                return i;
        throw new IllegalArgumentException(attribName);
    }

    /**
     * Returns <CODE>true</CODE> if this a array class.
     *
     * @return <CODE>true</CODE> if this a array class.
     */
    public final boolean isArray() {
        if (attributes != null) {
            AttributeInfo f1 = attributes[0];

            // An array class has a first attribute with type code 13 and a canonical type.
            return (f1.typeCode == PrimitiveType.ARRAY? !f1.hasNonCanonicalType() : false);
        } else
            return false;
    }

    /**
     * Returns <CODE>true</CODE> if this a string class.
     *
     * @return <CODE>true</CODE> if this a string class.
     */
    public final boolean isString() {
        if (attributes != null  &&  attributes.length>1) {
            AttributeInfo f1;
            AttributeInfo f2 = attributes[1];
            f1 = attributes[0];
            // A string is an array whose second attribute has type code 8. Id -25 also counts as a
            // string, whatever its attributes.
            return (f1.typeCode == PrimitiveType.ARRAY? !f1.hasNonCanonicalType() : false)  &&  (f2.typeCode == PrimitiveType.CHAR16);
        }
        else if  (this.getId() == -25)	return true;
        else return false;
    }

    /**
     * Add the text of a string as an element to the enumerationStrings ObjectArray.
     *
     * @param str the text of a string
     */
    final void addEnumerationString(String str) {
        enumerationStrings.add(str);
    }

    /**
     * Returns the number of enumeration strings.
     *
     * @return the number of enumeration strings
     */
    public final int nEnumerationStrings() {
        return enumerationStrings.size();
    }

    /**
     * Returns the string at the specified position in this list.
     *
     * @return the string at the specified position in this list
     */
    public final String getEnumerationString(short i) {
        return (String) enumerationStrings.get(i);
    }

    /**
     * Returns <CODE>true</CODE> if the class is enumeration (= has enumeration strings).
     *
     * @return <CODE>true</CODE> if the class is enumeration (= has enumeration strings)
     */
    public final boolean isEnumeration() {
        return enumerationStrings.size()!=0;
    }

    /**
     * Returns the item class of an array.
     *
     * @return the item class of an array
     * @throws RaveException if this class is not an array
     */
    public final ClassObject getArrayItemClass() throws RaveException {
        if (isArray() == false)
            throw new RaveException("getArrayItemClass() on a non array object");
        // The item class is the second entry. The first entry is the one tested by isArray.
        return attributes[1].actualType;
    }

    public final int getArrayItemPrimitiveType() throws RaveException {
        if (isArray() == false)
            throw new RaveException("getArrayItemPrimitiveType() on a non array object");
        return attributes[1].actualType.getPrimitiveType();
    }

    /**
     * Returns the name of the attribute with the specified identifier.
     *
     * @param sId the identifier of the attribute
     * @return the name of the attribute with the specified identifier
     * @throws IndexOutOfBoundsException
     */
    public final String getAttributeName(short sId) throws IndexOutOfBoundsException {
        // Any failure, including a null table on a primitive or a negative id, is reported as
        // IndexOutOfBoundsException.
        try {
            return attributes[sId].name;
        } catch (Exception e) {
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Returns the ClassObject of the attribute with the specified id.
     *
     * @param sId the id of the attribute
     * @return the ClassObject of the attribute
     * @throws IndexOutOfBoundsException IndexOutOfBoundsException if there is no attribute with the given id
     */
    public final ClassObject getAttributeClass(short sId) throws IndexOutOfBoundsException {
        try {
            return attributes[sId].actualType;
        } catch (Exception e) {
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Returns true if the attribute is a Reference or an array Reference.
     *
     * @param sId the id of the attribute
     * @return true if the attribute is a Reference or an array Reference
     * @throws IndexOutOfBoundsException if there is no attribute with the given id
     */
    public final boolean attributeIsReference(short sId) throws IndexOutOfBoundsException {
        try {
            // For an array attribute, the reference information sits in the following entry,
            // sId+1, not in the array entry itself.
            if (attributes[sId].actualType.isArray()) {
                return (attributes[sId + 1].hasDeclaredType());
            } else {
                return (attributes[sId].hasDeclaredType());
            }
        } catch (Exception e) {
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Returns the referred class.
     *
     * @param sId the id of the attribute
     * @return the referred class
     * @throws IndexOutOfBoundsException if there is no attribute with the given id
     */
    public final ClassObject getAttributeReferredClass(short sId) throws IndexOutOfBoundsException {
        try {
            // Same layout as attributeIsReference: an array's referred class is read from the
            // entry after it.
            if (attributes[sId].actualType.isArray()) {
                return attributes[sId + 1].declaredType;
            } else {
                return attributes[sId].declaredType;
            }
        } catch (Exception e) {
        }
        throw new IndexOutOfBoundsException();
    }

}
