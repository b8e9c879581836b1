/*
 * Process-wide table of the built-in schemas: thirteen primitive types at indexes 0 to 12 and
 * twelve reserved composite types at 13 to 24. initialize fills the table once under the class
 * lock, and every lookup dereferences its slots, so initialize must run before any getter. Each
 * schema's code is minus its index minus one, which getTypeByCode reverses. The composite types
 * are then given columns built from earlier entries.
 */
package prirotor.webmap.internal;

final class TypeRegistry
{
    /**
     * Indexed by type index; an entry's schema code is -(index + 1), for example index 14 has code
     * -15.
     */
    private static TileRef2[] types = new TileRef2[25];
    /**
     * These codes stay 0 until defineTypes runs, so until then isReservedCode is false for every
     * code, and the class index and subcluster info getters go through getTypeByCode(0), which
     * returns null.
     */
    private static short      stringTypeCode = 0;
    private static short      classIndexCode = 0;
    private static short      subclusterInfoCode = 0;
    private static boolean    initialized = false;
    
    static synchronized void initialize()
    {
        // The initialized flag makes repeated calls harmless; both methods are synchronized on the
        // class, so concurrent callers do not run defineTypes twice.
        if (!initialized) { defineTypes(); initialized = true; }
    }
    
    private static synchronized void defineTypes()
    {
        // Primitive Type System:
        types[ 0] = new TileRef2(new Schema("int", (short)-1), 4, 0);
        types[ 1] = new TileRef2(new Schema("unsignedInt", (short)-2), 4, 1);
        types[ 2] = new TileRef2(new Schema("short", (short)-3), 2, 2);
        types[ 3] = new TileRef2(new Schema("unsignedShort", (short)-4), 2, 3);
        types[ 4] = new TileRef2(new Schema("byte", (short)-5), 1, 4);
        types[ 5] = new TileRef2(new Schema("unsignedByte", (short)-6), 1, 5);
        types[ 6] = new TileRef2(new Schema("boolean", (short)-7), 1, 6);
        types[ 7] = new TileRef2(new Schema("char8", (short)-8), 1, 5);
        types[ 8] = new TileRef2(new Schema("char16", (short)-9), 2, 8);
        types[ 9] = new TileRef2(new Schema("float", (short)-10), 4, 9);
        types[10] = new TileRef2(new Schema("double", (short)-11), 8, 10);
        types[11] = new TileRef2(new Schema("shortRef", (short)-12), 4, 1);
        types[12] = new TileRef2(new Schema("complex", (short)-13), 1, 12);
        
        // Reserved Tile Types:
        types[13] = new TileRef2(new Schema("array", (short)-14), 4, 1);
        types[14] = new TileRef2(new Schema("string", (short)-15), 4, 1);
        types[15] = new TileRef2(new Schema("typedShortRef", (short)-16), 4, 1);
        types[16] = new TileRef2(new Schema("longRef", (short)-17), 4, 1);
        types[17] = new TileRef2(new Schema("ClassIndex", (short)-18), 4, 1);
        types[18] = new TileRef2(new Schema("SubclusterInfo", (short)-19), 4, 1);
        types[19] = new TileRef2(new Schema("Any", (short)-20), 4, 1);
        types[20] = new TileRef2(new Schema("AttributeInfo", (short)-21), 4, 1);
        types[21] = new TileRef2(new Schema("AttributeArray", (short)-22), 4, 1);
        types[22] = new TileRef2(new Schema("StringArray", (short)-23), 4, 1);
        types[23] = new TileRef2(new Schema("ClassInfo", (short)-24), 4, 1);
        types[24] = new TileRef2(new Schema("sstring", (short)-25), 4, 1);
        
        // Special types:
        stringTypeCode = -15;
        Schema _string;
        // Composite types reuse the Schema objects already in the table, so columns added here are
        // seen through getType and getTypeByCode as well.
        _string = types[14].source;
        // A string is an index column of the reserved array type followed by char16 values.
        _string.addColumn(new Column("index", (short)13, getType(13), 1, null));
        _string.addColumn(new Column("values", (short)8, getType(8), 1, null));
        
        Schema _typedShortRef;
        _typedShortRef = types[15].source;
        _typedShortRef.addColumn(new Column("classId", (short)2, getType(2), 1, null));
        _typedShortRef.addColumn(new Column("ref", (short)11, getType(11), 1, null));
        
        Schema _longRef;
        _longRef = types[16].source;
        _longRef.addColumn(new Column("cluster", (short)1, getType(1), 1, null));
        _longRef.addColumn(new Column("classId", (short)2, getType(2), 1, null));
        _longRef.addColumn(new Column("ref", (short)11, getType(11), 1, null));
        
        classIndexCode = -18;
        Schema _classIndex;
        _classIndex = types[17].source;
        _classIndex.addColumn(new Column("classId", (short)2, getType(2), 1, null));
        _classIndex.addColumn(new Column("size", (short)1, getType(1), 1, null));
        
        subclusterInfoCode = -19;
        Schema _subclusterInfo;
        _subclusterInfo = types[18].source;
        _subclusterInfo.addColumn(new Column("library", (short)1, getType(1), 1, null));
        _subclusterInfo.addColumn(new Column("position", (short)1, getType(1), 1, null));
        
        Schema _any;
        _any = types[19].source;
        _any.addColumn(new Column("Any", (short)1, getType(1), 1, null));
        
        Schema _attributeInfo;
        _attributeInfo = types[20].source;
        // addColumnOf embeds a composite schema, so string must be completed before attribute
        // info, attribute info before the attribute array, and the arrays before class info.
        _attributeInfo.addColumnOf("name", _string);
        _attributeInfo.addColumn(new Column("classInfo", (short)2, getType(2), 1, null));
        _attributeInfo.addColumn(new Column("layout", (short)5, getType(5), 1, null));
        
        Schema _attributeArray;
        _attributeArray = types[21].source;
        _attributeArray.addColumn(new Column("index", (short)13, getType(13), 1, null));
        _attributeArray.addColumnOf("values", _attributeInfo);
        
        Schema _stringArray;
        _stringArray = types[22].source;
        _stringArray.addColumn(new Column("index", (short)13, getType(13), 1, null));
        _stringArray.addColumnOf("values", _string);
        
        Schema _classInfo;
        _classInfo = types[23].source;
        _classInfo.addColumnOf("name", _string);
        _classInfo.addColumn(new Column("parent", (short)2, getType(2), 1, null));
        _classInfo.addColumnOf("attributes", _attributeArray);
        _classInfo.addColumnOf("enumStrings", _stringArray);
    }
    
    static Schema getType(int typeIndex)
    {
        // Throws NullPointerException if called before initialize; valid indexes are 0 to 24.
        return types[typeIndex].source;
    }
    
    static Schema getClassIndexType()
    {
        return getTypeByCode(classIndexCode);
    }
    
    static Schema getSubclusterInfoType()
    {
        return getTypeByCode(subclusterInfoCode);
    }
    
    static Schema findType(String name)
    {
        // Linear search by exact name, first match wins; returns null when no name matches.
        for (int i =0; i < types.length; ++i)
        {
            if (types[i].source.name.equals(name))
            {
                return types[i].source;
            }
        }
        return null;
    }
    
    static Schema getTypeByCode(int code)
    {
        // Maps code -1 to index 0 and -25 to index 24; codes below -25 throw
        // ArrayIndexOutOfBoundsException.
        if (code >= 0) return null; // Not in reserved type range
        return types[-code - 1].source;
    }
    
    static int getTypeSize(int typeIndex)
    {
        // Size and flags are the tileX and tileY fields of the table entry.
        return types[typeIndex].tileX;
    }
    
    static int getTypeFlags(int typeIndex)
    {
        return types[typeIndex].tileY;
    }
    
    static boolean isReservedCode(short code)
    {
        // With stringTypeCode -15, the reserved codes are -1 to -14: the primitives and the array
        // type, but not string itself.
        return (code < 0 && code > stringTypeCode);
    }
};
