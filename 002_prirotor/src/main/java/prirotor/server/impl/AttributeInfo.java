/*
 * Immutable description of one attribute: its name, a short type code, its index, the actual class
 * object and an optional declared one. The two checks report whether a declared type is present
 * and whether the actual type departs from the registry's type for the code.
 */
package prirotor.server.impl;

import prirotor.ClassObject;

public final class AttributeInfo {
	public final String name;
    public final short typeCode;
    public final int index;
    public final ClassObject declaredType;
    public final ClassObject actualType;

    public AttributeInfo(String name, short typeCode, ClassObject actualType, int index, ClassObject declaredType) {
        this.name = name;
        this.typeCode = typeCode;
        this.actualType = actualType;
        this.index = index;
        this.declaredType = declaredType;
    }

    public final boolean hasDeclaredType() {return declaredType != null;}

    /**
     * Uses reference comparison, so a distinct but equal ClassObject still counts as
     * non-canonical.
     */
    public final boolean hasNonCanonicalType() {return actualType != TypeRegistry.getType(typeCode);}
}
