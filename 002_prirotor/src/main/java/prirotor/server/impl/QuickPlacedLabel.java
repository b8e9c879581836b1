/*
 * Point label for QuickLabeler. The constructor wraps and measures the text and fixes the anchor
 * half the text height above the point. tryPlace then walks the ranked positions of its
 * LabelPlacement, taking the first free one or displacing one movable label in the way. layer and
 * rank hold the text width and height. boxWidth holds the box's right-edge x, and boxHeight
 * repeats boxY.
 */
package prirotor.server.impl;

import prirotor.GeoObject;
import prirotor.labeler.QuickLabeler;
import prirotor.labeler.TextAccessor;

public final class QuickPlacedLabel extends LabelCandidate {

   private final int anchorX;
   private final int anchorY;


   /**
    * Constructor
    */
   public QuickPlacedLabel(int pointX, int pointY, TextAccessor textAccessor, String text, short style, int score, LabelPlacement labelStyle, GeoObject geoObject) {
      this.text = text;
      this.style = style;
      this.labelStyle = labelStyle;
      this.sortKey = score;
      this.geoObject = geoObject;

      int maxLineLength = labelStyle.maxLineLength;
      int size[] = new int[2];

      // reformat the labels, breaking lines at spaces and hyphens
      if (maxLineLength != -1 && text.length() > maxLineLength) {
         int newMax = maxLineLength;
         String words[] = Strings.split(this.text, ' ');
         int lineLength = 0;
         StringBuffer buf = new StringBuffer();
         int i = 0;

         while (i < words.length) {
            String parts[] = Strings.split(words[i], '-');
            int j = 0;

            while (j < parts.length) {
               int plen = parts[j].length();
               boolean addSpace = lineLength != 0 && j == 0 ? true : false;
               // A space is counted only before the first part of a word on a non-empty line, and
               // a trailing hyphen counts toward its own part.
               boolean addHyphen = parts.length > 1 && j < parts.length - 1 ? true : false;

               if (addHyphen) {
                  plen++;
               }
               // A part longer than the limit raises the limit to its own length, so it fits alone
               // on a fresh line instead of wrapping forever. Later lines keep the raised limit.
               if (plen > newMax) {
                  newMax = plen;
               }
               lineLength += (addSpace ? plen + 1 : plen);
               if (lineLength <= newMax) {
                  if (addSpace) {
                     buf.append(" ");
                  }
                  buf.append(parts[j]);
                  if (addHyphen) {
                     buf.append("-");
                  }
                  j++;
                  if (j == parts.length) {
                     i++;
                  }
               } else {
                  // Neither i nor j advances here, so the same part is retried on the new line
                  // without a leading space.
                  buf.append("\n");
                  lineLength = 0;
               }
            }
         }
         this.text = buf.toString();
         measureLines(textAccessor);
      } else {
         textAccessor.textSize(text, geoObject, size);
         layer = (short) size[0];
         rank = (short) size[1];
      }

      // compute the anchor
      anchorX = pointX;
      // With pointY 100 and rank 20, anchorY is 90.
      anchorY = pointY - rank / 2;
      boxX = anchorX;
      boxY = anchorY;
      boxWidth = boxX + layer;
      boxHeight = boxY;
   }


   /**
    * Measure the width and height of the (possibly multiline) label
    */
   private void measureLines(TextAccessor textAccessor) {
      String lines[] = Strings.split(text, '\n');
      rank = 0;
      layer = 0;

      int size[] = new int[2];

      for (int i = 0; i < lines.length; i++) {
         textAccessor.textSize(lines[i], geoObject, size);
         if (layer < size[0]) {
            layer = (short) size[0];
         }
         rank += size[1];
      }
   }


   @Override
   public final void place(QuickLabeler labeler) {
      // don't do anything for points
   }


   /**
    * Try to place a label in the lowest score position
    */
   @Override
   public final boolean tryPlace(int score, QuickLabeler labeler, int moveLimit) {
      // visible stays set for the whole attempt and is cleared only on success, so a failed call
      // leaves it set.
      visible = true;
      boolean placed = false;
      LabelCandidate toReplace = null;
      int chosenPosition = -1;
      // Another label may be moved only when moveLimit is above 4. The nested tryPlace below
      // passes -1, so a displaced label never pushes a third one.
      boolean move = moveLimit > 4;

      // try each position
      boolean viewOpt = labeler.viewOptimization || labeler.strictlyInside;

      // Positions come in LabelPlacement's ranked order. For CORNER with adjustUnit 0, entry 0
      // gives boxX = anchorX and boxY = anchorY, and entry 1 puts the box one full width to the
      // left.
      for (int i = 0; i < labelStyle.bestXIndex.length; i++) {
         boxX = anchorX + labelStyle.xPosition(layer, i);
         boxY = anchorY + labelStyle.yPosition(rank, i);
         boxWidth = boxX + layer;
         boxHeight = boxY;

         // With viewOpt on, a position is skipped when the box, spanning rank/2 above and below
         // boxY, lies outside the view.
         if (!viewOpt || !labeler.isOutsideRect(boxX, boxY - rank / 2, boxWidth, boxY + rank / 2)) {
            if (move) {
               // look for a single movable label in the way; this label itself means "not movable"
               LabelCandidate found = null;
               LabelCandidate toProcess;
               int j = 0;

               // Scans the placed labels. An overlap with any of the first placedCount labels, or
               // a second overlap, marks the position unusable by setting toProcess to this. A
               // single overlap is movable only if that label is optional, and no overlap at all
               // leaves toProcess null.
               while (true) {
                  if (j >= labeler.placedLabels.size()) {
                     toProcess = found != null && !found.isOptional() ? this : found;
                     break;
                  }
                  LabelCandidate other = (LabelCandidate) labeler.placedLabels.get(j);

                  if (QuickLabeler.overlaps(this, other)) {
                     if (found != null || j < labeler.placedCount) {
                        toProcess = this;
                        break;
                     }
                     found = other;
                  }
                  j++;
               }
               toReplace = toProcess;
               if (toProcess == null) {
                  // nothing in the way, so just place it
                  placed = true;
                  break;
               }
               // The first movable conflict is remembered along with its position, and moving is
               // switched off. Later positions then accept only a free spot, and a free spot found
               // later wins over the displacement.
               if (toReplace != this) {
                  move = false;
                  chosenPosition = i;
               } else {
                  toReplace = null;
               }
            } else {
               if (!labeler.overlapsPlaced(this)) {
                  placed = true;
                  break;
               }
            }
         }
         // After the last position, a viewOpt run that is not strictlyInside restarts at 0 with
         // the view test off, since i = -1 becomes 0 after the loop increment. With strictlyInside
         // set there is no second round.
         if (viewOpt && !labeler.strictlyInside && i == labelStyle.bestXIndex.length - 1) {
            i = -1;
            viewOpt = false;
         }
      }

      // try to move the old label out of the way
      boolean replaced = false;

      if (!placed && toReplace != null) {
         // remove from the guiding datastructures
         labeler.replaceLabel(toReplace, this, score, true);
         toReplace.placed = false;
         this.placed = true;

         // save label state
         int lx1 = toReplace.boxX;
         int lx2 = toReplace.boxWidth;
         int ly1 = toReplace.boxY;
         int ly2 = toReplace.boxHeight;
         int cx = toReplace.width;
         int cy = toReplace.height;
         short angle = toReplace.flags;

         boxX = anchorX + labelStyle.xPosition(layer, chosenPosition);
         boxY = anchorY + labelStyle.yPosition(rank, chosenPosition);
         boxWidth = boxX + layer;
         boxHeight = boxY;

         // A moveLimit of -1 disables moving in the nested call.
         if (toReplace.tryPlace(score, labeler, -1)) {
            placed = true;
            replaced = true;
         } else {
            // failed to place and reverse to original state
            toReplace.boxX = lx1;
            toReplace.boxWidth = lx2;
            toReplace.boxY = ly1;
            toReplace.boxHeight = ly2;
            toReplace.width = cx;
            toReplace.height = cy;
            toReplace.flags = angle;
            toReplace.visible = false;
            toReplace.placed = true;
         }
         // replaceLabel is called again with the roles swapped, whether or not the move worked.
         // Its last argument is true only when the displaced label could not be re-placed.
         labeler.replaceLabel(this, toReplace, score, !placed);
      }
      if (!placed) {
         boxX = anchorX;
         boxY = anchorY;
         boxWidth = boxX + layer;
         boxHeight = boxY;
         return false;
      } else {
         // put at the current box location
         visible = false;
         // addPlaced is skipped when this label came in through replaceLabel. width and height
         // then take the box x and boxY + rank/2. For CORNER entry 0 that is the original point:
         // with pointY 100 and rank 20, 90 + 10 = 100.
         labeler.hideDuplicates(score, text);
         if (!replaced) {
            labeler.addPlaced(this);
         }
         width = boxX;
         height = boxY + rank / 2;
         flags = 0;
         return true;
      }
   }


   /**
    * Is this label optional?
    */
   @Override
   public final boolean isOptional() {
      // A placement with a single position, such as CENTER_FIX, makes a label non-optional, and
      // tryPlace never displaces a non-optional label.
      return labelStyle.bestXIndex.length > 1;
   }


   /**
    * Is the anchor within the specified rectangle?
    */
   @Override
   public final boolean fitsIn(int x1, int y1, int x2, int y2) {
      // The test is inclusive and checks only the anchor, not the box.
      return anchorX >= x1 && anchorX <= x2 && anchorY >= y1 && anchorY <= y2;
   }

}
