/*
 * Describes the candidate offsets of a label around its anchor as a grid of horizontal and
 * vertical scales, in quarters of the label size. The offset arrays serve only to rank the
 * positions. The constructor copies the arrays, and buildTables orders every x/y pair by
 * descending xOffset + yOffset, keeping i-then-k order on ties. computeX and computeY then turn a
 * position number into pixel offsets for TextLabel.
 */
package prirotor.webmap.internal;

/**
 * Relative positioning scheme between a label and its map feature. The
 * candidate positions are tried in the order built by buildTables().
 */
public final class LabelPlacement {

	// Corner
	private static final int[] CORNER_X_SCALE = { -4, -2, 0 };
	private static final int[] CORNER_X_OFFSET = { -1, -2, 0 };
	private static final int[] CORNER_Y_SCALE = { 4, 0 };
	private static final int[] CORNER_Y_OFFSET = { -1, 0 };

	// Center
	private static final int[] CENTER_X_SCALE = { -3, -2, -1 };
	private static final int[] CENTER_X_OFFSET = { -2, 0, -2 };
	private static final int[] CENTER_Y_SCALE = { 4, 2, 0 };
	private static final int[] CENTER_Y_OFFSET = { -2, 0, -1 };

	private static final int[] FIX_X_SCALE = { -2 };
	private static final int[] FIX_X_OFFSET = { 0 };
	private static final int[] FIX_Y_SCALE = { 2 };
	private static final int[] FIX_Y_OFFSET = { 0 };

	public static LabelPlacement CORNER = new LabelPlacement("CORNER",
			CORNER_X_SCALE, CORNER_X_OFFSET, CORNER_Y_SCALE, CORNER_Y_OFFSET);

	public static LabelPlacement CENTER = new LabelPlacement("CENTER",
			CENTER_X_SCALE, CENTER_X_OFFSET, CENTER_Y_SCALE, CENTER_Y_OFFSET);

	public static LabelPlacement CENTER_AVERAGE = new LabelPlacement(
			"CENTER_AVERAGE", CENTER_X_SCALE, CENTER_X_OFFSET, CENTER_Y_SCALE,
			CENTER_Y_OFFSET, true);

	public static LabelPlacement CENTER_FIX = new LabelPlacement("CENTER_FIX",
			FIX_X_SCALE, FIX_X_OFFSET, FIX_Y_SCALE, FIX_Y_OFFSET);

	public final boolean average;

	public final int[] xScales;

	public final int[] xOffsets;

	public final int[] yScales;

	public final int[] yOffsets;

	public final byte adjustStep;

	public final int maxIterations;

	public final boolean allowFallback;

	public final int minLength;

	public final String name;

	/**
	 * Position i uses xScales[xIndex[i]] and yScales[yIndex[i]].
	 */
	final byte[] xIndex;

	final byte[] yIndex;

	private final byte[] xAdjust;

	private final byte[] yAdjust;

	/**
	 * Copying means later changes to a caller's array do not alter a built placement.
	 */
	private static int[] copyArray(int[] src) {
		int[] tmp = new int[src.length];
		System.arraycopy(src, 0, tmp, 0, src.length);
		return tmp;
	}

	private LabelPlacement(String name, int[] xScales, int[] xOffsets,
			int[] yScales, int[] yOffsets) {
		this(name, xScales, xOffsets, yScales, yOffsets, false);
	}

	private LabelPlacement(String name, int[] xScales, int[] xOffsets,
			int[] yScales, int[] yOffsets, boolean average) {
		// Defaults: fallback allowed, no edge nudge, 500 iterations and a minLength of -1, which
		// TextLabel treats as no wrapping.
		this(name, xScales, xOffsets, yScales, yOffsets, average, true, (byte)0, 500, -1);
	}
	
	public LabelPlacement(String name, int[] xScales, int[] xOffsets,
			int[] yScales, int[] yOffsets, boolean average,
			boolean allowFallback, byte adjustStep, int maxIterations,
			int minLength) {
		this.name = name;
		this.xScales = copyArray(xScales);
		this.xOffsets = copyArray(xOffsets);
		this.yScales = copyArray(yScales);
		this.yOffsets = copyArray(yOffsets);
		this.average = average;
		this.allowFallback = allowFallback;
		this.adjustStep = adjustStep;
		this.maxIterations = maxIterations;
		this.minLength = minLength;

		int size = this.xScales.length * this.yScales.length;
		xIndex = new byte[size];
		yIndex = new byte[size];
		xAdjust = new byte[size];
		yAdjust = new byte[size];
		buildTables();
	}

	/**
	 * Each pass finds the largest offset sum below the previous one and appends every pair having
	 * it. For CORNER the (x,y) pairs come out as (2,1), then (0,1) and (2,0), then (0,0) and
	 * (1,1), then (1,0), so x scale 0 with y scale 0 is tried first.
	 */
	private void buildTables() {
		int j = 0;
		int limit_a = Integer.MAX_VALUE, limit_b, temp, max;
		int count = xScales.length * yScales.length;
		for (;;) {
			limit_b = limit_a;
			limit_a = Integer.MIN_VALUE;
			for (int i = 0; i < xScales.length; i++) {
				for (int k = 0; k < yScales.length; k++) {
					temp = xOffsets[i] + yOffsets[k];
					if (temp < limit_b && temp > limit_a) {
						limit_a = temp;
					}
				}
			}
			max = limit_a;
			for (int i = 0; i < xScales.length; i++) {
				for (int k = 0; k < yScales.length; k++) {
					if (xOffsets[i] + yOffsets[k] == max) {
						xIndex[j] = (byte) i;
						yIndex[j++] = (byte) k;
					}
				}
			}

			if (j == count)
				break;
		}
		// With the built-in placements adjustStep is 0, so these nudges add nothing.
		for (int i = 0, size = xIndex.length; i < size; i++) {
			// Nudge positions on the outer edges by adjustStep.
			if (xScales[xIndex[i]] == 0) {
				xAdjust[i] = adjustStep;
			} else if (xScales[xIndex[i]] == -4) {
				xAdjust[i] = (byte) -adjustStep;
			} else {
				xAdjust[i] = 0;
			}

			if (yScales[yIndex[i]] == 4) {
				yAdjust[i] = adjustStep;
			} else if (yScales[yIndex[i]] == 0) {
				yAdjust[i] = (byte) -adjustStep;
			} else {
				yAdjust[i] = 0;
			}
		}
	}

	/**
	 * Scales are quarters of the size: width 40 with scale -2 gives -20, centring the label on the
	 * anchor, while -4 gives -40 and 0 gives 0, before the nudge.
	 */
	final int computeX(int width, int i) {
		return (width * xScales[xIndex[i]] / 4) + xAdjust[i];
	}

	/**
	 * Same rule for height: height 12 with scale 4 gives 12 and with scale 2 gives 6.
	 */
	final int computeY(int height, int i) {
		return (height * yScales[yIndex[i]] / 4) + yAdjust[i];
	}
}
