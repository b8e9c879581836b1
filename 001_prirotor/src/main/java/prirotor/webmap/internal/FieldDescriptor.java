/*
 * Holds one field's name, type code, referenced type, nesting depth and optional value type, as
 * stored in a TypeDescriptor's field array.
 */
package prirotor.webmap.internal;

final class FieldDescriptor {
    final String name;
    final short typeCode;
    final TypeDescriptor type;
    final int depth;
    final TypeDescriptor valueType;

    public FieldDescriptor(String name, short typeCode, TypeDescriptor type,
    		int depth, TypeDescriptor valueType) {
	this.name = name;
	this.typeCode = typeCode;
	this.type = type;
	this.depth = depth;
	this.valueType = valueType;
    }

    final boolean hasValueType() {
	return valueType != null;
    }

    /**
     * Compares by identity: the field is a reference when its type is not the descriptor
     * TypeRegistry holds for its typeCode.
     */
    final boolean isReferenceType() {
	return type != TypeRegistry.getType(typeCode);
    }
}
