package prirotor.labeler;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.PointFunctions;
import prirotor.webmap.internal.AbstractLabel;
import prirotor.webmap.internal.AbstractLabelCursor;
import prirotor.webmap.internal.LabelFilter;
import prirotor.webmap.internal.LabelPlacement;
import prirotor.webmap.internal.ObjectList;
import prirotor.webmap.internal.Ranked;
import prirotor.webmap.internal.RaveIterator;
import prirotor.webmap.internal.WebMapUtils;

/* Labeler that lays out labels within a rectangular viewport.
 *
 * Internals: labels are kept in the labels list; labels that
 * have been placed are also kept in the placedLabels list.
 * */

public class QuickLabeler extends Labeler {

   public final ObjectList labels = new ObjectList();
   public final ObjectList placedLabels = new ObjectList();

   /** True while the labels need a new layout. */
   private boolean pendingUpdate = true;
   public int minX, minY, maxX, maxY;

   /** Whether or not out-of-viewport labels intersecting the
    * current viewport should be calculated for proper
    * layout (default true). */
   public boolean viewOptimization = true;

   /** Whether out-of-bounds labels are processed at all
    * (default: false).
    */
   public boolean strictlyInside = false;

   /** When the viewport changes, this is the offset from the borders
    * where we fill in all labels (default 0).
    */
   private int borderWidth = 0,  borderHeight = 0;

   public int placedCount = 0;

   public int candidateCount = 0;

   public int tryMode = 5;

   public final void configure(ConfigNode cn) {
      super.configure(cn);
      tryMode = cn.getValue("tryMode", tryMode);
      viewOptimization = cn.getValue("viewOptimization", viewOptimization);
      strictlyInside = cn.getValue("strictlyInside", strictlyInside);
      // Strict inside mode forces view optimization on, so a configuration that turns
      // viewOptimization off has no effect while strictlyInside is true.
      if (strictlyInside) {
         viewOptimization = true;
      }
      borderWidth = cn.getValue("borderWidth", borderWidth);
      borderHeight = cn.getValue("borderHeight", borderHeight);
   }

   /** Collect all labels that fit the given rectangle at the
    * start of the given array.<p>
    * Labels that do not fit, or are hidden, are put at the end
    * of the array, in reverse order.
    * @return Number of labels that fit.*/
   private int collectLabelsInRect(int xmin, int ymin, int xmax, int ymax, Ranked[] destArray) {
      // Labels that fit fill the array from the front and the rest fill it from the back, so
      // together they cover all len slots exactly once. With len 5 and only labels 0 and 2
      // fitting, labels 1, 3 and 4 land in slots 4, 3 and 2.
      int destArrayIndex = 0, len = labels.size;
      for (int i = 0; i < len; i++) {
         AbstractLabel abstractLabel = (AbstractLabel)labels.elements[i];
         if (!abstractLabel.hidden && abstractLabel.fits(xmin, ymin, xmax, ymax)) {
            destArray[destArrayIndex++] = abstractLabel;
         } else {
            /* abstractLabel is outside bounds, so we put it at the end of the array. */
            destArray[len - (i - destArrayIndex) - 1] = abstractLabel;
         }
      }
      return destArrayIndex;
   }

   private void syncPlacedCount() {
      placedCount = placedLabels.size;
   }

   /**
    * Sorts the candidates, copies them back into the labels list and
    * tries to place the first numInRegion of them that are not yet visible.
    */
   private void placeLabels(Ranked[] labelsInBUT, int numInRegion) {
      WebMapUtils.heapSort(labelsInBUT, numInRegion);
      // The whole array is copied back, not only the first numInRegion, so the labels list is
      // reordered to the sorted candidates followed by the rejects. Indexes passed to tryPlace
      // refer to this new order.
      System.arraycopy(labelsInBUT, 0, labels.elements, 0, labels.size);
      for (int i = 0; i < numInRegion; ++i) {
         AbstractLabel abstractLabel = (AbstractLabel)labels.elements[i];
         if (!abstractLabel.visible) {
            abstractLabel.tryPlace(i, this, tryMode);
         }
      }
   }

/** Delete all labels and mark the layout as pending.
 */
   public final void clearLabels() {
      // Clearing is skipped while an update is already pending, so labels added since the last
      // layout are kept until layout runs.
      if (pendingUpdate == false) {
         labels.clear();
         placedLabels.clear();
         pendingUpdate = true;
      }
   }

/** Lay out the labels, if a layout is pending.
 */
   public final void layout() {
      if (pendingUpdate) {
         placedCount = 0;
         placedLabels.clear();
         if (labels.size != 0) {

            // Every label runs place before any region is collected, so that fits in
            // collectLabelsInRect works on its current geometry.
            for (int i = 0; i < labels.size; i++) {
               AbstractLabel abstractLabel = (AbstractLabel)labels.elements[i];
               abstractLabel.place(this);
            }

            Ranked[] labelsInBUT = new Ranked[labels.size];

            /* if we have a border threshold, do a 9-piece (tic-tac-toe) clipping
               every label can be in only 1 piece.
               The corner pieces are placed first, then the side pieces,
               and the center piece last. */

            if (borderWidth > 0) {

               // extra border width, at most a quarter of the viewport width
               int threshold = Math.min((maxX - minX) / 4, borderWidth);

               // extra border height, at most a quarter of the viewport height
               int thresholdHeight = Math.min((maxY - minY) / 4, borderHeight);

               // top left corner
               int numTop = collectLabelsInRect(minX, minY, minX + borderWidth + threshold, minY + borderHeight + thresholdHeight, labelsInBUT);
               candidateCount = numTop;
               placeLabels(labelsInBUT, numTop);
               syncPlacedCount();

               // top right corner
               int numRight = collectLabelsInRect(maxX - (borderWidth + threshold), minY, maxX, minY + (borderHeight + thresholdHeight), labelsInBUT);
               candidateCount  = numRight;
               placeLabels(labelsInBUT, numRight);
               syncPlacedCount();

               // bottom left corner
               int numBottom = collectLabelsInRect(minX, maxY - (borderHeight + thresholdHeight), minX + (borderWidth + threshold), maxY, labelsInBUT);
               candidateCount = numBottom;
               placeLabels(labelsInBUT, numBottom);
               syncPlacedCount();


               // bottom right corner
               int numLeft = collectLabelsInRect(maxX - (borderWidth + threshold), maxY - (borderHeight + thresholdHeight), maxX, maxY, labelsInBUT);
               candidateCount = numLeft;
               placeLabels(labelsInBUT, numLeft);
               syncPlacedCount();

               // left side
               int npm = collectLabelsInRect(minX, minY + (borderHeight + thresholdHeight), minX + borderWidth + threshold, maxY - (borderHeight + thresholdHeight), labelsInBUT);
               candidateCount = npm;
               placeLabels(labelsInBUT, npm);
               syncPlacedCount();

               // right side
               npm = collectLabelsInRect(maxX - (borderWidth + threshold), minY + (borderHeight + thresholdHeight), maxX, maxY - (borderHeight + thresholdHeight), labelsInBUT);
               candidateCount = npm;
               placeLabels(labelsInBUT, npm);
               syncPlacedCount();

               // top side
               npm = collectLabelsInRect(minX + (borderWidth + threshold), minY, maxX - (borderWidth + threshold), minY + (borderHeight + thresholdHeight), labelsInBUT);
               candidateCount = npm;
               placeLabels(labelsInBUT, npm);
               syncPlacedCount();

               // bottom side
               npm = collectLabelsInRect(minX + (borderWidth + threshold), maxY - (borderHeight + thresholdHeight), maxX - (borderWidth + threshold), maxY, labelsInBUT);
               candidateCount = npm;
               placeLabels(labelsInBUT, npm);

               // now place the center
               placedCount = 0;
               // The center piece is placed last, after every border piece, so labels at the edges
               // claim space first. Labels that fit no piece are never offered to tryPlace.
               npm = collectLabelsInRect(minX + (borderWidth + threshold), minY + (borderHeight + thresholdHeight), maxX - (borderWidth + threshold), maxY - (borderHeight + thresholdHeight), labelsInBUT);
               // candidateCount is set to the total number of labels here, not to the center count
               // npm.
               candidateCount = labels.size;
               placeLabels(labelsInBUT, npm);

            } else {
               System.arraycopy(labels.elements, 0, labelsInBUT, 0, labels.size);
               candidateCount = labels.size;
               placeLabels(labelsInBUT, labels.size);

            }

            // make labels visible
            for (int i = 0; i < labels.size; i++) {
               AbstractLabel abstractLabel = (AbstractLabel)labels.elements[i];
               if (!abstractLabel.hidden) {
                  abstractLabel.visible = true;
               }
            }
         }
         // The flag is cleared even when there are no labels, so an empty layout is not repeated
         // until clearLabels is called.
         pendingUpdate = false;
      }
   }

   public static boolean labelsOverlap(AbstractLabel a, AbstractLabel b) {
      int oh = a.padding / 2 + 1; // overlap border
      int wh = b.padding / 2 + 1;

      // The extra overlap border on width applies only to labels whose weight is 1, and it is half
      // the padding plus one. A padding of 6 gives 4.
      int aow = (a.weight == 1) ? oh : 0;   // overlap border for width
      int bow = (b.weight == 1) ? wh : 0;

      int by = a.extraSlots;
      int ax = a.width;
      return PointFunctions.extendedSegmentsOverlap(ax + aow, a.height, by - aow, a.depth, oh, a.weight,
              b.width + bow, b.height, b.extraSlots - bow, b.depth, wh, b.weight);
   }

	/**
	 * Does this label overlap with another placed label?
    * @param myLabel AbstractLabel
    * @return boolean.
	 */
	public final boolean overlapsPlaced(AbstractLabel myLabel) {
      for (int i = 0; i < placedLabels.size; i++) {
         if (labelsOverlap(myLabel, (AbstractLabel)placedLabels.elements[i])) {
            return true;
         }
      }
      return false;
   }

   /** Place this label, no overlap checking.
    * Stick placed label on end of placedLabels.
    */
   public final void markPlaced(AbstractLabel label) {
      // Placed labels are flagged hidden, so collectLabelsInRect skips them in later regions and
      // the final pass does not mark them visible.
      label.hidden = true;
      placedLabels.add(label);
   }

   public final void hideDuplicateLabels(int placeIndex, String text) {
      AbstractLabel myLabel = (AbstractLabel)labels.elements[placeIndex];
      int pixels = Math.max(maxX - minX, maxY - minY);
      // Only labels after placeIndex are checked, which in sorted order are the ones of lower
      // rank.
      for (int j = (placeIndex + 1); j < labels.size; ++j) {
         AbstractLabel other = (AbstractLabel)labels.elements[j];
         if (!other.text.equals(text)) {
            continue;
         }
         // The smaller of the two maxIterations values is used as the distance. No check is made
         // when that distance reaches the larger viewport side.
         int minDistance = Math.min(myLabel.style.maxIterations, other.style.maxIterations);
         if (minDistance < pixels && !PointFunctions.overlap(
                 myLabel.width - minDistance,
                 Math.min(myLabel.height, myLabel.depth) - myLabel.padding / 2 - minDistance,
                 myLabel.extraSlots + minDistance,
                 Math.max(myLabel.height, myLabel.depth) + myLabel.padding / 2 + minDistance,
                 other.width,
                 Math.min(other.height, other.depth) - other.padding / 2,
                 other.extraSlots,
                 Math.max(other.height, other.depth) + other.padding / 2)) {
            continue;
         }
         other.visible = true;
      }
   }

/** Returns true if this point is not strictly inside the viewport.
 */
   public final boolean isOutside(int x, int y) {
      // The test uses <= and >=, so a point lying exactly on the viewport edge counts as outside.
      return x <= minX || x >= maxX || y <= minY || y >= maxY;
   }

   /** Returns false if this rectangle is inside the viewport.
    */
   public final boolean isRectOutside(int xMin, int yMin, int xMax, int yMax) {
      return xMin <= minX || xMax >= maxX || yMin <= minY || yMax >= maxY;
   }

   public final AbstractLabelCursor createLabel(RaveIterator data, TextAccessor accessor, LabelPlacement placement, short maxLabels, CoordinateTransformer transformer, boolean drape, short weight, double simplifyAngle) throws RaveException {
      return new LabelFilter(data, this, accessor, placement, maxLabels, transformer, drape, weight, simplifyAngle);
   }

   public final void swapLabels(AbstractLabel a, AbstractLabel b, int bIndex, boolean clearFlag) {
      int index = -1;
      for (int i = 0; i < labels.size; i++) {
         if (labels.elements[i] == a) {
            index = i;
            break;
         }
      }

      // A label that is missing means the lists are out of sync, so this throws an Error instead
      // of swapping.
      if (index == -1) {
         throw new Error("Internal Error: Label not found in labels list.");
      }

      // bIndex is trusted to hold b. Nothing checks it before a is written there.
      labels.elements[index] = b;
      labels.elements[bIndex] = a;

      if (clearFlag) {
         index = -1;
         for (int i = 0; i < placedLabels.size; i++) {
            if (placedLabels.elements[i] == a) {
               index = i;
               break;
            }
         }

         if (index == -1) {
            throw new Error("Internal Error: Label not found in placed labels list.");
         }

         placedLabels.elements[index] = b;
      }
   }
}
