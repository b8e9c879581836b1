/*
 * Lays out labels for the line geometries of a wrapped cursor, then lets callers walk only the
 * lines whose label is shown. buildSegments reads every line once and registers its text with the
 * shared NetworkLabeler graph. It then rewinds the inner cursor. fillBuilder and isReady run the
 * layout and step through segments, whose entries map one-to-one onto the inner cursor's rows.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;
import prirotor.labeler.LabelerClassic;
import prirotor.labeler.TextAccessor;
import prirotor.misc.CoordinateTransformer;

/**
 * Lays out labels along the line geometries of a cursor and then walks the lines,
 * skipping those without a label or whose label was hidden.
 */
public final class PathLabeler extends AbstractTileItem {
  private int currentIndex = -1;
  private PathLabel[] segments;
  private int segmentCount = 0;
  private final short weight;
  private final LabelerClassic labeler;
  /**
   * The layout object stored in labeler.layout, shared with any other labeler that uses the same
   * LabelerClassic.
   */
  private NetworkLabeler state;
  private boolean skipDisabled;
  private final boolean fixedSize;
  private final CoordinateTransformer transformer;
  private final TextAccessor textAccessor;

  public PathLabeler(Cursor2 cursor, LabelerClassic labeler, TextAccessor textAccessor, short weight,
                     boolean fixedSize, CoordinateTransformer transformer) throws RaveException {
    super(cursor);
    this.weight = weight;
    this.labeler = labeler;
    this.textAccessor = textAccessor;
    this.fixedSize = fixedSize;
    this.transformer = transformer;
    segments = new PathLabel[100];
    buildSegments();
  }

  public final void close() throws RaveException {
    super.close();
    // Rebuilding resets currentIndex and segmentCount; if inner is null at that point, the build
    // stops right after the reset.
    buildSegments();
  }

  private void buildSegments() throws RaveException {
    if (labeler.layout != null) {}
    else labeler.layout = new NetworkLabeler();
    state = labeler.layout;
    currentIndex = -1;
    segmentCount = 0;
    if (inner == null) {
      return;
    }
    // The layout gets half of the per-tile time budget.
    state.timeLimit = labeler.maxTileMs / 2;
    // Labels left from an earlier build are cleared so the graph starts empty; uniqueNames is set
    // back to true.
    if (state.labels != null) {
      state.labels = null;
      state.nodes = null;
      state.solutions = null;
      state.graph.nodes.clear();
      state.graph.labels = null;
      state.graph.labelCount = 0;
      state.graph.uniqueNames = true;
    }
    if (!fixedSize) {
      // Without a fixed size, uniqueNames is always turned off.
      state.graph.uniqueNames = fixedSize;
    }
    skipDisabled = labeler.enabled;
    int[] windowRect = new int[4];
    transformer.getDisplayRect(windowRect);
    state.graph.left = windowRect[0];
    // Min and max put top and bottom in order whichever way round the display rect gives its y
    // values.
    state.graph.top = Math.min(windowRect[1], windowRect[3]);
    state.graph.right = windowRect[2];
    state.graph.bottom = Math.max(windowRect[1], windowRect[3]);
    GeometryBuilder style = inner.createBuilder();
    segmentCount = 0;
    final int[] wh = new int[2];
    while (inner.fillBuilder(style)) {
      if (segmentCount >= segments.length) {
        // Grows to 2n + 4 slots, so that growth still works from an empty array.
        final PathLabel[] segments2 = new PathLabel[(segmentCount * 2) + 4];
        System.arraycopy(segments, 0, segments2, 0, segmentCount);
        segments = segments2;
      }
      String str1 = textAccessor.getText(style);
      PathLabel pathLabel = null;
      if (str1.length() == 0) {
        // The null slot keeps entries aligned with rows. The builder is not replaced, because no
        // label holds on to it.
        segments[segmentCount++] = null;
        continue;
      }
      textAccessor.textSize(str1, style, wh);
      // null when the line cannot carry its own label
      pathLabel = state.graph.append(str1, (short) wh[0], (short) wh[1], weight, style, transformer);
      if (pathLabel != null) {
        pathLabel.style = style;
      }
      segments[segmentCount++] = pathLabel;
      // A fresh builder for each labelled row, since the PathLabel keeps a reference to the one
      // just filled.
      style = inner.createBuilder();
    }
    // Rewinds inner so that the walk in fillBuilder reads the rows again from the start.
    inner.reset();
  }

  public final boolean fillBuilder(GeometryBuilder item) throws RaveException {
    state.layout();
    // skip lines without a shown label
    currentIndex++;
    while (currentIndex < segmentCount
        && ((segments[currentIndex] == null) || (skipDisabled && segments[currentIndex].visible))) {
      currentIndex++;
      inner.fillBuilder(item);
    }
    // read the matching line
    if (currentIndex < segmentCount) if (inner.fillBuilder(item)) {
      return true;
    }
    return false;
  }

  public final boolean isReady() {
    state.layout();
    // skip lines without a shown label
    currentIndex++;
    while (currentIndex < segmentCount
        && ((segments[currentIndex] == null) || (skipDisabled && segments[currentIndex].visible))) currentIndex++;
    if (currentIndex < segmentCount) return true;
    return false;
  }

  public final void reset() {
    super.reset();
    currentIndex = -1;
  }

  public final TileInfo getInfo() {
    // Valid only after fillBuilder or isReady has moved currentIndex onto an entry; at -1 the
    // array access fails.
    return segments[currentIndex];
  }
}
