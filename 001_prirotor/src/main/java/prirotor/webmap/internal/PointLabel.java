/*
 * Places a text label around a fixed point, trying the candidate offsets of its LabelAnchor in
 * order. The constructor measures the text, wrapping it into lines when the anchor gives a wrap
 * width, and records the anchor point. tryPlace walks the offsets, testing each against the view
 * and against labels already placed. It can swap places with one overlapping label that is itself
 * allowed to move. On success it registers the label with the QuickLabeler and stores its final
 * position.
 */
package prirotor.webmap.internal;

import prirotor.labeler.QuickLabeler;
import prirotor.labeler.TextAccessor;

/**
 * Describes a text placement at a point, using a fixed ordering priority.
 */
public final class PointLabel extends LabelItem {
  private final int anchorX;
  private final int anchorY;

  /**
   * Labels a point with the given text, wrapping text longer than the anchor's wrap width.
   */
  public PointLabel(int cx, int cy, TextAccessor textAccessor, String label, short level, int order,
                    LabelAnchor placement, GeometryBuilder style) {
    this.label = label;
    this.level = level;
    this.owner = placement;
    this.order = order;
    this.style = style;
    int wrapWidth = placement.wrapWidth;
    final int[] wh = new int[2];
    if (wrapWidth == -1 || label.length() <= wrapWidth) {
      textAccessor.textSize(label, style, wh);
      minX = (short) wh[0];
      minY = (short) wh[1];
    }
    else {
      // Widths in this loop count characters, not pixels; measureLines measures the pixel size
      // afterwards.
      int maxW = wrapWidth;
      int lastW = 0;
      // break lines at spaces and after dashes
      String[] words = StringSplitter.split(this.label, ' ');
      StringBuffer acc = new StringBuffer();
      int a = 0;
      while (a < words.length) {
        String[] pieces = StringSplitter.split(words[a], '-');
        int b = 0;
        while (b < pieces.length) {
          int curW = pieces[b].length();
          boolean needSpace = (lastW != 0) && (b == 0);
          boolean needDash = (pieces.length > 1) && (b < (pieces.length - 1));
          // count the dash
          if (needDash) curW++;
          // A piece longer than the limit raises the limit, so after a newline it fits on its own
          // line and the loop always moves forward.
          if (curW > maxW) maxW = curW;
          lastW += needSpace ? curW + 1 : curW;
          if (lastW <= maxW) {
            if (needSpace) acc.append(" ");
            acc.append(pieces[b]);
            if (needDash) acc.append("-");
            b++;
            if (b == pieces.length) a++;
          }
          else {
            // The piece is not consumed; the same piece is tried again at the start of the new
            // line, without a space.
            lastW = 0;
            acc.append("\n");
          }
        }
      }
      label = acc.toString();
      this.label = label;
      measureLines(textAccessor);
    }
    anchorX = cx;
    // The vertical anchor is moved up by half the text height.
    anchorY = cy - (minY / 2);
    rank = anchorX;
    spanX = anchorY;
    spanY = rank + minX;
    extra = spanX;
  }

  private void measureLines(TextAccessor textAccessor) {
    // The width is the widest line and the height is the sum of the line heights.
    String[] split = StringSplitter.split(this.label, '\n');
    minY = 0;
    minX = 0;
    final int[] wh = new int[2];
    for (int a = 0; a < split.length; a++) {
      textAccessor.textSize(split[a], style, wh);
      if (minX < wh[0]) minX = (short) wh[0];
      minY += wh[1];
    }
  }

  public final void place(QuickLabeler labeler) {
  }

  public final boolean tryPlace(int order, QuickLabeler labeler, int index) {
    visible = true;
    boolean success = false;
    LabelItem movable = null;
    // The search for a movable overlapping label starts only after more than four attempts; the
    // recursive call passes -1, which turns it off.
    boolean shuffle = index > 4;
    int oldIndex = -1;
    boolean inside = false;
    // When the view restricts placement, out-of-view positions are skipped first.
    if (labeler.viewOptimization || labeler.strictlyInside) inside = true;
    for (int a = 0; a < owner.xIndex.length; a++) {
      rank = anchorX + owner.offsetX(minX, a);
      spanX = anchorY + owner.offsetY(minY, a);
      spanY = rank + minX;
      extra = spanX;
      // spanX is treated as the vertical middle, with the test box reaching half the height above
      // and below it.
      if (!inside || !labeler.isOutside(rank, spanX - minY / 2, spanY, spanX + minY / 2)) {
        if (shuffle) {
          // look for a single overlapping label that may be moved
          LabelItem item1 = this;
          LabelItem overlapping = null;
          LabelItem item;
          int b = 0;
          while (true) {
            if (b >= labeler.placedLabels.size) {
              // A single overlapping label is movable only when its isHidden returns true;
              // otherwise the position counts as blocked.
              item = overlapping != null && !overlapping.isHidden() ? item1 : overlapping;
              break;
            }
            LabelItem other = (LabelItem) labeler.placedLabels.elements[b];
            if (QuickLabeler.labelsOverlap(item1, other)) {
              // A second overlap, or an overlap with one of the first placedCount labels, blocks
              // this position outright.
              if ((overlapping != null) || (b < labeler.placedCount)) {
                item = item1;
                break;
              }
              overlapping = other;
            }
            b++;
          }
          movable = item;
          // nothing overlaps: the label fits here
          if (movable == null) {
            success = true;
            break;
          }
          if (movable != this) {
            // Remembers the position that the swap would take. Later positions are checked with
            // the plain overlap test and may still give a free spot.
            oldIndex = a;
            shuffle = false;
          }
          else movable = null;
        }
        else {
          if (!labeler.overlapsPlaced(this)) {
            success = true;
            break;
          }
        }
      }
      if (inside) {
        // Without strictlyInside, reaching the last position restarts the loop once with the view
        // check off.
        if (!labeler.strictlyInside && a == owner.xIndex.length - 1) {
          inside = false;
          a = -1;
        }
      }
    }
    boolean success1 = false;
    if (!success && movable != null) {
      // take the place of the overlapping label and try to place that one elsewhere
      labeler.replaceLabel(movable, this, order, true);
      movable.placed = false;
      this.placed = true;
      // back up the position of the moved label
      int xPos = movable.rank;
      int yPos = movable.spanY;
      int startY = movable.spanX;
      int endY = movable.extra;
      int width = movable.width;
      int height = movable.height;
      short flags = movable.flags;
      rank = anchorX + owner.offsetX(minX, oldIndex);
      spanX = anchorY + owner.offsetY(minY, oldIndex);
      spanY = rank + minX;
      extra = spanX;
      // Index -1 stops the moved label from shuffling others in turn.
      if (movable.tryPlace(order, labeler, -1)) {
        success1 = true;
        success = true;
      }
      else {
        movable.rank = xPos;
        movable.spanY = yPos;
        movable.spanX = startY;
        movable.extra = endY;
        movable.width = width;
        movable.height = height;
        movable.flags = flags;
        movable.visible = false;
        movable.placed = true;
      }
      // On failure the first swap is undone; the final flag tells replaceLabel whether the moved
      // label was placed.
      labeler.replaceLabel(this, movable, order, success1 ? false : true);
    }
    if (success) {
      this.visible = false;
      labeler.hideSameText(order, label);
      if (!success1) {
        // After a successful swap, replaceLabel has already put this label in the labeler's list.
        labeler.placeLabel(this);
      }
      // width and height are reused to hold the final left x and bottom y.
      width = rank;
      height = spanX + minY / 2;
      flags = 0;
      return true;
    }
    else {
      rank = anchorX;
      spanX = anchorY;
      spanY = rank + minX;
      extra = spanX;
      return false;
    }
  }

  public final boolean isHidden() {
    // A label with more than one candidate position reports true, which lets tryPlace move it
    // aside.
    return (owner.xIndex.length > 1) ? true : false;
  }

  public final boolean  overlaps(int x, int y, int x2, int y2) {
    // Tests only the anchor point, with inclusive edges.
    if ((anchorX >= x) && (anchorX <= x2) && (anchorY >= y) && (anchorY <= y2)) return true;
    return false;
  }
}
