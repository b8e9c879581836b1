/*
 * Builds, once per process, a fixed table of twenty-five built-in types and answers lookups into
 * it by position, id or name. Each entry sits at index n with id -(n+1), so id -1 is int at index
 * 0 and id -25 is sstring at index 24. initialize() must run before any lookup, since until then
 * the array holds nulls and the two cached ids are 0. The complex types get their attributes wired
 * in after every base entry exists, because those attributes point at other entries.
 */
package prirotor.server.impl;

import prirotor.ClassObject;

public final class TypeRegistry
{
	/**
	 * A slot's index equals -id - 1; the size 25 matches the number of entries registered.
	 */
	static private ClassRange[] types = new ClassRange[25];
	/**
	 * Exclusive lower bound for isBuiltInId; it stays 0 until initialization.
	 */
	static private short builtInLimit = 0;
	static private short classIndexTypeId = 0;
	static private short subclusterInfoTypeId = 0;

	static private boolean initialized = false;

	/**
	 * The flag check and set happen under the class lock, so concurrent callers register the types
	 * only once.
	 */
	public static synchronized void initialize()
	{
		if (initialized) {
			return;
		}

		registerTypes();

		initialized = true;
	}

	private synchronized static void registerTypes()
	{
		types[0] = new ClassRange(new ClassObject("int", (short) -1), 4, 0);
		types[1] = new ClassRange(new ClassObject("unsignedInt", (short) -2), 4, 1);
		types[2] = new ClassRange(new ClassObject("short", (short) -3), 2, 2);
		types[3] = new ClassRange(new ClassObject("unsignedShort", (short) -4), 2, 3);
		types[4] = new ClassRange(new ClassObject("byte", (short) -5), 1, 4);
		types[5] = new ClassRange(new ClassObject("unsignedByte", (short) -6), 1, 5);
		types[6] = new ClassRange(new ClassObject("boolean", (short) -7), 1, 6);
		types[7] = new ClassRange(new ClassObject("char8", (short) -8), 1, 5);
		types[8] = new ClassRange(new ClassObject("char16", (short) -9), 2, 8);
		types[9] = new ClassRange(new ClassObject("float", (short) -10), 4, 9);
		types[10] = new ClassRange(new ClassObject("double", (short) -11), 8, 10);
		types[11] = new ClassRange(new ClassObject("shortRef", (short) -12), 4, 1);
		types[12] = new ClassRange(new ClassObject("complex", (short) -13), 1, 12);
		types[13] = new ClassRange(new ClassObject("array", (short) -14), 4, 1);
		types[14] = new ClassRange(new ClassObject("string", (short) -15), 4, 1);
		types[15] = new ClassRange(new ClassObject("typedShortRef", (short) -16), 4, 1);
		types[16] = new ClassRange(new ClassObject("longRef", (short) -17), 4, 1);
		types[17] = new ClassRange(new ClassObject("ClassIndex", (short) -18), 4, 1);
		types[18] = new ClassRange(new ClassObject("SubclusterInfo", (short) -19), 4, 1);
		types[19] = new ClassRange(new ClassObject("Any", (short) -20), 4, 1);
		types[20] = new ClassRange(new ClassObject("AttributeInfo", (short) -21), 4, 1);
		types[21] = new ClassRange(new ClassObject("AttributeArray", (short) -22), 4, 1);
		types[22] = new ClassRange(new ClassObject("StringArray", (short) -23), 4, 1);
		types[23] = new ClassRange(new ClassObject("ClassInfo", (short) -24), 4, 1);
		types[24] = new ClassRange(new ClassObject("sstring", (short) -25), 4, 1);
		
		// With -15, isBuiltInId accepts ids -1 through -14 (int up to array) and rejects string
		// (-15) and every later id.
		builtInLimit = -15;

		// OK, at this point we have the base types all defined.  Now we need to add attributes 
		// to those types that are complex.
		ClassObject stringClass;
		(stringClass = types[14].classObject).addAttribute(new AttributeInfo("index", (short)13, getType(13), 1, null));
		// Attributes reference other entries through getType, so every slot must be filled before
		// this wiring starts; the short argument matches the type number passed to getType.
		stringClass.addAttribute(new AttributeInfo("values", (short)8, getType(8), 1, null));
		
		ClassObject typedShortRefClass;
		(typedShortRefClass = types[15].classObject).addAttribute(new AttributeInfo("classId", (short)2, getType(2), 1, null));
		typedShortRefClass.addAttribute(new AttributeInfo("ref", (short)11, getType(11), 1, null));
		
		ClassObject longRefClass;
		(longRefClass = types[16].classObject).addAttribute(new AttributeInfo("cluster", (short)1, getType(1), 1, null));
		longRefClass.addAttribute(new AttributeInfo("classId", (short)2, getType(2), 1, null));
		longRefClass.addAttribute(new AttributeInfo("ref", (short)11, getType(11), 1, null));
		
		ClassObject classIndexType = types[17].classObject;
		// Cached so getClassIndexType can resolve it through getTypeById; -18 maps to index 17.
		classIndexTypeId = (short)-18;
		classIndexType.addAttribute(new AttributeInfo("classId", (short)2, getType(2), 1, null));
		classIndexType.addAttribute(new AttributeInfo("size", (short)1, getType(1), 1, null));
		
		ClassObject subclusterInfoType = types[18].classObject;
		subclusterInfoTypeId = -19;
		subclusterInfoType.addAttribute(new AttributeInfo("library", (short)1, getType(1), 1, null));
		subclusterInfoType.addAttribute(new AttributeInfo("position", (short)1, getType(1), 1, null));
		
		ClassObject anyClass;
		(anyClass=types[19].classObject).addAttribute(new AttributeInfo("Any", (short)1, getType(1), 1, null));
		
		ClassObject attributeInfoClass;
		(attributeInfoClass=types[20].classObject).addObjectAttribute("name", stringClass);
		attributeInfoClass.addAttribute(new AttributeInfo("classInfo", (short)2, getType(2), 1, null));
		attributeInfoClass.addAttribute(new AttributeInfo("layout", (short)5, getType(5), 1, null));
		
		ClassObject attributeArrayClass;
		(attributeArrayClass=types[21].classObject).addAttribute(new AttributeInfo("index", (short)13, getType(13), 1, null));
		attributeArrayClass.addObjectAttribute("values", attributeInfoClass);
		
		ClassObject stringArrayClass;
		(stringArrayClass=types[22].classObject).addAttribute(new AttributeInfo("index", (short)13, getType(13), 1, null));
		stringArrayClass.addObjectAttribute("values", stringClass);
		
		ClassObject classInfoClass;
		(classInfoClass=types[23].classObject).addObjectAttribute("name", stringClass);
		classInfoClass.addAttribute(new AttributeInfo("parent", (short)2, getType(2), 1, null));
		classInfoClass.addObjectAttribute("attributes", attributeArrayClass);
		classInfoClass.addObjectAttribute("enumStrings", stringArrayClass);
	}

	/**
	 * Lookup is by array position, not by id: getType(2) is short, whose id is -3.
	 */
	public static ClassObject getType(int typeNumber)
	{
		return types[typeNumber].classObject;
	}

	/**
	 * Returns null before initialize(), because the cached id is still 0 and getTypeById rejects
	 * non-negative ids.
	 */
	static ClassObject getClassIndexType()
	{
		return getTypeById(classIndexTypeId);
	}

	static ClassObject getSubclusterInfoType()
	{
		return getTypeById(subclusterInfoTypeId);
	}

	/**
	 * A linear, case-sensitive scan over all 25 names; null when nothing matches.
	 */
	public static ClassObject getTypeByName(String name)
	{
		for (int i = 0; i < types.length; i++) {
			if (types[i].classObject.getName().equals(name)) {
				return types[i].classObject;
			}
		}

		return null;
	}

	public static ClassObject getTypeById(int id)
	{
		if (id >= 0) {
			return null;
		}

		// Maps -1 to index 0 and -25 to index 24; only ids -1 through -25 land inside the array.
		return types[-id - 1].classObject;
	}

	/**
	 * Positional like getType, so typeNumber 10 reads the double entry.
	 */
	static int getByteSize(int typeNumber)
	{
		return types[typeNumber].start;
	}

	static int getTypeCode(int typeNumber)
	{
		return types[typeNumber].end;
	}
	
	/**
	 * Before initialize() builtInLimit is 0, so no negative id satisfies both bounds and this
	 * returns false.
	 */
	public static boolean isBuiltInId(short id)
	{
		if (id < 0 && id > builtInLimit) {
			return true;
		}
		
		return false;
	}
}
