/*
 * Turns a stream of source objects into a stream of the objects they refer to through one named
 * attribute. resolveReference inspects the attribute's class at construction and on each
 * reinitialize, and picks one of four modes. next then pulls source objects as needed and copies
 * the referenced object into the caller's GeoObject. For array attributes, currentValues and
 * arrayIndex carry the current array between calls, so each element comes back from its own next
 * call.
 */
package prirotor;

import prirotor.server.impl.TypeRegistry;

/**
 * A filter that iterates over the objects referred to by the given attribute.
 */
public final class RefToFilter extends Filter {

    private final String attributeName;
    private int referredClassId;
    private short attributeId;
    /**
     * 0 is a single reference, 1 a single LinkRefRev whose attribute 0 is the reference, 2 an
     * array of references, and 3 an array of LinkRefRev items.
     */
    private int mode;
    private DataObject currentValues = new DataObject();
    private int arrayIndex;

    public RefToFilter(GeoIterator source, String attributeName) throws RaveException {
        super(source);
        arrayIndex = -1;
        referredClassId = 0;
        this.attributeName = attributeName;
        resolveReference();
    }

    @Override
    public final void reinitialize() throws RaveException {
        super.reinitialize();
        currentValues = new DataObject();
        // Clears the array cursor so the next call fetches a fresh array from the restarted
        // source.
        arrayIndex = -1;
        resolveReference();
    }

    private void resolveReference() throws RaveException {
        // Without a root source the attribute cannot be resolved, so mode, attributeId and
        // referredClassId keep their previous values.
        if (getRootSource() == null) {
            return;
        }

        ClassObject classObject = getSource().getClassObject();

        attributeId = classObject.getAttributeId(attributeName);

        ClassObject attributeClass = classObject.getAttributeClass(attributeId);

        if (attributeClass.isArray()) {
            if (attributeClass.getArrayItemClass() == TypeRegistry.getType(PrimitiveType.SHORT_REF)) {
                referredClassId = classObject.getAttributeReferredClass(attributeId).getId();
                mode = 2;
            } else if (attributeClass.getArrayItemClass().getName().equals("LinkRefRev")) {
                referredClassId = attributeClass.getArrayItemClass().getAttributeReferredClass((short) 0).getId();
                mode = 3;
            } else {
                throw new RaveException("Attribute is not a reference");
            }
        } else if (attributeClass == TypeRegistry.getType(PrimitiveType.SHORT_REF)) {
            referredClassId = classObject.getAttributeReferredClass(attributeId).getId();
            mode = 0;
        } else if (attributeClass.getName().equals("LinkRefRev")) {
            referredClassId = attributeClass.getAttributeReferredClass((short) 0).getId();
            mode = 1;
        } else {
            throw new RaveException("Attribute is not a reference");
        }
    }

    @Override
    public final boolean next(GeoObject o) throws RaveException {
        GeoObject srcObject = getSource().createGeoObject();
        DataObject tmp;

        switch (mode) {
            case 0:
                // Source objects whose reference is null are skipped, so one call may consume
                // several source objects.
                while (getSource().next(srcObject)) {
                    tmp = srcObject.getObject(attributeId);

                    if (tmp != null) {
                        o.copyFrom(tmp);

                        return true;
                    }
                }

                break;

            case 1:
                if (getSource().next(srcObject)) {
                    o.copyFrom(srcObject.getSubobject(attributeId).getObject((short) 0));

                    return true;
                }
                break;

            case 2:
                // A new array is fetched only when none is held or the current one is used up.
                // Empty arrays are skipped. If the source runs out, currentValues is left as the
                // last array read with arrayIndex 0, and the check below then ends the iteration.
                if ((currentValues.isNil()) || (arrayIndex >= currentValues.getArraySize())) {
                    while (getSource().next(srcObject)) {
                        currentValues = srcObject.getSubobject(attributeId);
                        arrayIndex = 0;

                        if (currentValues.getArraySize() > 0) {
                            break;
                        }
                    }
                }

                if ((currentValues.isNil()) || (arrayIndex >= currentValues.getArraySize())) {
                    break;
                }

                o.copyFrom(currentValues.getArrayValue(arrayIndex).getObject());
                arrayIndex++;

                return true;

            case 3:
                if ((currentValues.isNil()) || (arrayIndex >= currentValues.getArraySize())) {
                    while (getSource().next(srcObject)) {
                        currentValues = srcObject.getSubobject(attributeId);
                        arrayIndex = 0;

                        if (currentValues.getArraySize() > 0) {
                            break;
                        }
                    }
                }

                if ((currentValues.isNil()) || (arrayIndex >= currentValues.getArraySize())) {
                    break;
                }

                // Same walk as mode 2, except each array item is a LinkRefRev and the referenced
                // object is its attribute 0.
                o.copyFrom(currentValues.getArrayValue(arrayIndex).getObject((short) 0));
                arrayIndex++;

                return true;
        }

        return false;
    }

    @Override
    public final ClassObject getClassObject() {
        // Reports the class of the referenced objects rather than the source's class, looked up by
        // the id found in resolveReference.
        return getDataset().classObjectById((short) referredClassId);
    }
}
