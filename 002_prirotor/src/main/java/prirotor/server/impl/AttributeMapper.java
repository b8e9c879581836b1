/*
 * Turns one attribute of a DataObject into an integer according to a configuration node, using one
 * of three modes chosen at construction: a bitmask test, a scale factor, or a lookup table built
 * from map entries. The constructor resolves the attribute against the ClassObject and prepares
 * the chosen mode; mapValue then reads the attribute by its primitive type and applies that mode.
 */
package prirotor.server.impl;

import java.util.Arrays;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.misc.ConfigNode;

public final class AttributeMapper
{
	private int bitmask;
	private boolean useFactor;
	private float factor;
	private int lookup[];
	private short attributeId;
	private int valueType;

	public AttributeMapper(final ConfigNode node, final ClassObject cls) throws Exception
	{
		bitmask = -1;
		useFactor = false;
		factor = 1.0F;
		if (node == null)
			throw new Exception("Missing attribute map in configuration");
		
		// The attribute's primitive type decides how map keys are parsed here and how mapValue
		// reads the attribute.
		attributeId = cls.getAttributeId(node.getValue("attribute"));
		valueType = cls.getAttributeClass(attributeId).getPrimitiveType();
		// A bitmask value takes precedence, so maps and factor are then ignored.
		if (node.hasValue("bitmask"))
		{
			bitmask = node.getValue("bitmask", 0);
			return;
		}
		final ConfigNode maps[];
		if ((maps = node.getSubNodes("map")).length == 0)
		{
			factor = (float)node.getValue("factor", 1.0D);
			useFactor = true;
			return;
		}
		// The first pass only finds the largest key so the table can be sized; for type 12, keys
		// are enumeration strings turned into their index.
		int maxIndex = -1;
		ConfigNode mapArray[] = maps;
		int mapCount = maps.length;
		for (int m = 0; m < mapCount; m++)
		{
			final ConfigNode map1 = mapArray[m];
			if (valueType == 12)
				maxIndex = Math.max(maxIndex, enumIndex(cls.getAttributeClass(attributeId), map1.getValue("value")));
			else
			{
				final int value;
				if ((value = map1.getValue("value", -1)) < 0)
					throw new Error("Invalid value in attribute map");

				maxIndex = Math.max(maxIndex, value);
			}
		}

		lookup = new int[maxIndex + 1];
		Arrays.fill(lookup, -1);
		mapArray = maps;
		mapCount = maps.length;
		for (int m = 0; m < mapCount; m++)
		{
			final ConfigNode map = mapArray[m];
			int key;
			if (valueType == 12)
				key = enumIndex(cls.getAttributeClass(attributeId), map.getValue("value"));
			else
				key = map.getValue("value", -1);

			int value;
			final String to;
			// The target may be true (1), false (0) or any integer.
			if ((to = map.getValue("to")).equalsIgnoreCase("true"))
				value = 1;
			else if (to.equalsIgnoreCase("false"))
				value = 0;
			else
				value = Integer.parseInt(to);

			lookup[key] = value;
		}

		// lastValue ends as the last mapped value in key order and fills the gap before the first
		// mapped key; e.g. maps 2->5 and 4->7 give [-1,-1,5,-1,7], which becomes [7,7,5,5,7].
		int lastValue = 0;
		int lookupArray[] = lookup;
		int lookupCount = lookup.length;
		for (int k = 0; k < lookupCount; k++)
		{
			final int value;
			if ((value = lookupArray[k]) != -1)
				lastValue = value;
		}

		// entries holding -1 take the value of the preceding entry
		for (int i = 0; i < lookup.length; i++)
			if (lookup[i] == -1)
				lookup[i] = lastValue;
			else
				lastValue = lookup[i];
	}

	/**
	 * Linear search of the enumeration strings; an unknown name raises an Error rather than a
	 * checked exception.
	 */
	private static int enumIndex(final ClassObject cls, final String name)
	{
		for (int i = 0, numEnums = cls.nEnumerationStrings(); i < numEnums; i++)
			if (cls.getEnumerationString((short)i).equals(name))
				return i;
		throw new Error("Unknown enum string in attribute map: " + name);
	}

	public final int mapValue(final DataObject obj)
	{
		int value = -1;
		switch (valueType)
		{
		case 12:
			value = obj.getShort(attributeId);
			break;
		case 2:
			value = obj.getShort(attributeId);
			break;
		case 0:
			value = obj.getInt(attributeId);
			break;
		case 4:
			value = obj.getByte(attributeId);
			break;
		default:
			throw new Error("Invalid type in attribute");
		}
		// Factor mode truncates toward zero, e.g. 250 with factor 0.1 gives 25; bitmask mode
		// yields 1 if any masked bit is set, else 0.
		if (lookup == null)
		{
			if (useFactor)
				return (int)((float)value * factor);
			return (value & bitmask) == 0 ? 0 : 1;
		}
		// Out-of-range values, negatives included, use the last table entry, so 9 against a
		// five-entry table returns entry 4.
		if (value < 0 || value >= lookup.length)
			value = lookup.length - 1;
		return lookup[value];
	}
}
