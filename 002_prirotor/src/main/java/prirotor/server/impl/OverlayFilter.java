/*
 * Combines two category rasters cell by cell, taking each output label from a 256×256 byte table
 * indexed by the left and right cell values. The table first copies the left label. Configured
 * (cat1, cat2, catOut) rules then override it in order, with "*" matching any label. A skipped
 * input stands in as a uniform raster of its skip label; if both inputs are skipped, the two skip
 * labels are combined and thrown again as a skip.
 */
package prirotor.server.impl;

import java.util.Arrays;
import java.util.Map;

import prirotor.map.TextAccessors;
import prirotor.misc.ConfigNode;

/**
 * Overlay-analysis filter
 */
public final class OverlayFilter extends BaseReader
{
	private final BaseReader secondInput;
	/**
	 * Entry l + r * 256 holds the output index for left value l and right value r. Every
	 * buildLookup call overwrites it, and callers read it straight after.
	 */
	private final byte[] lookupTable = new byte[65536];
	/**
	 * Flat triples per function: cat1, cat2 and catOut sit at i*3, i*3+1 and i*3+2; a null in the
	 * first two means any label.
	 */
	private final String[] categories;

	public OverlayFilter(ConfigNode def, Map<String, Object> stages) throws ConfigException2
	{
		super(def.getValue("name", "unnamed"), (BaseReader) stages.get(def.getValue("input", "_prev_")));
		this.secondInput = (BaseReader) stages.get(def.getValue("input2"));
		// Registers itself by name so later stages can name it as their input.
		stages.put(getName(), this);

		ConfigNode[] funcs = def.getSubNodes("function");
		categories = new String[funcs.length * 3];
		for (int i = 0; i < funcs.length; i++)
		{
			ConfigNode f = funcs[i];
			categories[i * 3] = normalizeCategory(f.getValue("cat1", "*"));
			categories[i * 3 + 1] = normalizeCategory(f.getValue("cat2", "*"));
			categories[i * 3 + 2] = f.getValue("catOut");
		}
	}

	private static String normalizeCategory(String cat)
	{
		if ("*".equals(cat))
			return null;
		return cat;
	}

	@Override
	public final TextAccessors createAccessors(Envelope2 rect, int xTiles, int yTiles, String key) throws ConfigException2
	{
		// both inputs must be skipped for the result to be skipped
		TextAccessors left = null;
		String leftSkip = null;
		try
		{
			left = getParent().createAccessors(rect, xTiles, yTiles, key);
		}
		catch (SkipException e)
		{
			leftSkip = e.category;
		}
		TextAccessors right = null;
		String rightSkip = null;
		try
		{
			right = secondInput.createAccessors(rect, xTiles, yTiles, key);
		}
		catch (SkipException e)
		{
			rightSkip = e.category;
			if (left != null)
				right = fromLabel(xTiles, yTiles, rightSkip);
		}

		if (left == null && right != null)
			left = fromLabel(xTiles, yTiles, leftSkip);

		// both skipped: propagate skipping with the label the lookup table maps to
		if (left == null && right == null)
		{
			GeoUtils leftTable = new GeoUtils();
			leftTable.addString(leftSkip);
			GeoUtils rightTable = new GeoUtils();
			rightTable.addString(rightSkip);
			GeoUtils target = new GeoUtils();
			buildLookup(leftTable, rightTable, target);
			// Each table holds one label at index 0, so entry 0 is the result of combining
			// leftSkip with rightSkip; the mask turns the signed byte into an index from 0 to 255.
			String skipReason = target.strings[lookupTable[0] & 0xFF];
			System.out.println("OverlayFilter " + getName() + " quick skipping: " + leftSkip + " + " + rightSkip + " -> " + skipReason);
			throw new SkipException(skipReason);
		}

		TextAccessors result = new TextAccessors(xTiles, yTiles, null);

		buildLookup(left.cache, right.cache, result.cache);
		for (int y = 0; y < yTiles; y++)
			for (int x = 0; x < xTiles; x++)
			{
				int l = left.getCell(x, y);
				int r = right.getCell(x, y);
				// Example: left value 2 and right value 1 read entry 258, which by default holds
				// 2, the left input's third label.
				result.setCell(x, y, lookupTable[l + r * 256]);
			}
		return result;
	}

	private static TextAccessors fromLabel(int xTiles, int yTiles, String label)
	{
		GeoUtils table = new GeoUtils();
		table.addString(label);
		return new TextAccessors(xTiles, yTiles, table);
	}

	private void buildLookup(GeoUtils left, GeoUtils right, GeoUtils target)
	{
		// No Operator: always from left
		for (int i = 0; i < left.indexByString.size(); i++)
		{
			target.addString(left.strings[i]);
			for (int ii = 0; ii < right.indexByString.size(); ii++)
				lookupTable[i + ii * 256] = (byte) i;
		}

		// Remap
		for (int i = 0; i < categories.length / 3; i++)
		{
			String l = categories[i * 3];
			String r = categories[i * 3 + 1];
			byte target1 = (byte) target.addString(categories[i * 3 + 2]);
			if (l == null && r == null)
				Arrays.fill(lookupTable, target1);
			else if (l == null)
			{
				int x = right.indexOf(r);
				if (x != Integer.MAX_VALUE)
					Arrays.fill(lookupTable, x * 256, x * 256 + 256, target1);
			}
			else if (r == null)
			{
				int y = left.indexOf(l);
				if (y != Integer.MAX_VALUE)
					for (int ii = 0; ii < 256; ii++)
						lookupTable[y + ii * 256] = target1;
			}
			else
			{
				int x = left.indexOf(l);
				int y = right.indexOf(r);
				if (x != Integer.MAX_VALUE && y != Integer.MAX_VALUE)
					lookupTable[x + y * 256] = target1;
			}
		}
	}
}
