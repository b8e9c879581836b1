/*
 * Describes a type as a flat array of FieldDescriptors, plus a list of enumeration value names and
 * a superclass link. Structured fields are flattened by inheritFields into consecutive entries,
 * and nextFieldIndex steps over them using the referenced type's field count, returning 32767 past
 * the end. A type with no fields counts as primitive, and the array and string checks read the
 * type codes of its first two fields.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public final class TypeDescriptor {

  // Fields
  final String name;
  final short typeCode;

  TypeDescriptor superclass;
  public short position;
  short depth;
  FieldDescriptor[] fields = null;
  /**
   * Enumeration value names, which getValueName reads as Strings; a non-empty list makes hasValues
   * true.
   */
  final ObjectList values = new ObjectList();
  // 32767 marks the end of the fields
  short maxIndex = 32767;

  // Constructor
  TypeDescriptor(final String name, final short typeCode) {
    this.name = name;
    this.typeCode = typeCode;
    superclass = null;
    position = 0;
    depth = 0;
  }

  /**
   * Appends a field descriptor to this type.
   */
  final void addField(final FieldDescriptor toAdd) {
    // Copies the array into one slot longer on every call and keeps insertion order, which
    // indexOfField and nextFieldIndex rely on.
    FieldDescriptor[] newFields;
    if (fields == null) {
      newFields = new FieldDescriptor[1];
    } else {
      newFields = new FieldDescriptor[fields.length + 1];
      System.arraycopy(fields, 0, newFields, 0, fields.length);
    }
    newFields[newFields.length - 1] = toAdd;
    fields = newFields;
  }

  /**
   * A primitive type adds one field at depth 1, coded 1 for type code -25 and otherwise by its
   * descriptor code. A structured type adds one entry per field: the first under the new name,
   * with the structured type itself as its type; the rest with empty names and one level deeper.
   * For example, a three-field type adds entries named newFieldName, "", "".
   */
  final void inheritFields(final String newFieldName, final TypeDescriptor srtuctTyp) {
    if (srtuctTyp.isPrimitive()) {
      this.addField(new FieldDescriptor(newFieldName,
          srtuctTyp.typeCode == -25 ? (short) 1
                                    :
            srtuctTyp.getDescriptorCode(), srtuctTyp, 1, null));
    } else {
      this.addField(new FieldDescriptor(newFieldName,
        srtuctTyp.fields[0].typeCode,
        srtuctTyp,	srtuctTyp.fields[0].depth, srtuctTyp.fields[0].valueType));
      for (short i = 1; i < srtuctTyp.getFieldCount(); i++) {
        this.addField(new FieldDescriptor("", srtuctTyp.fields[i].typeCode, srtuctTyp.fields[i].type,
		      srtuctTyp.fields[i].depth + 1, srtuctTyp.fields[i].valueType));
      }
    }
  }

  // Return the number of fields for this type
  // excluding inherited fields
  public final short getFieldCount() {
    // A primitive counts as one field here, so nextFieldIndex steps over a primitive reference by
    // one; countFields below gives 0 for the same type.
    return (short) ((fields == null) ? 1 : this.fields.length);
  }

  // Return the real number of fields for this type
  // including inherited fields
  // Can be used to iterate over all fields
  final int countFields() {
    return (fields == null) ? 0 : this.fields.length;
  }

  // Return true if there are no fields
  public final boolean isPrimitive() {
    return (fields == null);
  }

  // Check if this type is derived from another class
  public final boolean isSubtypeOf(final short otherType) {
    // Walks the superclass chain recursively and also matches the type's own code.
    return typeCode == otherType || (this.superclass != null && this.superclass.isSubtypeOf(otherType));
  }

  public final short getDescriptorCode() {
    // Valid codes map to -(typeCode + 1), so typeCode -5 gives 4; all other codes give 12.
    return TypeRegistry.isValidCode(typeCode) ?
            (short) -(typeCode + 1)
                : 12;
  }

  final int getFieldOffset(final short index) {
    TypeDescriptor containerClass;
    FieldDescriptor field = fields[index];
    // Follows first fields down until it reaches an array type, then returns the field count of
    // that array's item type, which is the type of its second field.
    for (containerClass = field.type; !containerClass.isArray(); containerClass = containerClass.fields[0].type) {
    }
    return containerClass.fields[1].type.getFieldCount();
  }

  public final short nextFieldIndex(final short currentFieldIndex) {
    try {
      // A reference field skips as many indexes as its type has fields, matching the entries
      // inheritFields added: a reference at index 2 to a three-field type moves on to 5. Any
      // failure becomes an IllegalArgumentException without a message.
      short nextIndex = fields[currentFieldIndex].isReferenceType() ?
        (short) (currentFieldIndex + fields[currentFieldIndex].type.getFieldCount())
        : (short) (currentFieldIndex + 1);
      return (nextIndex < this.getFieldCount()) ?
                    nextIndex: 32767;
    } catch (Exception e) {
      throw new IllegalArgumentException();
    }
  }

  public final short indexOfField(final String name) {
      // Linear search by exact name; since later entries of a flattened field have empty names,
      // only its first entry can be found by name. An unknown name throws IllegalArgumentException
      // carrying that name.
      for (short i = 0; i < this.countFields(); ++i) {
        if (fields[i].name.equals(name)) {
          return i;
        }
      }
      throw new IllegalArgumentException(name);
  }

  // the first field has type code 13 and is not a reference
  public final boolean isArray() {
    return fields != null &&
            fields[0].typeCode == 13 && !fields[0].isReferenceType();
  }

  // an array whose second field has type code 8, or type code -25
  public final boolean isString() {
      // With two or more fields, a string is an array whose second field has code 8; a type with
      // one field or none is a string only when its own code is -25.
      if (fields != null && fields.length > 1) {
          return fields[0].typeCode == 13
                 && !fields[0].isReferenceType()
                 && fields[1].typeCode == 8;
      }
      return this.typeCode == -25;
  }

  public final int getValueCount() {
      return this.values.size;
  }

  public final String getValueName(final short index) {
      // Casts the element without checking the index against size.
      return (String) this.values.elements[index];
  }

  public final boolean hasValues() {
      return this.values.size != 0;
  }

  public final TypeDescriptor getArrayItemClass() throws RaveException {
    if (!isArray())
        throw new RaveException("getArrayItemClass() on a non array object");
    return fields[1].type;
  }

  public final TypeDescriptor getFieldType(final short fieldIndex) {
      // Any failure, including a null field array, surfaces as IndexOutOfBoundsException.
      try {
        return fields[fieldIndex].type;
      } catch (Exception e) {
        throw new IndexOutOfBoundsException();
      }
  }

  public final TypeDescriptor getFieldValueType(final short fieldIndex) {
      try {
        // For an array field, the value type is taken from the entry that follows it.
        return fields[fieldIndex].type.isArray()
               ? fields[fieldIndex + 1].valueType 
               : fields[fieldIndex].valueType;
      } catch (Exception e) {
        throw new IndexOutOfBoundsException();
      }
  }
}
