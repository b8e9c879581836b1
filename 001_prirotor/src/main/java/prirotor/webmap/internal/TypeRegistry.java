/*
 * Builds and serves a static table of 25 built-in type descriptors, each wrapped in a TileRef with
 * two extra numbers. ensureInitialized fills the table once under the class lock. The lookups read
 * the array without checking, so it must run first: unfilled entries are null, and reading them
 * throws NullPointerException. Each descriptor's code is minus its index plus one, so typeForCode
 * maps -15 to index 14, the string type. registerTypes creates all descriptors before adding
 * fields, because composite types refer to others through getType and inheritFields.
 */
package prirotor.webmap.internal;

final class TypeRegistry {
    /**
     * Index i holds the type whose code is -(i + 1).
     */
    private static TileRef[] types = new TileRef[25];

    /**
     * Codes cached by registerTypes. Until then they are zero, which typeForCode answers with
     * null.
     */
    private static short stringCode = 0, classIndexCode = 0, subclusterInfoCode = 0;

    private static boolean msInitialized = false;;

    static synchronized void ensureInitialized() {
        if (msInitialized) return;
        // The flag is set only after registration finishes. Both methods lock the class, so a
        // concurrent caller waits instead of seeing a half-filled table.
        registerTypes();
        // initialization completed
        msInitialized = true;
    }

    private static synchronized void registerTypes() {
        types[ 0] = new TileRef(new TypeDescriptor("int"             , (short) -1 ),  4,  0);
        types[ 1] = new TileRef(new TypeDescriptor("unsignedInt"     , (short) -2 ),  4,  1);
        types[ 2] = new TileRef(new TypeDescriptor("short"           , (short) -3 ),  2,  2);
        types[ 3] = new TileRef(new TypeDescriptor("unsignedShort"   , (short) -4 ),  2,  3);
        types[ 4] = new TileRef(new TypeDescriptor("byte"            , (short) -5 ),  1,  4);
        types[ 5] = new TileRef(new TypeDescriptor("unsignedByte"    , (short) -6 ),  1,  5);
        types[ 6] = new TileRef(new TypeDescriptor("boolean"         , (short) -7 ),  1,  6);
        types[ 7] = new TileRef(new TypeDescriptor("char8"           , (short) -8 ),  1,  5);
        types[ 8] = new TileRef(new TypeDescriptor("char16"          , (short) -9 ),  2,  8);
        types[ 9] = new TileRef(new TypeDescriptor("float"           , (short) -10),  4,  9);
        types[10] = new TileRef(new TypeDescriptor("double"          , (short) -11),  8, 10);
        types[11] = new TileRef(new TypeDescriptor("shortRef"        , (short) -12),  4,  1);
        types[12] = new TileRef(new TypeDescriptor("complex"         , (short) -13),  1, 12);
        types[13] = new TileRef(new TypeDescriptor("array"           , (short) -14),  4,  1);
        types[14] = new TileRef(new TypeDescriptor("string"          , (short) -15),  4,  1);
        types[15] = new TileRef(new TypeDescriptor("typedShortRef"   , (short) -16),  4,  1);
        types[16] = new TileRef(new TypeDescriptor("longRef"         , (short) -17),  4,  1);
        types[17] = new TileRef(new TypeDescriptor("ClassIndex"      , (short) -18),  4,  1);
        types[18] = new TileRef(new TypeDescriptor("SubclusterInfo"  , (short) -19),  4,  1);
        types[19] = new TileRef(new TypeDescriptor("Any"		     , (short) -20),  4,  1);
        types[20] = new TileRef(new TypeDescriptor("AttributeInfo"   , (short) -21),  4,  1);
        types[21] = new TileRef(new TypeDescriptor("AttributeArray"  , (short) -22),  4,  1);
        types[22] = new TileRef(new TypeDescriptor("StringArray"     , (short) -23),  4,  1);
        types[23] = new TileRef(new TypeDescriptor("ClassInfo"       , (short) -24),  4,  1);
        types[24] = new TileRef(new TypeDescriptor("sstring"         , (short) -25),  4,  1);

        // Matches the string entry's code; isValidCode uses it as its lower bound.
        stringCode = -15;

        // string type
        {
            final TypeDescriptor stringClass = types[14].source;

            // In every FieldDescriptor here the second argument equals the index passed to
            // getType, such as 13 with getType(13).
            stringClass.addField(new FieldDescriptor("index"  , (short) 13, getType(13), 1, null));

            stringClass.addField(new FieldDescriptor("values" , (short) 8, getType(8), 1, null));
        }

        // typedShortRef type
        {
            final TypeDescriptor tsrClass = types[15].source;

            tsrClass.addField(new FieldDescriptor("classId" , (short) 2, getType(2)    , 1, null));
            tsrClass.addField(new FieldDescriptor("ref"     , (short) 11, getType(11)  , 1, null));
        }

        // longRef type
        {
            final TypeDescriptor lrefClass = types[16].source;

            lrefClass.addField(new FieldDescriptor("cluster" , (short) 1, getType(1), 1, null));
            lrefClass.addField(new FieldDescriptor("classId" , (short) 2, getType(2), 1, null));
            lrefClass.addField(new FieldDescriptor("ref"     , (short) 11, getType(11)  , 1, null));
        }

        // ClassIndex type
        {
            final TypeDescriptor indexClass = types[17].source;

            indexClass.addField(new FieldDescriptor("classId" , (short) 2, getType(2), 1, null));
            indexClass.addField(new FieldDescriptor("size"    , (short) 1, getType(1) , 1, null));


            classIndexCode = -18;
        }

        // SubclusterInfo type
        {
            final TypeDescriptor infoClass = types[18].source;

            infoClass.addField(new FieldDescriptor("library" , (short) 1, getType(1), 1, null));
            infoClass.addField(new FieldDescriptor("position", (short) 1, getType(1), 1, null));

            subclusterInfoCode = -19;
        }

        // Any type
        {
            final TypeDescriptor anyClass = types[19].source;

            anyClass.addField(new FieldDescriptor("Any" , (short) 1, getType(1), 1, null));
        }

        // AttributeInfo type
        {
            final TypeDescriptor attributeInfoType= types[20].source;

            // Each inheritFields call names a descriptor whose fields an earlier block added:
            // string here, AttributeInfo for AttributeArray, and AttributeArray and StringArray
            // for ClassInfo.
            attributeInfoType.inheritFields("name", types[14].source);
            attributeInfoType.addField(new FieldDescriptor("classInfo", (short) 2, getType(2), 1, null));
            attributeInfoType.addField(new FieldDescriptor("layout"   , (short) 5, getType(5), 1, null));
        }

        // AttributeArray type
        {
            final TypeDescriptor attributeArrayType= types[21].source;

            attributeArrayType.addField(new FieldDescriptor("index" , (short) 13, getType(13), 1, null));

            attributeArrayType.inheritFields("values", types[20].source);
        }

        // StringArray type
        {
            final TypeDescriptor stringArrayType= types[22].source;

            stringArrayType.addField(new FieldDescriptor("index" , (short) 13, getType(13), 1, null));

            stringArrayType.inheritFields("values", types[14].source);
        }

        // Class type
        {
            final TypeDescriptor classType = types[23].source;

            classType.inheritFields("name", types[14].source);
            classType.addField(new FieldDescriptor("parent", (short) 2, getType(2), 1, null));
            classType.inheritFields("attributes", types[21].source);
            classType.inheritFields("enumStrings", types[22].source);
        }
    }
    
    static TypeDescriptor getType(int index) {
        return types[index].source;
    }

    static TypeDescriptor getClassIndexType() {
        return typeForCode(classIndexCode);
    }

    static TypeDescriptor getSubclusterInfoType() {
        return typeForCode(subclusterInfoCode);
    }
    
    /**
     * Linear search by name that returns the first match, or null when there is none.
     */
    static TypeDescriptor findType(String typeName) {
        for (int i=0; i<types.length; i++) {
            final TypeDescriptor td = types[i].source;
            if (td.name.equals(typeName)) {
                return types[i].source;
            }
        }
        return null;
    }

    static TypeDescriptor typeForCode(int code) {
        // Non-negative codes are not built-in types. Codes below -25 fall outside the table and
        // throw ArrayIndexOutOfBoundsException.
        if (code >= 0) {
            return null;
        }
        return types[-code - 1].source;
    }

    /**
     * Takes a table index from 0 to 24, not a negative code, and returns that TileRef's offsetX.
     */
    static int sizeOf(int code) {
        return types[code].offsetX;
    }

    /**
     * Same indexing as sizeOf, returning offsetY.
     */
    static int alignmentOf(int code) {
        return types[code].offsetY;
    }

    static boolean isValidCode(short typeCode) {
        // True only for codes -1 to -14, the entries before string: -14 passes, while -15 and 0
        // fail. Before initialization stringCode is 0, so no code passes.
        if ((typeCode < 0) && (typeCode > stringCode)) {
            return true;
        }
        return false;
    }
}
