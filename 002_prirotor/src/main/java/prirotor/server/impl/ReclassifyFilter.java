/*
 * Rewrites a parent reader's category grid through a configured table of cat to catOut pairs. The
 * constructor flattens the map nodes into pairs and registers the filter under its own name.
 * createAccessors asks the parent for a grid, builds a 256-entry byte lookup from input ids to
 * output ids, then copies every cell through it. When the parent signals a skip, the skip is
 * rethrown with the category's mapped name.
 */
package prirotor.server.impl;

import java.util.Map;

import prirotor.map.TextAccessors;
import prirotor.misc.ConfigNode;

public final class ReclassifyFilter extends BaseReader
{
	private final byte[] channelMap = new byte[256];
	/**
	 * Flat pairs: index 2i holds an input category and 2i+1 its output, so two map nodes give
	 * length 4.
	 */
	private final String[] categoryMap;
	private String defaultOutput = "";

	public ReclassifyFilter(ConfigNode node, Map<String, Object> readers) throws ConfigException2
	{
		// The parent is whichever reader was registered under the input value, defaulting to the
		// key _prev_.
		super(node.getValue("name", "unnamed"), ((BaseReader)readers.get(node.getValue("input", "_prev_"))));

		// register this reader under its own name
		readers.put(getName(), this);
		
		defaultOutput = node.getValue("defaultOut", "");
		
		ConfigNode[] maps = node.getSubNodes("map");
		
		categoryMap = new String[2 * maps.length];

		for(int i = 0; i< maps.length; i++) {
			ConfigNode map = maps[i];
			
			categoryMap[2*i] = map.getValue("cat");
			categoryMap[2*i+1] = map.getValue("catOut");
		}
	}

	@Override
	public final TextAccessors createAccessors(Envelope2 bounds, int width, int height, String inputName) throws ConfigException2
	{
		TextAccessors inAccessors = null;
		try {
			inAccessors = this.getParent().createAccessors(bounds, width, height, inputName);
		} catch (SkipException se) {
			// the parent skipped this category; skip with the reclassified one instead
			String correctedOut = getEquivalentName(se.category);
			System.out.println("ReclassifyFilter " + this.getName() + " quick skipping: " + se.category + " -> " + correctedOut);
			throw new SkipException(correctedOut);
		}
		
		TextAccessors outAccessors = new TextAccessors(width, height, null);
		
		this.applyMapping(inAccessors.cache, outAccessors.cache);

		for(int y = 0; y<height; y++) {
			for(int x = 0; x<width; x++) {
				// The cell byte is read unsigned (ids above 127 are stored negative) to index channelMap.
				int inID = inAccessors.getCell(x,y) & 0xFF;
				outAccessors.setCell(x, y, channelMap[inID]);
				
			}
		}
		
		return outAccessors;
	}
	
	/**
	 * Rebuilt on every call because output ids come from the fresh output cache; e.g. if indexOf
	 * finds forest at 3 and wood gets id 1, channelMap[3] becomes 1 while unmapped ids keep the
	 * default's id.
	 */
	private void applyMapping(GeoUtils inAccessors, GeoUtils outAccessors)
	{
		int defaultID = outAccessors.addString(this.defaultOutput);
		
		for(int i = 0; i<256; i++) {
			channelMap[i] = (byte) defaultID;
		}
		
		for(int i = 0; i < (categoryMap.length / 2); i++) {
			int inID = inAccessors.indexOf(categoryMap[2*i]);
			// Integer.MAX_VALUE marks a category absent from the input, which leaves its slot at
			// the default id.
			if(inID != Integer.MAX_VALUE) {
				int outID = outAccessors.addString(categoryMap[2*i+1]);
				channelMap[inID] = (byte) outID;
			}
		}
	}
	
	/**
	 * The first matching pair wins; an unknown category maps to defaultOutput.
	 */
	private String getEquivalentName(String category)
	{
		for(int i = 0; i < (categoryMap.length / 2); i++) {
			if(category.equals(categoryMap[2*i])) {
				return categoryMap[2*i+1];
			} 
		}
		
		return defaultOutput;
	}
}
