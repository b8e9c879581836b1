/*
 * Holds a set of horizontal and vertical label offsets, each with a preference, and works out
 * once, at construction, the order in which every offset pair is tried. The constructor copies the
 * four arrays and calls build. build fills xIndex and yIndex with pair positions sorted by
 * descending summed preference, and sets a per-pair nudge derived from step. Placement code walks
 * entries 0 to xIndex.length - 1 and turns each entry into pixels with offsetX and offsetY.
 */
package prirotor.webmap.internal;

/**
 * Candidate positions of a label relative to its point, tried in order of preference.
 */
public final class LabelAnchor {
  private final static int[] cornerLeftX = {-4, -2, 0};
  private final static int[] cornerLeftY = {-1, -2, 0};
  private final static int[] cornerRightX = {4, 0};
  private final static int[] cornerRightY = {-1, 0};
  private final static int[] centerX = {-3, -2, -1};
  private final static int[] centerY = {-2, 0, -2};

  private final static int[] centerAvgX = {4, 2, 0};
  private final static int[] centerAvgY = {-2, 0, -1};
  private final static int[] fixX = new int[] {-2};
  private final static int[] fixY = new int[] {0};
  private final static int[] fixAvgX = new int[] {2};
  private final static int[] fixAvgY = new int[] {0};

  public final boolean averaging;
  /**
   * Horizontal offsets in quarters of the label width
   */
  public final int[] xValues;
  /**
   * Preference of each horizontal offset; higher sums are tried first
   */
  public final int[] xCosts;
  /**
   * Vertical offsets in quarters of the label height
   */
  public final int[] yValues;
  /**
   * Preference of each vertical offset; higher sums are tried first
   */
  public final int[] yCosts;
  /**
   * Parallel arrays with one entry per (x, y) pair: entry i gives the positions in xValues and
   * yValues of the pair tried i-th.
   */
  final byte[] xIndex;
  final byte[] yIndex;
  /**
   * Extra pixels added to entry i's offset; build sets them from step, so they are all zero when
   * step is 0.
   */
  private final byte[] xAdjust;
  private final byte[] yAdjust;
  public final byte step;
  public final int iterationLimit;
  public final boolean centered;
  public final int wrapWidth;
  public final String name;

  /**
   * Copying means a later change to the caller's array cannot drift out of step with the order
   * built from it.
   */
  private static int[] copyArray(int[] array) {
    int[] copy = new int[array.length];
    System.arraycopy(array, 0, copy, 0, array.length);
    return copy;
  }

  private LabelAnchor(String name, int[] xValues, int[] xCosts, int[] yValues, int[] yCosts) {
    this(name, xValues, xCosts, yValues, yCosts, false);
  }

  private LabelAnchor(String name, int[] xValues, int[] xCosts, int[] yValues, int[] yCosts, boolean averaging) {
    // Defaults are centered, no step nudge, an iteration limit of 500 and a wrapWidth of -1;
    // PointLabel reads -1 as no wrapping.
    this(name, xValues, xCosts, yValues, yCosts, averaging, true, (byte) 0, 500, -1);
  }

  /**
   * User defined
   */
  public LabelAnchor(String name, int[] xValues, int[] xCosts, int[] yValues, int[] yCosts, boolean averaging, boolean
      centered, byte step, int iterationLimit, int wrapWidth) {
    this.name = name;
    this.xValues = copyArray(xValues);
    this.xCosts = copyArray(xCosts);
    this.yValues = copyArray(yValues);
    this.yCosts = copyArray(yCosts);
    this.averaging = averaging;
    this.centered = centered;
    this.step = step;
    this.iterationLimit = iterationLimit;
    this.wrapWidth = wrapWidth;
    // Every combination of one x offset with one y offset gets an entry.
    int size = this.xValues.length * this.yValues.length;
    xIndex = new byte[size];
    yIndex = new byte[size];
    xAdjust = new byte[size];
    yAdjust = new byte[size];
    build();
  }

  private void build() {
    // Builds an index mapping into xValues, yValues ordered by descending summed cost.
    int a = 0;
    int max = xValues.length * yValues.length;
    // Each pass picks the largest sum below the previous pass's sum and then appends every pair
    // with exactly that sum. Pairs with equal sums therefore stay in b-major, c-minor order. For
    // CORNER the sums run 0 (b2,c1), then -1 (b0,c1 and b2,c0), then -2, then -3.
    int last = Integer.MAX_VALUE;
    while (a < max) {
      int next = Integer.MIN_VALUE;
      for (int b = 0; b < xValues.length; b++) {
        for (int c = 0; c < yValues.length; c++) {
          int cost = xCosts[b] + yCosts[c];
          if (cost < last && cost > next) next = cost;
        }
      }
      int xCost = next;
      for (int b = 0; b < xValues.length; b++) {
        for (int c = 0; c < yValues.length; c++) {
          if ((xCosts[b] + yCosts[c]) == xCost) {
            xIndex[a] = (byte) b;
            yIndex[a++] = (byte) c;
          }
        }
      }
      last = xCost;
    }
    // build the adjust array
    for (int b = 0; b < xIndex.length; b++) {
      // An x value of 0 is pushed by +step and -4 by -step; a y value of 4 by +step and 0 by
      // -step. Other values get no nudge.
      if (xValues[xIndex[b]] == 0) xAdjust[b] = step;
      else if (xValues[xIndex[b]] == -4) xAdjust[b] = (byte) -step;
      else xAdjust[b] = 0;
      if (yValues[yIndex[b]] == 4) yAdjust[b] = step;
      else if (yValues[yIndex[b]] == 0) yAdjust[b] = (byte) -step;
      else yAdjust[b] = 0;
    }
  }

  /**
   * These rely on the static arrays above, which are declared earlier and so are already
   * initialised when the instances are built.
   */
  public static LabelAnchor CORNER = new LabelAnchor("CORNER", cornerLeftX, cornerLeftY, cornerRightX, cornerRightY);
  public static LabelAnchor CENTER = new LabelAnchor("CENTER", centerX, centerY, centerAvgX, centerAvgY);
  public static LabelAnchor CENTER_AVERAGE = new LabelAnchor("CENTER_AVERAGE", centerX, centerY, centerAvgX, centerAvgY, true);
  public static LabelAnchor CENTER_FIX = new LabelAnchor("CENTER_FIX", fixX, fixY, fixAvgX, fixAvgY);

  final int offsetX(int hwidth, int index) {
    // Offset values are quarters of the size passed in: with hwidth 40 and a value of -2 this
    // gives -80 / 4 = -20, plus the entry's nudge. Integer division truncates toward zero.
    return (hwidth * xValues[xIndex[index]]) / 4 + xAdjust[index];
  }

  final int offsetY(int hheight, int index) {
    return (hheight * yValues[yIndex[index]]) / 4 + yAdjust[index];
  }
}
