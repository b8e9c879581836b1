package prirotor.server.impl;

import java.util.Arrays;
import java.util.Map;

import prirotor.map.TextAccessors;
import prirotor.misc.ConfigNode;

/**
 * Calculates the travel costs from the center of the area and classifies them into categories.
 */
public final class TravelerFilter extends BaseReader {

	/**
	 * Weights of the 3x3 neighbourhood of a cell, indexed by {@code x + y * 3}.
	 */
	private float[] kernelWeights;
	
	/** Cost thresholds dividing the categories; must be in ascending order */
	private float[] costs;

	/**
	 * Creates a TravelerFilter reading from the configured input
	 */
	public TravelerFilter(ConfigNode desc, Map<String, Object> resources) throws ConfigException2
	{
		super(desc.getValue("name", "unnamed"), 
				(BaseReader)resources.get(desc.getValue("input", "_prev_")));
		
		// "costs" is required: without it costsStr is null and the length lookup throws.
		String[] costsStr = desc.getValue("costs", (String[])null);
		costs = new float[costsStr.length];
		for(int i = 0; i < costs.length; ++i) costs[i] = Float.parseFloat(costsStr[i]);
		
		// Registers itself under its name so that later readers can use it as their input.
		resources.put(getName(), this);
	}

	/** {@inheritDoc} */
	@Override
	public TextAccessors createAccessors(Envelope2 envelope, int xres, int yres, String nodataVal) throws ConfigException2
	{
		
		long start = System.currentTimeMillis();
		
		TextAccessors input = getParent().createAccessors(envelope, xres, yres, nodataVal);
		
		// convert input data into bytes
		GeoUtils cache = input.cache;
		byte[] categories = new byte[cache.indexByString.size()];
		for(int i = 0; i < categories.length; ++i) {
			// Each category name must parse as a byte, or a NumberFormatException is thrown. A
			// value of 0 later divides the step weights by zero.
			categories[i] = Byte.parseByte(cache.strings[i]);
		}
		for(int x = 0; x < input.getWidth(); ++x) {
			for(int y = 0; y < input.getHeight(); ++y) {
				input.setCell(x, y, categories[input.getCell(x, y)]);
			}
		}
		
		// create grid with the aggregated costs
		
		// the distance matrix looks like this:
		// 141 100 141
		// 100   0 100
		// 141 100 141
		
		// within each cell, the graph looks like this (the numbers resemble the kernel weights):
		// 1 1 1
		// 1 0 1
		// 1 1 1
		
		float a = (float)(envelope.height * 100000.0 / yres);
		float[] kw = new float[9];
		Arrays.fill(kw, a);
		kw[4] = 0;
		float d = a * 1.41f;
		kw[8] = kw[6] = kw[2] = kw[0] = d;
		this.kernelWeights = kw;
		
		// The centre is (xres-1)/2, so for xres 101 it is 50.
		int sx = (xres-1)/2, sy = (yres-1)/2;
		FloatGrid costs = new FloatGrid(xres, yres);
		// Every cell starts as unreached, except the centre at cost 0.
		costs.fill(Float.MAX_VALUE);
		costs.setValue(sx, sy, 0);

		{
			// start with the center; then add the first borders, continue with the ones further outside
			int startX = sx;
			int startY = sy;
			// Rings only go up to min(sx,sy)-1, so cells on the outermost ring keep
			// Float.MAX_VALUE. This also keeps each 3x3 read inside the grid.
			for(int k = 0; k <= Math.min(sx, sy)-1; ++k) {
				// top (from left to right)
				for(int x = startX - k; x <= startX + k; ++x) {
					float minCost = minNeighbourCost(costs, input, x, startY - k);
					costs.setValue(x, startY - k, minCost);
				}
				
				// right (from top to bottom, except for the top and the bottom)
				for(int y = startY - k + 1; y < startY + k; ++y) {
					float minCost = minNeighbourCost(costs, input, startX + k, y);
					costs.setValue(startX + k, y, minCost);
				}
				
				// bottom (from right to left)
				for(int x = startX + k; x >= startX - k; --x) {
					float minCost = minNeighbourCost(costs, input, x, startY + k);
					costs.setValue(x, startY + k, minCost);
				}
				
				// left (from bottom to top, except for the bottom and the top)
				for(int y = startY + k - 1; y > startY - k; --y) {
					float minCost = minNeighbourCost(costs, input, startX - k, y);
					costs.setValue(startX - k, y, minCost);
				}
			}
		
			// then walk the rings again from the outside back to the center
			for(int k = Math.min(sx, sy) - 1; k >= 0; --k) {				
				// left (from top to bottom, except for the top and the bottom)
				for(int y = startY - k + 1; y < startY + k; ++y) {
					float minCost = minNeighbourCost(costs, input, startX - k, y);
					costs.setValue(startX - k, y, minCost);
				}
				
				// top (from left to right)
				for(int x = startX - k; x <= startX + k; ++x) {
					float minCost = minNeighbourCost(costs, input, x, startY - k);
					costs.setValue(x, startY - k, minCost);
				}
				
				// right (from bottom to top, except for the bottom and the top)
				for(int y = startY + k - 1; y > startY - k; --y) {
					float minCost = minNeighbourCost(costs, input, startX + k, y);
					costs.setValue(startX + k, y, minCost);
				}
				
				// bottom (from right to left)
				for(int x = startX + k; x >= startX - k; --x) {
					float minCost = minNeighbourCost(costs, input, x, startY + k);
					costs.setValue(x, startY + k, minCost);
				}
			}
		}

		// now, classify into the categories based on the thresholds
		
		GeoUtils outputCategories = createCategories(this.costs);
		TextAccessors output = new TextAccessors(costs.width, costs.height, outputCategories);
		// Cells at or above the last threshold keep "other".
		output.fill((byte)outputCategories.addString("other"));
		for(int x = 0; x < costs.width; ++x) {
			for(int y = 0; y < costs.height; ++y) {
				byte nextCategory = 0;
				// A cell gets the index of the first threshold greater than its cost, which works
				// only when the thresholds are in ascending order.
				for(; nextCategory < this.costs.length; ++nextCategory) {
					float catStartCost = this.costs[nextCategory];
					if(costs.getValue(x, y) < catStartCost) {
						output.setCell(x, y, nextCategory);
						break;
					}
				}
			}
		}
		
		// an accessor of the requested resolution is created but not used
		new TextAccessors(xres, yres, null);

		System.out.println("TravelerFilter done in " + (System.currentTimeMillis()-start) + "ms");
		
		return output;
	}

	/** Creates the output categories, one per cost threshold */
	private static GeoUtils createCategories(float[] thresholds) {
		GeoUtils result = new GeoUtils();
		for(int i = 0; i < thresholds.length; ++i) {
			result.addString(Float.toString(thresholds[i]));
		}
		return result;
	}

	/**
	 * Returns the lowest cost of reaching cell x:y from its 3x3 neighbourhood.
	 */
	private float minNeighbourCost(FloatGrid costs, TextAccessors input, int x, int y) {
		float minCost = Float.MAX_VALUE;
		byte cellType = input.getCell(x, y);
		for(int kx = 0; kx < 3; ++kx) {
			for(int ky = 0; ky < 3; ++ky) {
				// The step weight is divided by the target cell's own category value, so larger
				// values make cells cheaper to enter.
				float cost = costs.getValue(x+kx-1, y+ky-1) + kernelWeights[kx + ky * 3] / cellType;
				if(cost < minCost) minCost = cost;
			}
		}
		return minCost;
	}
	
}
