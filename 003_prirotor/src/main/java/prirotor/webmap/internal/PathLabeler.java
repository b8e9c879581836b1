/*
 * Wraps a feature iterator as a cursor over path labels. layoutLabels runs on construction and
 * again on close: it reads every feature once, converts its points to display coordinates, and
 * adds it to the shared PathNetwork either as a new edge or by folding it into an existing one via
 * mergePaths. It keeps one items entry per feature, null for features that give no edge. hasNext
 * and fill then call state.layout() and step through items, skipping null entries and, when
 * skipHidden is set, visible ones; fill also advances the underlying iterator in lockstep.
 */
package prirotor.webmap.internal;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.labeler.LabelerClassic;
import prirotor.labeler.TextAccessor;
import prirotor.misc.CoordinateTransformer;

public final class PathLabeler extends AbstractLabelCursor {
   /**
    * One entry per feature in iterator order, so currentIndex also counts the features read from
    * the iterator.
    */
   private PathEdge[] items;
   private int currentIndex;
   private int itemCount;
   private final short spacing;
   private final LabelerClassic labeler;
   /**
    * The NetworkLabeler kept in labeler.style, shared by every cursor over the same labeler.
    */
   private NetworkLabeler state;
   private boolean skipHidden;
   private final boolean flagged;
   private final CoordinateTransformer transformer;
   private final TextAccessor textAccessor;

   public PathLabeler(RaveIterator iterator, LabelerClassic labeler, TextAccessor textAccessor, short spacing, boolean flagged, CoordinateTransformer transformer) throws RaveException {
      super(iterator);
      this.currentIndex = -1;
      this.itemCount = 0;
      this.spacing = spacing;
      this.labeler = labeler;
      this.textAccessor = textAccessor;
      this.flagged = flagged;
      this.transformer = transformer;
      this.items = new PathEdge[100];
      this.layoutLabels();
   }

   public final void close() throws RaveException {
      super.close();
      this.layoutLabels();
   }

   private void layoutLabels() throws RaveException {
      LabelerClassic labeler = this.labeler;
      // Created once and then reused; the previous run's labels, clusters and solutions are
      // dropped below before the network is rebuilt.
      if (labeler.style == null) {
         labeler.style = new NetworkLabeler();
      }

      this.state = labeler.style;
      this.currentIndex = -1;
      this.itemCount = 0;
      if (this.peekNext() == null) {
         return;
      }

      RaveIterator iterator = this.iterator;
      // Half the tile time budget goes to the layout.
      this.state.timeLimitMillis = this.labeler.maxTileMs / 2;
      NetworkLabeler state = this.state;
      if (state.labels != null) {
         state.labels = null;
         state.clusters = null;
         state.solutions = null;
         PathNetwork oldNetwork = state.network;
         oldNetwork.nodes.clear();
         oldNetwork.paths = null;
         oldNetwork.depth = 0;
         oldNetwork.ready = true;
      }

      if (!this.flagged) {
         this.state.network.ready = this.flagged;
      }

      this.skipHidden = this.labeler.enabled;
      int[] rect = new int[4];
      this.transformer.getDisplayRect(rect);
      PathNetwork bounds = this.state.network;
      bounds.minX = rect[0];
      // rect[1] and rect[3] may come in either order, so the y bounds use min and max.
      bounds.minY = Math.min(rect[1], rect[3]);
      bounds.maxX = rect[2];
      bounds.maxY = Math.max(rect[1], rect[3]);
      GeometrySink output = iterator.createOutput();
      this.itemCount = 0;
      int[] extent = new int[2];

      while(iterator.fill(output)) {
         if (this.itemCount >= this.items.length) {
            // Grows to 2n + 4 so that an empty array still gains room.
            PathEdge[] grown = new PathEdge[2 * this.itemCount + 4];
            System.arraycopy(this.items, 0, grown, 0, this.itemCount);
            this.items = grown;
         }

         String text;
         // Empty text still takes an items slot, which keeps indices aligned with the iterator.
         if ((text = this.textAccessor.getText(output)).length() == 0) {
            this.items[this.itemCount++] = null;
            continue;
         }

         this.textAccessor.textSize(text, output, extent);
         PathNetwork network = this.state.network;
         short textWidth = (short)extent[0];
         short textHeight = (short)extent[1];
         PathEdge edge;
         if (textWidth != 0) {
            output.fillPoints(network.points);
            PointArray display = new PointArray(2, network.points.size());

            // Each point is converted using network.offset as scratch space and then copied into
            // display.
            for(int i = 0; i < network.points.size(); ++i) {
               this.transformer.dataset2display(network.points.get(i, network.offset), network.offset);
               display.setX(i, network.offset[0]);
               display.setY(i, network.offset[1]);
            }

            this.transformer.dataset2display(network.points.get(0, network.offset), network.offset);
            int x = display.getX(0);
            int y = display.getY(0);
            int x1 = display.getX(network.points.size() - 1);
            int y1 = display.getY(network.points.size() - 1);
            int dx = x1 - x;
            int dy = y1 - y;
            // A path whose ends coincide gives no edge, since it would have zero length and no
            // direction.
            if (dx != 0 || dy != 0) {
               // Nodes are looked up by packed display endpoint, so paths sharing an endpoint
               // share a node.
               PathNode startNode = network.getNode(PathNode.packKey(x, y));
               PathNode endNode = network.getNode(PathNode.packKey(x1, y1));
               int length = (int)Math.sqrt(dx * dx + dy * dy);
               // Merging is tried in both directions, with the length negated for the reversed
               // one. A merged feature gets no edge of its own and a null item.
               if (!PathNetwork.mergePaths(startNode, endNode, length, text, textWidth, this.spacing, output, display) && !PathNetwork.mergePaths(endNode, startNode, -length, text, textWidth, this.spacing, output, display)) {
                  if (network.paths == null) {
                     network.paths = new PathEdge[40];
                     network.depth = 0;
                  }

                  if (network.depth >= network.paths.length) {
                     PathEdge[] grown = new PathEdge[network.paths.length << 1];
                     System.arraycopy(network.paths, 0, grown, 0, network.paths.length);
                     network.paths = grown;
                  }

                  // Each new edge is registered on both end nodes, and depth counts the edges.
                  network.paths[network.depth] = new PathEdge(startNode, endNode, text, textWidth, textHeight, this.spacing, length, output, display);
                  startNode.addPath(network.paths[network.depth]);
                  endNode.addPath(network.paths[network.depth]);
                  ++network.depth;
                  edge = network.paths[network.depth - 1];
               } else {
                  edge = null;
               }
            } else {
               edge = null;
            }
         } else {
            edge = null;
         }

         if (edge != null) {
            edge.icon = output;
         }

         this.items[this.itemCount++] = edge;
         // A fresh output is created per feature, because the previous one may now be held as an
         // edge's icon.
         output = iterator.createOutput();
      }

      // The iterator is rewound so that fill replays the features in the same order as items.
      iterator.reset();
   }

   /**
    * Calls iterator.fill for each skipped item, so the iterator stays on the same feature that
    * currentIndex points to.
    */
   public final boolean fill(GeometrySink output) throws RaveException {
      this.state.layout();
      ++this.currentIndex;

      while(this.currentIndex < this.itemCount && (this.items[this.currentIndex] == null || this.skipHidden && this.items[this.currentIndex].visible)) {
         ++this.currentIndex;
         this.iterator.fill(output);
      }

      if (this.currentIndex < this.itemCount) {
         if (this.iterator.fill(output)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Advances currentIndex just as fill does, but without moving the iterator, and returns whether
    * an item remains.
    */
   public final boolean hasNext() {
      this.state.layout();
      ++this.currentIndex;

      while(this.currentIndex < this.itemCount && (this.items[this.currentIndex] == null || this.skipHidden && this.items[this.currentIndex].visible)) {
         ++this.currentIndex;
      }

      if (this.currentIndex < this.itemCount) {
         return true;
      } else {
         return false;
      }
   }

   public final void reset() {
      super.reset();
      this.currentIndex = -1;
   }

   /**
    * Returns the item at currentIndex as last set by hasNext or fill.
    */
   public final LabelInfo current() {
      return this.items[this.currentIndex];
   }
}
