package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.labeler.QuickLabeler;
import prirotor.labeler.TextAccessor;
import prirotor.misc.CoordinateTransformer;

/**
 * Labels all the features of the inner iterator and then outputs only the
 * features whose labels were not removed by the labeler.
 */
public final class LabelFilter extends AbstractLabelCursor {
  private static final Logger log = Logger.get("prirotor.labeler.LabelFilter2");

  /** whether features with removed labels are skipped on output */
  private boolean overlapAllowed;

  /** transform when outputting features */
  private final CoordinateTransformer transformer;

  /** font size of text */
  private final short fontSize;

  /** object which extracts text from a feature */
  private final TextAccessor textAccessor;

  /** label placement style */
  private final LabelPlacement style;

  /** one entry per feature: its label, or null if it has none */
  private ObjectList labels = new ObjectList();

  /** handles the placement of labels */
  private QuickLabeler labeler;

  /** does text follow the slope of the line */
  private final boolean rotated;

  /** column number or Short.MAX_VALUE if none */
  private final short priorityAttribute;

  /** the numeric multiplier to apply to the data in priorityAttribute */
  private final double scale;

  /** index of the current feature */
  private int index = -1;

  public LabelFilter(RaveIterator inner, QuickLabeler labeler,
                     TextAccessor textAccessor,
                     LabelPlacement style,
                     short fontSize,
                     CoordinateTransformer transformer,
                     boolean keepFeatures,
                     short priorityAttribute,
                     double scale)
  throws RaveException {

    super(inner);

    this.fontSize         = fontSize;
    this.labeler          = labeler;
    this.textAccessor     = textAccessor;
    this.style            = style;
    this.transformer      = transformer;
    this.rotated          = keepFeatures;
    this.priorityAttribute= priorityAttribute;
    this.scale            = scale;

    // Labels are built eagerly during construction, and this consumes and then resets the inner
    // iterator.
    layoutLabels();
  }

  public final void close() throws RaveException {
    super.close();
    // Closing rebuilds the labels; after close, layoutLabels returns early without touching the
    // labeler if unwrap yields null.
    layoutLabels();
  }

  private void layoutLabels() throws RaveException {
    int[]  displayCoord;

    // Resets the cursor so that fill and hasNext start again from the first feature.
    index = -1;

    if (unwrap() == null) return;

    displayCoord = new int[4];
    transformer.getDisplayRect(displayCoord);
    labeler.minX = displayCoord[0];
    // The display rect may have its y axis flipped, so min and max are taken across both y values.
    labeler.minY = Math.min(displayCoord[1], displayCoord[3]);
    labeler.maxX = displayCoord[2];
    labeler.maxY = Math.max(displayCoord[1], displayCoord[3]);

    if (rotated) {
      overlapAllowed = true;
      // The labeler's old labels are discarded, while the labels list keeps growing, so it gets a
      // new entry for every feature seen.
      labeler.clearLabels();

      Feature outputDataset = inner.createOutput();
      displayCoord = new int[2];
      int[] size = new int[2];
      PointArray rawPoints = new PointArray();

      while (inner.fill(outputDataset)) {
        String text = textAccessor.getText(outputDataset);

        // label only if has text
        if (text.length() == 0) {
          // A null entry keeps labels aligned one-to-one with the inner features, which fill
          // depends on when it skips features.
          labels.add(null);
        } else {

          // get the points in display units
          outputDataset.fillPoints(rawPoints);
          if (rawPoints.size() < 2) {
            log.error("Rotated labels must have more than one point, skipped "+text);
            labels.add(null);
            // This continue keeps the current outputDataset, so the next fill reuses that object,
            // which is safe because no label refers to it.
            continue;
          }

          PointArray points = new PointArray(2, rawPoints.size());
          for (int i = 0; i < rawPoints.size(); i++) {
            transformer.dataset2display(rawPoints.get(i, displayCoord),
                                        displayCoord);
            points.setX(i, displayCoord[0]);
            points.setY(i, displayCoord[1]);
          }

          // skip if it's a closed polygon and only has two points
          if (points.size() == 2 &&
                  (points.getX(0) == points.getX(points.size() - 1)) &&
                  (points.getY(0) == points.getY(points.size() - 1))) {
            labels.add(null);
          } else {
            textAccessor.textSize(text, outputDataset, size);
            // The label keeps a reference to outputDataset, so a fresh output object must be
            // created before the next fill.
            labeler.labels.add(new PathLabel(points, (short) size[0], (short) size[1], text, fontSize, style, outputDataset));
            labels.add((PathLabel) labeler.labels.peek());

            // get a new output dataset
            outputDataset = inner.createOutput();
          }
        }
      }
      // Rewinds inner so that fill can replay the same features in the same order as the labels.
      inner.reset();
    } else { // not rotated
      layoutStraight();
    }
  }

  private void layoutStraight() throws RaveException {
    int[] scratchLevel;
    int[] lev;
    boolean useSegments;
    Feature outputDataset;

    Schema schema1 = inner.getClassRef();
    int geometryType = schema1.geometryType;
    // Geometry types 1 and 4 take a single position read through fillInts; every other type is
    // located from its points.
    useSegments = geometryType != 1 && geometryType != 4;
    PointArray rawPoints;
    rawPoints = (useSegments ? new PointArray() : null);

    overlapAllowed = true;
    labeler.clearLabels();

    outputDataset = inner.createOutput();
    GeoDataset gd = inner.getDataset();
    scratchLevel = new int[gd.levelCount];
    gd = inner.getDataset();
    lev = new int[gd.levelCount];

    short subPriorityType = -1;

    while (inner.fill(outputDataset)) {
      String text = textAccessor.getText(outputDataset);

      // label only if has text
      if (text.length() == 0) {
        labels.add(null);
      } else {
        // get the longest length
        int longestLength = 0;

        // get the label position
        if (useSegments) {
          // populate the rawPoints array from the iterated feature
          outputDataset.fillPoints(rawPoints);

          if (rawPoints.size() == 0) {
            // An empty geometry keeps the position left over from the previous feature in
            // scratchLevel.
            longestLength = 0;
          } // these geometry types use the middle point
          else if (geometryType == 5
                  || geometryType == 2
                  || geometryType == 8) {
            // the length is the larger distance between the end points
            scratchLevel[0] = rawPoints.getX(rawPoints.size() / 2);
            scratchLevel[1] = rawPoints.getY(rawPoints.size() / 2);
            // Example: ends at (0,0) and (30,40) give a length of max(30,40) = 40.
            longestLength = Math.max(Math.abs(rawPoints.getX(0) -
                    rawPoints.getX(rawPoints.size() - 1)),
                    Math.abs(rawPoints.getY(0) -
                            rawPoints.getY(rawPoints.size() - 1)));

          } else { // calculate the extent of the feature
            // With subsample set to 1, every point is visited; raw equals i, and the .01F guards
            // against float truncation.
            int subsample = 1;
            int minX = Integer.MAX_VALUE,
                    minY = Integer.MAX_VALUE,
                    maxX = Integer.MIN_VALUE,
                    maxY = Integer.MIN_VALUE;
            int xt, yt;
            for (int i = 0; i < rawPoints.size() / subsample; i++) {
              int raw = (int) (i * (float) subsample + .01F);
              xt = rawPoints.getX(raw);
              yt = rawPoints.getY(raw);
              if (xt < minX) minX = xt;
              if (xt > maxX) maxX = xt;
              if (yt < minY) minY = yt;
              if (yt > maxY) maxY = yt;
            }

            // center of the full extent
            int mx = (minX + maxX) / 2;
            int my = (minY + maxY) / 2;

            if (labeler.viewOptimization) {
              // if in view-optimized mode then narrow the bounds
              int[] displayBounds = new int[4];
              transformer.getDisplayRect(displayBounds);
              // Whatever getDisplayRect writes into displayBounds is then passed through
              // getBounds, and the result is what clips the extent.
              transformer.getBounds(displayBounds);
              minX = Math.max(minX, displayBounds[0]);
              minY = Math.max(minY, displayBounds[1]);
              maxX = Math.min(maxX, displayBounds[2]);
              maxY = Math.min(maxY, displayBounds[3]);
            }
            // set the minimum length, based on the smaller dimension
            longestLength = Math.min(maxX - minX, maxY - minY);

            // place halfway between the center of the full extent and the center of the narrowed extent
            scratchLevel[0] = ((minX + maxX) / 2 + mx) / 2;
            // Example: a full extent centred at 100 and a clipped extent centred at 60 place the
            // label at 80.
            scratchLevel[1] = ((minY + maxY) / 2 + my) / 2;
          }
        } else { // single position
          outputDataset.fillInts(scratchLevel);

        }

        // check if we need to modify priority by subPriority
        if (priorityAttribute != Short.MAX_VALUE) {
          // get priority attribute type where necessary
          if (subPriorityType == -1) {
            // The type is read only once, from the first labelled feature, and is then assumed for
            // all later features.
            subPriorityType = outputDataset.getAttributes().getAttribute(priorityAttribute).getType();
          }

          // get priority value as double
          double pri;
          switch (subPriorityType) {
            case 0:
              pri = outputDataset.getShort(priorityAttribute); break;
            case 2:
              pri = outputDataset.getInt(priorityAttribute); break;
            case 4:
              pri = outputDataset.getFloat(priorityAttribute); break;
            case 9:
              pri = outputDataset.getDouble(priorityAttribute); break;
            case 10:
              pri = outputDataset.getLong(priorityAttribute); break;
            default:
              throw new RaveException("Unsupported subPriorityAttribute type!");
          }

          // update length to integrate the scaled subPriority factor
          longestLength = (int) (longestLength + pri * scale);
        }

        // add a new label and reference it in labels
        transformer.dataset2display(scratchLevel, lev);
        labeler.labels.add(new TextLabel(lev[0], lev[1], textAccessor, text, fontSize, longestLength, style, outputDataset));
        labels.add((TextLabel) labeler.labels.peek());

        // get a new output dataset
        outputDataset = inner.createOutput();
      }
    }
    inner.reset();
  }

  public final boolean fill(Feature outputDataset) throws RaveException {
    // lay out the labels
    labeler.layout();

    // advance, passing on any features without labels or with removed labels
    index++;
    // Each skipped entry still consumes one inner feature, which keeps inner aligned with index.
    while (index < labels.size &&
            (labels.items[index] == null ||
                    (overlapAllowed &&
                            ((AbstractLabel) labels.items[index]).removed))) {
      // tap inner
      inner.fill(outputDataset);
      index++;
    }

    if (index < labels.size) {
      // This returns the inner feature that matches labels[index].
      return inner.fill(outputDataset);
    } else {
      return false;
    }
  }

  /**
   * hasNext moves index forward without reading inner, so it must not be mixed with fill on the
   * same pass.
   */
  public final boolean hasNext() {
    // lay out the labels
    labeler.layout();

    // advance, passing on any features without labels or with removed labels
    index++;
    while (index < labels.size &&
            (labels.items[index] == null ||
                    (overlapAllowed &&
                            ((AbstractLabel) labels.items[index]).removed))) {
      index++;
    }

    if (index < labels.size) {
      return true;
    } else {
      return false;
    }
  }

  public final void reset() {
    super.reset();
    index = -1;
  }

  public final LabelInfo current() {
    // This is valid only after hasNext has returned true; otherwise the index is out of range or
    // the entry is null.
    return ((AbstractLabel) labels.items[index]);
  }
}
