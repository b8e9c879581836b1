/*
 * Decides where a label may sit around its anchor point. Each candidate position pairs an x offset
 * with a step. Every pair is ranked by a y score, and the ranked pairs are stored in tables that
 * xPosition and yPosition turn into pixel offsets. The four public constants share the static
 * tables. The with* methods never change an instance: they return it unchanged, or build a new one
 * whose constructor copies the arrays and reruns computeTables. QuickPlacedLabel tries the ranked
 * entries in order, so entry 0 is always the first position tried.
 */
package prirotor.server.impl;

public final class LabelPlacement {
	private static final int cornerXOffsets[] = { -4, -2, 0 };
	private static final int cornerYOffsets[] = { -1, -2, 0 };
	private static final int cornerXSteps[] = { 4, 0 };
	private static final int cornerYSteps[] = { -1, 0 };

	private static final int centerXOffsets[] = { -3, -2, -1 };
	private static final int centerYOffsets[] = { -2, 0, -2 };
	private static final int centerXSteps[] = { 4, 2, 0 };
	private static final int centerYSteps[] = { -2, 0, -1 };

	private static final int fixXOffsets[] = { -2 };
	private static final int fixYOffsets[] = { 0 };
	private static final int fixXSteps[] = { 2 };
	private static final int fixYSteps[] = { 0 };

	private int minSpacing = -40;

	final boolean averageCenter;
	final int xOffsets[];
	final int yOffsets[];
	final int xSteps[];
	final int ySteps[];
	final byte bestXIndex[];
	final byte bestYIndex[];
	private final byte xAdjust[];
	private final byte yAdjust[];

	public final byte adjustUnit;
	public final int spacing;
	public final boolean averaging;
	public final int maxLineLength;
	public final String name;

	public static LabelPlacement CORNER = new LabelPlacement("CORNER", cornerXOffsets, cornerYOffsets, cornerXSteps,
			cornerYSteps);
	public static LabelPlacement CENTER = new LabelPlacement("CENTER", centerXOffsets, centerYOffsets, centerXSteps,
			centerYSteps);
	public static LabelPlacement CENTER_AVERAGE = new LabelPlacement("CENTER_AVERAGE", centerXOffsets, centerYOffsets,
			centerXSteps, centerYSteps, true);
	public static LabelPlacement CENTER_FIX = new LabelPlacement("CENTER_FIX", fixXOffsets, fixYOffsets, fixXSteps,
			fixYSteps);

	private LabelPlacement(String name, int xOffsets[], int yOffsets[], int xSteps[], int ySteps[]) {
		this(name, xOffsets, yOffsets, xSteps, ySteps, false);
	}

	private static int[] copyArray(int a[]) {
		int b[] = new int[a.length];

		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	/**
	 * Constructor
	 */
	private LabelPlacement(String name, int xOffsets[], int yOffsets[], int xSteps[], int ySteps[], boolean averageCenter) {
		// The defaults turn averaging on and set spacing to 500. adjustUnit is 0, so every
		// adjustment entry comes out 0. maxLineLength is -1, which QuickPlacedLabel reads as no
		// line wrapping.
		this(name, xOffsets, yOffsets, xSteps, ySteps, averageCenter, true, (byte) 0, 500, -1);
	}

	private LabelPlacement(String name, int xOffsets[], int yOffsets[], int xSteps[], int ySteps[], boolean averageCenter,
			boolean averaging, byte adjustUnit, int spacing, int maxLineLength) {
		this.name = name;
		this.xOffsets = copyArray(xOffsets);
		this.yOffsets = copyArray(yOffsets);
		this.xSteps = copyArray(xSteps);
		this.ySteps = copyArray(ySteps);
		this.averageCenter = averageCenter;
		this.averaging = averaging;
		this.adjustUnit = adjustUnit;
		this.spacing = spacing;
		this.maxLineLength = maxLineLength;

		// There is one table entry per (offset, step) pair. computeTables reads yOffsets with the
		// same k as xOffsets and ySteps with the same l as xSteps, so those arrays must be at
		// least as long as xOffsets and xSteps.
		int maxScore = xOffsets.length * xSteps.length;

		bestXIndex = new byte[maxScore];
		bestYIndex = new byte[maxScore];
		xAdjust = new byte[maxScore];
		yAdjust = new byte[maxScore];
		computeTables();
	}

	/**
	 * Set spacing
	 */
	public final LabelPlacement withSpacing(int spacing) {
		// An unchanged value returns this same instance. Otherwise a new instance is built from
		// this one's arrays, and its ranking tables are recomputed.
		if (this.spacing == spacing) {
			return this;
		} else {
			return new LabelPlacement(name, xOffsets, yOffsets, xSteps, ySteps, averageCenter, averaging, adjustUnit,
					spacing, maxLineLength);
		}
	}

	/**
	 * Set averaging
	 */
	public final LabelPlacement withAveraging(boolean averaging) {
		if (averaging == this.averaging) {
			return this;
		} else {
			return new LabelPlacement(name, xOffsets, yOffsets, xSteps, ySteps, averageCenter, averaging, adjustUnit,
					spacing, maxLineLength);
		}
	}

	/**
	 * Compute placement tables
	 */
	private void computeTables() {
		// Works as a selection sort with the highest score first. Each pass finds the largest
		// yOffsets[k] + ySteps[l] below the previous level lm, then appends every pair with
		// exactly that score in k-then-l order. Ties therefore fill in a single pass, and the loop
		// ends once all count pairs are stored. For CORNER the sums in rank order are 0, -1, -1,
		// -2, -2, -3, giving bestXIndex {2,0,2,0,1,1} and bestYIndex {1,1,0,0,1,0}.
		int cs = 0;
		int lm = Integer.MAX_VALUE;

		int count = xOffsets.length * xSteps.length;
		int index = 0;

		while (index < count) {
			int m = Integer.MIN_VALUE;

			for (int k = 0; k < xOffsets.length; k++) {
				for (int l = 0; l < xSteps.length; l++) {
					cs = yOffsets[k] + ySteps[l];
					if (cs < lm && cs > m) {
						m = cs;
					}
				}
			}

			int targetScore = m;

			for (int k = 0; k < xOffsets.length; k++) {
				for (int l = 0; l < xSteps.length; l++) {
					if (yOffsets[k] + ySteps[l] == targetScore) {
						bestXIndex[index] = (byte) k;
						bestYIndex[index++] = (byte) l;
					}
				}
			}
			lm = targetScore;
		}

		// compute the position adjustment
		for (int k = 0; k < bestXIndex.length; k++) {
			// An entry whose x offset is 0 gets +adjustUnit, and one whose x offset is -4 gets
			// -adjustUnit. Vertically, the step value read from xSteps decides the same way: 4
			// gives +adjustUnit and 0 gives -adjustUnit. Every other entry gets 0.
			if (xOffsets[bestXIndex[k]] == 0) {
				xAdjust[k] = adjustUnit;
			} else if (xOffsets[bestXIndex[k]] == -4) {
				xAdjust[k] = (byte) -adjustUnit;
			} else {
				xAdjust[k] = 0;
			}
			if (xSteps[bestYIndex[k]] == 4) {
				yAdjust[k] = adjustUnit;
			} else if (xSteps[bestYIndex[k]] == 0) {
				yAdjust[k] = (byte) -adjustUnit;
			} else {
				yAdjust[k] = 0;
			}

		}
	}

	/**
	 * Set label adjustment unit
	 */
	public final LabelPlacement withAdjustUnit(byte adjustUnit) {
		if (adjustUnit == this.adjustUnit) {
			return this;
		} else {
			// recompute parameters
			return new LabelPlacement(name, xOffsets, yOffsets, xSteps, ySteps, averageCenter, averaging, adjustUnit,
					spacing, maxLineLength);
		}
	}

	/**
	 * Set the max line length.
	 */
	public final LabelPlacement withMaxLineLength(int maxLineLength) {
		if (maxLineLength == this.maxLineLength) {
			return this;
		} else {
			// recompute parameters
			return new LabelPlacement(name, xOffsets, yOffsets, xSteps, ySteps, averageCenter, averaging, adjustUnit,
					spacing, maxLineLength);
		}
	}

	/**
	 * X position
	 */
	final int xPosition(int xsize, int bestPositionIndex) {
		// Offsets are in quarters of the label width. For CORNER entry 1 (xOffsets[0] = -4) and a
		// 40-pixel-wide label, 40 * -4 / 4 = -40, which puts the box a full width left of the
		// anchor before xAdjust is added.
		return ((xsize * xOffsets[bestXIndex[bestPositionIndex]])) / 4 + xAdjust[bestPositionIndex];
	}

	/**
	 * Y position
	 */
	final int yPosition(int ysize, int bestPositionIndex) {
		// The vertical offset uses the xSteps value at the entry's step index, also in quarters of
		// the size. CORNER entry 0 reads xSteps[1] = 0, so its offset is just yAdjust.
		return ((ysize * xSteps[bestYIndex[bestPositionIndex]])) / 4 + yAdjust[bestPositionIndex];
	}
}
