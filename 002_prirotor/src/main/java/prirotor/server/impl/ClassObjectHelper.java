/*
 * Static helpers over TypeRegistry: create builds a ClassObjectHelper through the private
 * constructor, the add methods attach attributes to any ClassObject using a type found by code or
 * by name, and lookup finds a registered type by name. No state is kept here; resetRegistry
 * re-initializes TypeRegistry, which the lookups read.
 */
package prirotor.server.impl;

import prirotor.ClassObject;

public final class ClassObjectHelper extends ClassObject {

    public static int encodeValue(int value) {
        return TypeRegistry.getByteSize(value);
    }

    public static void resetRegistry() {
        TypeRegistry.initialize();
    }

    public static ClassObjectHelper create(String className, int classIndex) {
        // The index is narrowed to short, so values outside -32768..32767 wrap, e.g. 70000 becomes
        // 4464.
        return new ClassObjectHelper(className, (short) classIndex);
    }

    public static void addShortField(ClassObject obj, String fieldName, short typeCode) {
        AttributeInfo attr = new AttributeInfo(fieldName, typeCode, TypeRegistry.getType(typeCode), 1, null);
        obj.addAttribute(attr);
    }

    public static void addTypedField(ClassObject obj, String fieldName, String typeName) {
        ClassObject type = TypeRegistry.getTypeByName(typeName);
        obj.addObjectAttribute(fieldName, type);
    }

    public static void addRefField(ClassObject obj, String fieldName, ClassObject refType) {
        obj.addObjectAttribute(fieldName, refType);
    }

    public static ClassObject lookup(String lookupName) {
        return TypeRegistry.getTypeByName(lookupName);
    }

    private ClassObjectHelper(String name, short typeCode) {
        super(name, typeCode);
    }
}
