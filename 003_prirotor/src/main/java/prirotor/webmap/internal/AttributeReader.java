/*
 * Turns a stream of objects into a stream of the objects they reference through one named
 * attribute. The constructor and close resolve the attribute against the inner iterator's schema
 * into a mode, a column index and a referenced class index. fill then pulls source objects and
 * emits one target per call. For array attributes, currentNode and position carry an unfinished
 * array between calls, so one source object can feed several calls.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

/**
 * Follows a reference attribute of each object of the wrapped iterator
 * and emits the referenced objects.
 */
public final class AttributeReader extends DataWrapper
{    
    /**
     * Set by resolveAttribute: 0 single shortRef, 1 single LinkRefRev, 2 array of shortRef, 3
     * array of LinkRefRev; fill's switch depends on this numbering.
     */
    private int         mode;
    private final String     attributeName;
    private int              refIndex;
    private short            attributeIndex;
    /**
     * Array taken from the last loaded source object, with position as the next element to emit;
     * position starts at -1 and is reset to 0 on each load.
     */
    private DataObject       currentNode;
    private int              position;
    
    //  Constructors 

    public AttributeReader(RaveIterator in, String name) throws RaveException
    { 
        super(in);
        currentNode = new DataObject();     
        refIndex = 0;
        position = -1;
        attributeName = name;
        resolveAttribute();
    }
    
    public final void close() throws RaveException
    {
        super.close();
        // Re-resolves the attribute after the base close; resolveAttribute does nothing when
        // unwrap() returns null.
        resolveAttribute();
    }
    
    private void resolveAttribute() throws RaveException
    {
        if (unwrap() != null)
        {
            final Schema schemaType = inner.getClassRef();
            attributeIndex = schemaType.indexOfField(attributeName);
            Schema attributeClass;
            // An array column is tested by its element type and a plain column by its own type;
            // both accept shortRef (type 11) or a type named LinkRefRev, and throw otherwise.
            if ((attributeClass = schemaType.getColumn(attributeIndex)).isComplex())
            {
                if (attributeClass.getElementType() == TypeRegistry.getType(11))
                {
                    refIndex = schemaType.getAt(attributeIndex).index;
                    mode = 2; // Array of short references
                }
                else if (attributeClass.getElementType().name.equals("LinkRefRev"))
                {
                    // A LinkRefRev takes the referenced class from its first column, while a
                    // shortRef takes it from the attribute's own column entry.
                    refIndex = attributeClass.getElementType().getAt((short)0).index;
                    mode = 3; // Array of references
                }
                else throw new RaveException("Attribute is not a reference");
            }
            else if (attributeClass == TypeRegistry.getType(11))
            {
                refIndex = schemaType.getAt(attributeIndex).index;
                mode = 0; // Single short reference
            }
            else if (attributeClass.name.equals("LinkRefRev"))
            {
                refIndex = attributeClass.getAt((short)0).index;
                mode = 1; // Direct reference
            }
            else throw new RaveException("Attribute is not a reference");
        }
    }
    
    @Override
    public final boolean fill(GeometrySink output) throws RaveException
    {
        GeometrySink buffer = inner.createOutput();
        switch (mode)
        {
            case 0: // Single short reference
            {
                // Objects whose reference reads null are skipped, so one call may consume several
                // source objects before it emits or reports the end.
                while (inner.fill(buffer))
                {
                    DataObject node;
                    if ((node = buffer.readNode(attributeIndex)) != null)
                    {
                        output.emit(node);
                        return true;
                    }
                }
                break;
            }
            case 1: // Single direct reference
                if (inner.fill(buffer))
                {
                    output.emit(buffer.getNode(attributeIndex).enterAt((short)0));
                    return true;
                }
                break;
            case 2: // Array of short references
            {
                // Once the current array is used up, loads source objects until one has a
                // non-empty array. Example: arrays of lengths 2, 0 and 1 give three emitting
                // calls, then false.
                if (currentNode.isNull() || position >= currentNode.getLength()) { // Load new node
                    while (inner.fill(buffer))
                    {
                        currentNode = buffer.getNode(attributeIndex);
                        position = 0;
                        if (currentNode.getLength() > 0) break;
                    }
                }
                // Checked again because the inner iterator may run out while loading, leaving an
                // empty or used-up array.
                if (!currentNode.isNull() && position < currentNode.getLength())
                {
                    output.emit(currentNode.descend(position).enter());
                    ++position;
                    return true;
                }
                break;
            }
            case 3: // Array of direct references
            {
                if (currentNode.isNull() || position >= currentNode.getLength()) { // Load new node
                    while (inner.fill(buffer))
                    {
                        currentNode = buffer.getNode(attributeIndex);
                        position = 0;
                        if (currentNode.getLength() > 0) break;
                    }
                }
                if (!currentNode.isNull() && position < currentNode.getLength())
                {
                    output.emit(currentNode.descend(position).enterAt((short)0));
                    ++position;
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public final Schema getClassRef()
    {
        // The class of the emitted objects, not of the wrapped ones.
        return inner.getDataset().getClassAt((short)refIndex);
    }
}
