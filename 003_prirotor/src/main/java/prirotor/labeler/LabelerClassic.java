/*
 * Labeler that chooses a label cursor by the drape flag: draped labels get a PathLabeler, the
 * others a LabelCursor that also receives the placement. Both get this labeler, the accessor, the
 * label cap and the transformer, and configure can override maxTileMs.
 */
package prirotor.labeler;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.webmap.internal.AbstractLabelCursor;
import prirotor.webmap.internal.LabelCursor;
import prirotor.webmap.internal.LabelPlacement;
import prirotor.webmap.internal.LabelPlacer;
import prirotor.webmap.internal.NetworkLabeler;
import prirotor.webmap.internal.PathLabeler;
import prirotor.webmap.internal.RaveIterator;

public class LabelerClassic extends Labeler {

   public int maxTileMs = 400;
   public boolean enabled = true;
   public NetworkLabeler style;
   public LabelPlacer textRenderer;

   public final void configure(ConfigNode cn) {
      super.configure(cn);
      maxTileMs = cn.getValue("maxTileMs", maxTileMs);
   }

   public final AbstractLabelCursor createLabel(RaveIterator iterator, TextAccessor accessor, LabelPlacement placement, short maxLabels, CoordinateTransformer transformer, boolean drape, short weight, double simplifyAngle) throws RaveException {
		if (drape) {
         // The flag passed here is true only when placement.maxIterations exceeds 100, so 150
         // gives true and 100 gives false; the same test is used for both cursors.
         return new PathLabeler(iterator, this, accessor, maxLabels, placement.maxIterations > 100, transformer);
      } else {
         return new LabelCursor(iterator, this, accessor, placement, maxLabels, placement.maxIterations > 100, transformer);
      }
   }
}
