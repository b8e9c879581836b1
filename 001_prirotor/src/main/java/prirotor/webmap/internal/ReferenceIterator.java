/*
 * Follows a reference attribute of each inner geometry and yields the referenced records in place
 * of the geometries. resolveAttribute inspects the attribute's type at construction and again
 * after close, choosing one of four modes and the class index of the target. fillBuilder then
 * reads inner geometries and copies each target record into the caller's builder. In the array
 * modes, currentRecord and elementIndex persist across calls, so each call yields the next element
 * of the current array before another inner geometry is read.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public final class ReferenceIterator extends DelegatingNode {

    private int mode, refIndex = 0; // 0 direct reference, 1 reversed reference, 2 array of references, 3 array of reversed references

    private final String attributeName;

    /**
     * Field position of attributeName in the inner class, set by resolveAttribute.
     */
    private short attributeIndex;

    /**
     * The array being walked in modes 2 and 3, paired with elementIndex as the next element to
     * return.
     */
    private DataCursor currentRecord = new DataCursor();

    private int elementIndex = -1;

    public ReferenceIterator(Cursor2 inner, String attributeName) throws RaveException {
        super(inner);
        this.attributeName = attributeName;
        resolveAttribute();
    }

    @Override
    public final void close() throws RaveException  {
        super.close();
        resolveAttribute();
    }

    private void resolveAttribute() throws RaveException  {
        // With no innermost cursor nothing is resolved, and mode and refIndex keep their previous
        // values.
        if (innermost() == null) return;
        final TypeDescriptor geomType = inner.getClassInfo();
        attributeIndex = geomType.indexOfField(attributeName);
        final TypeDescriptor attribType = geomType.getFieldType(attributeIndex);
        // Direct references are fields of TypeRegistry type 11; reversed ones are LinkRefRev
        // records whose field 0 gives the target type. Arrays apply the same check to their
        // element class, and any other type throws.
        if (attribType.isArray()) {
            if (attribType.getArrayItemClass() == TypeRegistry.getType(11)) {
                refIndex = geomType.getFieldValueType(attributeIndex).typeCode;
                mode = 2;
                return;
            }
            else if (attribType.getArrayItemClass().name.equals("LinkRefRev")) {
                refIndex = attribType.getArrayItemClass().getFieldValueType((short) 0).typeCode;
                mode = 3;
                return;
            }
        }
        else {
            if (attribType == TypeRegistry.getType(11)) {
                refIndex = geomType.getFieldValueType(attributeIndex).typeCode;
                mode = 0;
                return;
            }
            else if (attribType.name.equals("LinkRefRev")) {
                refIndex = attribType.getFieldValueType((short) 0).typeCode;
                mode = 1;
                return;
            }
        }
        throw new RaveException("Attribute is not a reference");
    }

    @Override
    public final boolean fillBuilder(GeometryBuilder geom) throws RaveException  {
        final GeometryBuilder innerBuilder = inner.createBuilder();
        switch (mode) {
            case 0: { // simple direct reference
                // Inner geometries whose reference opens to null are skipped; the first non-null
                // target is returned.
                while (inner.fillBuilder(innerBuilder)) {
                    DataCursor refRec = innerBuilder.openChildAt(attributeIndex);
                    if (refRec != null) {
                        geom.copyFrom(refRec);
                        return true;
                    }
                }
                break;
            }
            case 1: { // simple reversed reference
                // Reads one inner geometry per call with no skip loop, and copies field 0 of the
                // reversed link as found.
                if (inner.fillBuilder(innerBuilder)) {
                    final DataCursor refRec = innerBuilder.shift(attributeIndex).openChildAt((short) 0);
                    geom.copyFrom(refRec);
                    return true;
                }
                break;
            }
            case 2: { // array of references
                // Loads the next inner geometry's array when none is loaded or the current one is
                // used up. An empty array keeps the loop going: array lengths 0 and then 3 skip
                // the first record and yield three elements from the second.
                while ((currentRecord.isNull()) || (elementIndex>=currentRecord.getLength())) {
                    if (inner.fillBuilder(innerBuilder)) {
                        currentRecord = innerBuilder.shift(attributeIndex);
                        elementIndex = 0;
                        if (currentRecord.getLength() > 0) {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                // Failing here means the inner cursor ran out before a non-empty array was found.
                if ((!currentRecord.isNull()) && (elementIndex<currentRecord.getLength())) {
                    DataCursor element = currentRecord.advance(elementIndex);
                    geom.copyFrom(element.openChild());
                    elementIndex++;
                    return true;
                }
                break;
            }
            case 3: { // array of reversed references
                while ((currentRecord.isNull()) || (elementIndex>=currentRecord.getLength())) {
                    if (inner.fillBuilder(innerBuilder)) {
                        currentRecord = innerBuilder.shift(attributeIndex);
                        elementIndex = 0;
                        if (currentRecord.getLength() > 0) {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                if ((!currentRecord.isNull()) && (elementIndex<currentRecord.getLength())) {
                    DataCursor rlink = currentRecord.advance(elementIndex);
                    // Each element is a reversed link, and its field 0 holds the target.
                    geom.copyFrom(rlink.openChildAt((short) 0));
                    elementIndex++;
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public final TypeDescriptor getClassInfo() {
        // Reports the target class rather than the inner one, because the records this iterator
        // emits come through the reference.
        return inner.getDataset().classAt((short) refIndex);
    }

}
