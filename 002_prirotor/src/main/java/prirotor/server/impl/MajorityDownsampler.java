/*
 * Shrinks a categorical byte grid by an integer factor. Each output cell gets the code with the
 * largest summed weight inside its factor-by-factor block of the parent's grid. The config
 * constructor reads the name, the input reader (the previous one by default), the factor (2 by
 * default) and the category weights. It then registers itself under its name so that later readers
 * can use it as their input.
 */
package prirotor.server.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import prirotor.map.TextAccessors;
import prirotor.misc.ConfigNode;

public final class MajorityDownsampler extends BaseReader {

	private final int factor;
	private final float[] weights = new float[256];
	private HashMap<String, Float> weightMap;

	private MajorityDownsampler(final String name, final BaseReader parent,
			final int factor, final HashMap<String, Float> weightMap) {
		super(name, parent);
		this.factor = factor;
		this.weightMap = weightMap;
		Arrays.fill(weights, 1.f);
	}

	public MajorityDownsampler(final ConfigNode node,
			final Map<String, Object> namedReaders) throws ConfigException2 {
		this(node.getValue("name", "unnamed"),
				(BaseReader) namedReaders.get(node.getValue("input", "_prev_")),
				node.getValue("resampleFactor", 2),
				KernelFilter.parseCategoryWeights(node.getSubNode("weights")));
		namedReaders.put(getName(), this);
	}

	@Override
	public TextAccessors createAccessors(final Envelope2 envelope,
			final int width, final int height, final String crs)
					throws ConfigException2 {
		// The parent is asked for a grid that is factor times larger, so each output cell maps
		// onto one full block.
		final TextAccessors acc =
				getParent().createAccessors(envelope, width * factor,
						height * factor, crs);
		KernelFilter.applyCategoryWeights(acc, weightMap, weights);
		final TextAccessors outAccessors = new TextAccessors(
				acc.getWidth() / factor, acc.getHeight() / factor,
				acc.cache);
		final float[] weightArray = new float[256];
		for (int y = 0; y < outAccessors.getHeight(); y++) {
			for (int x = 0; x < outAccessors.getWidth(); x++) {
				final int xStart = x * factor;
				final int yStart = y * factor;
				Arrays.fill(weightArray, 0);
				float weightMax = 0.f;
				byte code = 0;
				for (int j = 0; j < factor; j++) {
					for (int i = 0; i < factor; i++) {
				 		final byte thisCode = acc.getCell(xStart + i, yStart + j);
						weightArray[thisCode & 0xFF] += weights[thisCode & 0xFF];
						// Strict greater-than means a tie keeps the code that reached the maximum
						// first, scanning rows and then columns. With all weights at 1, the block
						// codes 3,5,5,3 give 5.
						if (weightArray[thisCode & 0xFF] > weightMax) {
							weightMax = weightArray[thisCode & 0xFF];
							code = thisCode;
						}
					}
				}
				outAccessors.setCell(x, y, code);
			}
		}
		return outAccessors;
	}
}
