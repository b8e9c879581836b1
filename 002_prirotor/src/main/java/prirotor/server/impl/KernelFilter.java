/*
 * Smooths a categorical byte raster from a parent reader by replacing each cell with the category
 * that has the largest kernel-weighted and category-weighted area in a square window around it.
 * The constructor reads the kernel either from a slash-separated "type" shorthand (square,
 * circular, closest, allsame) or from explicit rows, plus optional per-category weights and an
 * optional trigger kernel with a min/max range. createAccessors asks the parent for a view padded
 * by half the kernel on every side, then filter computes each output cell through dominantValue
 * and crops the padding away. With a trigger kernel, only cells whose same-category trigger sum
 * lies inside the range are replaced; the others are copied unchanged.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.map.TextAccessors;
import prirotor.misc.ConfigNode;

public final class KernelFilter extends BaseReader {
	/**
	 * Flat row-major square kernel holding size*size weights; size is recovered from its length by
	 * a square root.
	 */
	private final float[] kernel;
	private final int size;
	/**
	 * Category name to weight map, or null when the config has no weight nodes.
	 */
	private HashMap<String, Float> categoryWeights;
	private static final Logger logger = LogManager.getLogger("com.mivalor.areafiltering.KernelFilter");
	private final float[] triggerKernel;
	private final int triggerSize; 
	/**
	 * The defaults span the whole int range, so with no configured bounds every trigger sum
	 * passes.
	 */
	private float triggerMin = Integer.MIN_VALUE, triggerMax = Integer.MAX_VALUE;
	/**
	 * Per-code multiplier indexed by the unsigned cell byte; it starts at 1 and is overwritten by
	 * applyCategoryWeights on each filter call when category weights are configured.
	 */
	private float[] weights = new float[256];

	public KernelFilter(ConfigNode root, Map<String, Object> context) throws ConfigException2 {
		// The parent reader comes from the shared context under the "input" value, defaulting to
		// "_prev_"; registering this reader under its own name below lets later readers chain to
		// it.
		super(root.getValue("name", "unnamed"), (BaseReader) context.get(root.getValue("input", "_prev_")));
		// A "type" string takes precedence over explicit kernel rows.
		kernel = root.getValue("type", (String) null) != null ? parseKernelType(root.getValue("type", (String) null)) : kernelFromConfig(root.getSubNode("kernel"));
		size = (int) Math.sqrt(kernel.length);
		categoryWeights = parseCategoryWeights(root);
		context.put(this.getName(), this);
		Arrays.fill(weights, 1);
		// triggerKernel stays null when triggerType is absent or "disabled", which selects the
		// untriggered path in filter.
		triggerKernel = parseKernelType(root.getValue("triggerType", (String) null));
		triggerSize = triggerKernel == null ? 0 : (int) Math.sqrt(triggerKernel.length);
		triggerMin = root.getValue("triggerMin", triggerMin);
		triggerMax = root.getValue("triggerMax", triggerMax);
	}
	
	static HashMap<String, Float> parseCategoryWeights(ConfigNode root) throws ConfigException2 {
		if (root == null) return null;
		ConfigNode[] weightNodes = root.getSubNodes("weight");
		if (weightNodes.length == 0) return null;
		HashMap<String, Float> categoryWeights = new HashMap<>();
		for (ConfigNode weightNode : weightNodes) {
			// A weight node without a value counts as 1.
			categoryWeights.put(weightNode.getValue("category"), weightNode.getValue("value", 1f));
		}
		return categoryWeights;
	}

	private float[] kernelFromConfig(ConfigNode node) throws ConfigException2 {
		ConfigNode[] rows = node.getSubNodes("row");
		if (rows.length == 0) throw new ConfigException2("No rows in kernel");
		// The kernel is square: N rows must each hold N space-separated numbers, so three rows of
		// "1 2 1" give a 3x3 kernel.
		float[] kernel = new float[rows.length * rows.length];
		int i = 0;
		for (ConfigNode row : rows) {
			String contents = row.getContents();
			String[] points = contents.split(" +");
			if (points.length != rows.length) throw new ConfigException2("Invalid length of row");
			for (String point : points) {
				kernel[i++] = Float.parseFloat(point);
			}
			
		}
		return kernel;
	}
	
	private static float[] parseKernelType(String type) throws ConfigException2 {
		if (type == null) return null;
		// The first token names the shape and the rest are its parameters, e.g. "allsame/5/1" is a
		// 5x5 kernel of ones.
		String[] vals = type.split("/");
		if (vals.length == 0) throw new ConfigException2("Invalid type");
		if (vals[0].equalsIgnoreCase("square")) return squareKernel(vals);
		else if (vals[0].equalsIgnoreCase("circular")) return circularKernel(vals);
		else if (vals[0].equalsIgnoreCase("closest")) return closestKernel(vals);
		else if (vals[0].equalsIgnoreCase("allsame")) {
			if (vals.length != 3) throw new ConfigException2("Invalid type, " + type);
			return filledKernel(Integer.parseInt(vals[1]), Float.parseFloat(vals[2]));
		} else if (vals[0].equalsIgnoreCase("custom")) throw new ConfigException2("Invalid type, " + type);
		else if (vals[0].equalsIgnoreCase("disabled")) return null;
		else throw new ConfigException2("Invalid kernel type: " + type);
	}
	
	static final class DistanceEntry implements Comparable {
		final double distance;
		final int column, row;
		
		public DistanceEntry(int col, int row, double distance) {
			this.column = col;
			this.row = row;
			this.distance = distance;
		}
		
		@Override
		public final int compareTo(Object o) {
			// Orders by descending distance, so sorting puts the farthest cells first.
			return (int) Math.signum(((DistanceEntry) o).distance - distance);
		}
	}
	
	/**
	 * For "closest/d" builds a (2d+1)-square kernel in which cells farther than d from the centre
	 * are 0 and each nearer distance ring gets a weight just above the sum of all farther weights.
	 * For d=1 the corners (1.414) are 0, the four edge cells get about 1.0001e-4, the running sum
	 * reaches about 5.0004e-4, and the centre gets about 5.0009e-4, more than the four edges
	 * together.
	 */
	private static float[] closestKernel(String[] vals) throws ConfigException2 {
		if (vals.length != 2) throw new ConfigException2("Invalid number of arguments to extend kernel, expected 1, found " + (vals.length - 1));
		int distance = Integer.parseInt(vals[1]);
		final int size = (distance << 1) + 1;
		ArrayList<DistanceEntry> entries = new ArrayList(); 
		float[] kernel = new float[size * size]; 		
		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				double cellDistance = distanceFromCenter(col, row, size);
				if (cellDistance > distance + 1e-5) {
					kernel[row * size + col] = 0;
				} else entries.add(new DistanceEntry(col, row, cellDistance));			
			}			
		}
		Collections.sort(entries);
		// cellValue is the running sum of assigned weights, seeded with 1e-4; centervalue is the
		// weight of the current distance ring.
		float centervalue = 1e-4f, cellValue = 1e-4f; 
		double lastDistance = 1e10;
		for (DistanceEntry entry : entries) {
			// Cells at equal distance share one weight; a new weight is drawn only when the
			// distance shrinks.
			if (entry.distance < lastDistance) {
				centervalue = cellValue * 1.0001f;
				lastDistance = entry.distance;
			}
			kernel[entry.row * size + entry.column] = centervalue;
			cellValue += centervalue;
		}
		logger.trace("Center value in closest kernel is " + centervalue);
		return kernel;
	}
	
	private static float[] circularKernel(String[] vals) {
		// For "circular/v1/.../vn" the side is 2n-1, because the shift binds after the
		// subtraction; weights fall off with Euclidean distance, with vn at the centre and v1
		// toward the corners.
		final int size = (vals.length - 1 << 1) - 1; 
		float[] kernel = new float[size * size];
		float[] values = new float[vals.length - 1];
		for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(vals[i + 1]);
		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				double distance = distanceFromCenter(col, row, size);
				kernel[row * size + col] = radialWeight(distance, values);
			}			
		}
		return kernel;
	}
	
	/**
	 * Scales the distance by 1/sqrt(2) and interpolates linearly between values counted from the
	 * end of the array. With values 1/2/3, the centre (distance 0) gets 3, and an edge neighbour
	 * (distance 1, scaled 0.707) gets 0.707*2 + 0.293*3, about 2.29.
	 */
	private static float radialWeight(double distance, float[] values) {
		double distance2 = distance / 1.41421356237309504880;
		int ceil = (int) Math.ceil(distance2), floor = (int) Math.floor(distance2);
		if (ceil == floor) return values[values.length - 1 - floor];
		float fraction = (float) (distance2 - floor);
		return fraction * values[values.length - 1 - ceil] + (1 - fraction) * values[values.length - 1 - floor] ;		
	}

	private static double distanceFromCenter(int col, int row, int size) {
		int mid = (size - 1) / 2, dx = col - mid, dy = row - mid;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * For "square/v1/.../vn" each concentric ring gets one value, v1 on the border and vn at the
	 * centre, so "square/1/5" gives a 3x3 kernel of 1s around a 5.
	 */
	private static float[] squareKernel(String[] vals) {
		final int size = (vals.length - 1 << 1) - 1; 
		float[] kernel = new float[size * size];
		float[] values = new float[vals.length - 1];
		for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(vals[i + 1]);
		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				kernel[row * size + col] = values[ringIndex(col, row, size)];
			}			
		}
		return kernel;
	}
	
	/**
	 * Distance in cells to the nearest edge, which is the ring number counted from the outside.
	 */
	private static int ringIndex(int col, int row, int size) {
		return Math.min(col, Math.min(row, Math.min(size - 1 - col, size - 1 - row)));
	}
	
	private static float[] filledKernel(int size, float value) {
		float[] res = new float[size * size];
		Arrays.fill(res, value);
		return res;
	}
	
	/**
	 * Fills target for each byte code from the cache string for that code; codes with no string or
	 * no map entry get 1. When the map is null, target is left unchanged.
	 */
	static void applyCategoryWeights(TextAccessors source, HashMap<String, Float> w, float[] target) {
		if (w == null) return;
		for (int i = 0; i < 256; i++) {
			String category = source.cache.strings[i];
			Float weight = 1f;
			if (category != null && (weight = w.get(category)) == null) weight = 1f;
			target[i] = weight; 
		}
	}
	
	/**
	 * Adds kernel weight times category weight per code over the size-square window centred on
	 * (col,row) and returns the code whose running total reached the highest value; on a tie the
	 * code that got there first wins. Only the first maxValue entries of areas are reset between
	 * calls.
	 */
	private byte dominantValue(TextAccessors source, int col, int row, float[] areas, int maxValue) {
		Arrays.fill(areas, 0, maxValue, 0);
		int columnStart = col - size / 2, columnEnd = col + size / 2 + 1;
		int rowStart = row - size / 2, rowEnd = row + size / 2 + 1;
		byte result = 0;
		float max = -999999;
		for (int y = rowStart; y < rowEnd; y++) {
			for (int x = columnStart; x < columnEnd; x++) {
				int codePoint = source.getCell(x, y) & 0xFF;
				areas[codePoint] += kernelAt(x - col, y - row) * weights[codePoint];
				if (areas[codePoint] > max) {
					max = areas[codePoint];
					result = (byte) codePoint;
				}
			}		
		}
		return result;
	}
	
	/**
	 * Maps an offset from the window centre to its index in the flat kernel.
	 */
	private float kernelAt(int x, int y) {
		return kernel[(y + size / 2) * size + (x + size / 2)];
	}
	
	@Override
	public final TextAccessors createAccessors(Envelope2 viewPort, int mapWidth, int mapHeight, String baseLayer) throws ConfigException2 {
		// Half the kernel on each side lets the border cells of the requested view see real
		// neighbours from the parent.
		int pad = (size - 1) / 2;
		BaseReader parent = getParent();
		// The viewport is inflated by the ratios pad/mapWidth and pad/mapHeight while each pixel
		// dimension grows by 2*pad.
		TextAccessors currentView = parent.createAccessors(viewPort.inflate((double) pad / mapWidth , (double) pad / mapHeight), mapWidth + 2 * pad, mapHeight + 2 * pad, baseLayer);
		currentView = this.filter(currentView, pad);
		return currentView;
	}
	
	private TextAccessors filter(TextAccessors source, int padding) {
		long start = System.currentTimeMillis();
		applyCategoryWeights(source, this.categoryWeights, this.weights);
		int targetWidth = source.getWidth() - (2 * padding);
		int targetHeight = source.getHeight() - (2 * padding);
		// A source no larger than the padding yields an empty raster that shares the same string
		// cache.
		if (targetWidth <= 0 || targetHeight <= 0) return new TextAccessors(0, 0, source.cache);
		TextAccessors target = new TextAccessors(targetWidth, targetHeight, source.cache);
		int endColumn = source.getWidth() - padding, endRow = source.getHeight() - padding;		
		float[] areas = new float[257];
		GeoUtils cache = source.cache;
		// Number of distinct categories in the cache, which bounds how much of areas dominantValue
		// clears.
		int maxValue = cache.indexByString.size();
		if (this.triggerKernel != null) {
			float[] mask = new float[256];
			Arrays.fill(mask, 0);
			for (int row = padding; row < endRow; row++) {
				for (int col = padding; col < endColumn; col++) {
					int panelValue = source.getCell(col, row) & 0xFF;
					// The mask is 1 only for the centre cell's code, so the trigger sum counts
					// trigger weight on cells of the same category, clipped at the source edges.
					mask[panelValue] = 1;
					int columnStart = Math.max(0, col - triggerSize / 2), columnEnd = Math.min(source.getWidth(), col + triggerSize / 2 + 1);
					int rowStart = Math.max(0, row - triggerSize / 2), rowEnd = Math.min(source.getHeight(), row + triggerSize / 2 + 1);
					// sum is an int, so each compound addition truncates the running total.
					// Example: with triggerType "allsame/3/1" and triggerMax 3, a cell with at
					// most two same-category neighbours in its 3x3 window is replaced, and a cell
					// with more keeps its value.
					int sum = 0;
					for (int y = rowStart; y < rowEnd; y++) {
						for (int x = columnStart; x < columnEnd; x++) {
							float maskCell = mask[source.getCell(x, y) & 0xFF]; 
							sum += maskCell * triggerKernel[(y - row + triggerSize / 2) * triggerSize + (x - col + triggerSize / 2)];													
						}		
					}
					// Resets the mask to all zeros for the next cell.
					mask[panelValue] = 0;
					if (sum >= triggerMin && sum <= triggerMax) {
						target.setCell(col - padding, row - padding, dominantValue(source, col, row, areas, maxValue));
					} else target.setCell(col - padding, row - padding, source.getCell(col, row));
				}
			}
		} else {
			for (int row = padding; row < endRow; row++) {
				for (int col = padding; col < endColumn; col++) {
					target.setCell(col - padding, row - padding, dominantValue(source, col, row, areas, maxValue));
				}		
			}
		}
		logger.trace("KernelFilter " + getName() + ", " + (System.currentTimeMillis() - start) + "ms");
		return target; 
	}
}
