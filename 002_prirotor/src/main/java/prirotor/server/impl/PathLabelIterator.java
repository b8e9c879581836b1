/*
 * Hands out path labels one source object at a time. buildLabels walks the source once, asks the
 * shared NetworkLabeler graph for a PathLabel for every object with text, and then rewinds the
 * source. next runs placement, then steps the label array and the source together, skipping empty
 * slots and labels whose visible flag is set, so the GeoObject filled by next belongs to
 * currentLabel. reset rewinds without rebuilding the labels, while reinitialize rebuilds them.
 */
package prirotor.server.impl;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.RaveException;
import prirotor.labeler.LabelerClassic;
import prirotor.labeler.TextAccessor;
import prirotor.misc.CoordinateTransformer;

public final class PathLabelIterator extends LabelFilterBase {
   private int						index		= -1;
   private PathLabel					labels[];
   private int						count		= 0;
   private final short				labelType;
   private final LabelerClassic		labeler;
   private NetworkLabeler				state;
   private boolean					skipHidden;
   private final boolean				overlapAllowed;
   private final CoordinateTransformer	transformer;
   private final TextAccessor			textAccessor;


   /**
    * Constructor
    */
   public PathLabelIterator(GeoIterator src, LabelerClassic labeler, TextAccessor textAccessor, short labelType, boolean overlapAllowed, CoordinateTransformer transformer) throws RaveException {
      super(src);
      this.labelType = labelType;
      this.labeler = labeler;
      this.textAccessor = textAccessor;
      this.overlapAllowed = overlapAllowed;
      this.transformer = transformer;
      labels = new PathLabel[100];
      buildLabels();
   }
   

   /**
    * Reinitialize
    */
   @Override
   public final void reinitialize() throws RaveException {
      super.reinitialize();
      buildLabels();
   }


   /**
    * Build the labels
    */
   private void buildLabels() throws RaveException {
      state = labeler.getLabelCache();
      index = -1;
      count = 0;

      if (getSource() == null) {
         return;
      }

      GeoIterator src = getSource();

      // Path placement gets half of the tile time budget; for example, a maxTileMs of 400 gives
      // 200.
      state.timeLimitMs = labeler.maxTileMs / 2;
      state.reset();
      // dedupe is written only when overlap is not allowed, and then it is set to false. Otherwise
      // it keeps whatever value it already had.
      if (!overlapAllowed) {
         state.graph.dedupe = overlapAllowed;
      }
      // skipHidden copies labeler.enabled. When it is false, labels with a set visible flag are
      // returned too.
      skipHidden = labeler.enabled;
      int displayRect[] = new int[4];
      
      transformer.getDisplayRect(displayRect);

      state.graph.setBounds(displayRect[0], displayRect[1], displayRect[2], displayRect[3]);

      PathLabel label;
      String labelText;
      GeoObject geoObject = src.createGeoObject();
      
      count = 0;
      int size[] = new int[2];
      while (src.next(geoObject)) {
         // grow the label array when full
         if (count >= labels.length) {
            // The array grows to twice the count plus 4, so a full array of 100 becomes 204.
            PathLabel expanded[] = new PathLabel[count * 2 + 4];

            System.arraycopy(labels, 0, expanded, 0, count);
            labels = expanded;
         }

         labelText = textAccessor.getText(geoObject);
         // Empty text still takes a slot, as null, so that slot i stays paired with the i-th
         // source object. The same GeoObject is then reused for the next read.
         if (labelText.length() == 0) {
            labels[count++] = null;
         } else {
            textAccessor.textSize(labelText, geoObject, size);
            label = state.graph.addLine(geoObject, labelType, labelText, (short) size[0], (short) size[1], transformer);
            label.geoObject = geoObject;
            labels[count++] = label;
            // A fresh GeoObject is needed because the label now keeps a reference to this one.
            geoObject = src.createGeoObject();
         }
      }

      // The source is rewound so that next can replay it in step with the labels array.
      src.reset();
   }


   /**
    * Get the next label
    */
   @Override
   public final boolean next(GeoObject object) throws RaveException {
      state.placeLabels();
      index++;
      // Each skipped slot uses up one source object, which keeps the source aligned with index.
      // The final next(object) then loads the object for labels[index].
      while (index < count && (labels[index] == null || (skipHidden && labels[index].visible))) {
         index++;
         getSource().next(object);
      }
      if (index < count && getSource().next(object)) {
         return true;
      } else {
         return false;
      }
   }


   /**
    * Does this iterator have more labels?
    */
   @Override
   public final boolean hasMoreLabels() {
      state.placeLabels();
      index++;
      // Moves the same index but leaves the source alone, so it pairs with currentLabel and should
      // not be mixed with next.
      while (index < count && (labels[index] == null || (skipHidden && labels[index].visible))) {
         index++;
      }
      if (index < count) {
         return true;
      } else {
         return false;
      }
   }


   /**
    * Reset the iterator
    */
   @Override
   public final void reset() {
      super.reset();
      index = -1;
   }
   
   
   @Override
   public final LabelData currentLabel() {
      // Valid only after next or hasMoreLabels has returned true; while index is still -1, the
      // array access throws.
      return labels[index];
   }

}
