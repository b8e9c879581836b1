/*
 * Draws text labels beside one segment of a polyline, rotated to the segment's angle and offset to
 * either side of it. A caller runs init first to get font metrics. Next, one of the place*Label
 * methods converts the segment and an anchor point from display to dataset coordinates and
 * precomputes offsets. Any of the draw methods can then follow. Each side of the segment has a
 * width budget that every label drawn on it uses up, and each drawn label's box is kept in
 * placedBoxes, so a later label that would overlap it is not drawn, whichever segment it belongs
 * to.
 */
package prirotor.server.impl;

import java.awt.FontMetrics;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.misc.ObjectArray;
import prirotor.misc.PointFunctions;

 /**
  * Places labels along line segments. Labels that would overlap a previously
  * placed label are skipped.
 */
public final class LabelPlacer2 {

  /**
   * Values recomputed by setSegment: offset is offsetDistance perpendicular to the segment,
   * spacing is gap along it, ascent is the font height perpendicular to it, dir is the unit
   * direction, and angle comes from atan2 in radians.
   */
  private double offsetX, offsetY, spacingX, spacingY, ascentX, ascentY, dirX, dirY, angle;
  /**
   * True when the segment runs toward larger x in dataset coordinates; it decides which way text
   * is rotated and shifted.
   */
  private boolean flipped;
  /**
   * Indices into remainingSpace: the above placements and drawCentered draw from START_SIDE, and
   * the below and mid-along ones from END_SIDE.
   */
  private final int START_SIDE = 0, END_SIDE = 1;
  /**
   * remainingSpace is the width left on each side, lastSegment holds the display coordinates of
   * the last segment set, and anchorPoint holds the dataset coordinates of the current anchor.
   */
  private int[] remainingSpace = new int[2], lastSegment = new int[4], anchorPoint = new int[2];

  /**
   * Each entry is an int[4] x0, y0, x1, y1 baseline of a drawn label; entries persist across
   * segments and are only appended to here.
   */
  public final ObjectArray placedBoxes = new ObjectArray();

  /**
    * The font to be used.
    */
  public NamedFont context;

  /**
    * Anchor point for placement.
    */
  public int anchor;

  /**
    * Gap along the line direction.
    */
  public int gap;

  /**
    * Offset perpendicular to the line.
    */
  public int offsetDistance;

  /**
    * FontMetrics used.
    */
  public FontMetrics metrics;

  /**
    * Creates a LabelPlacer with offset distance 7, anchor 4 and gap -1.
    * The size and style arguments are not used.
    */
  public LabelPlacer2(NamedFont context, int fontSize, int fontStyle) {
    this.context = context;
    this.offsetDistance = 7;
    this.anchor = 4;
    this.gap = -1;
  }

  // Public methods

  /**
   * Sets the font on the graphics and takes the metrics of it.
   */
  public final void init(Graphics g) {
    g.setFont(context.font);
    // Metrics must be set before any place*Label call, because setSegment reads the font height
    // and the width of a space.
    metrics = g.getFontMetrics();
  }

  public final void placeMidLabel(PointArray points, LineLabelLayer dataset) {
    // Only the first two points are used; the anchor is their integer midpoint.
    final int x0 = points.getX(0), y0 = points.getY(0), x1 = points.getX(1), y1 = points.getY(1);
    setSegment(x0, y0, x1, y1, dataset);
    dataset.displayToDataset(new int[] { (x0+x1)/2, (y0+y1)/2 }, anchorPoint);
  }

  public final void placeStartLabel(PointArray points, LineLabelLayer dataset) {
    final int x0 = points.getX(0), y0 = points.getY(0), x1 = points.getX(1), y1 = points.getY(1);
    setSegment(x0, y0, x1, y1, dataset);
    dataset.displayToDataset(new int[] {x0, y0}, anchorPoint);
  }

  public final void placeEndLabel(PointArray points, LineLabelLayer dataset) {
    // Needs at least two points; the last pair defines the segment, and the anchor is its end
    // point.
    final int n = points.size(),
              x0 = points.getX(n-2), y0 = points.getY(n-2), x1 = points.getX(n-1), y1 = points.getY(n-1);
    setSegment(x0, y0, x1, y1, dataset);
    dataset.displayToDataset(new int[] { x1, y1 }, anchorPoint);
  }

  private void setSegment(int x0, int y0, int x1, int y1, LineLabelLayer dataset) {
    // Repeating the same display segment keeps the earlier geometry and remaining space, so
    // several labels on one segment share one budget.
    if (isSameSegment(x0, y0, x1, y1)) return;
    rememberSegment(x0, y0, x1, y1);
    int[] start = new int[2], end = new int[2];
    dataset.displayToDataset(new int[] {x0, y0}, start);
    dataset.displayToDataset(new int[] {x1, y1}, end);
    final double dy = end[1]-start[1], dx = end[0]-start[0];
    angle = Math.atan2(dy, dx);
    flipped = start[0] < end[0];
    final double sine = Math.sin(angle), cosine = Math.cos(angle);
    offsetX = sine*offsetDistance;
    offsetY = cosine*offsetDistance;
    spacingX = cosine*gap;
    spacingY = sine*gap;
    ascentX = sine*metrics.getHeight();
    ascentY = cosine*metrics.getHeight();
    dirX = cosine;
    dirY = sine;
    // Both sides get the segment length less twice the gap and one space width; e.g. length 100,
    // gap -1 and a space 4 wide give 100+2-4 = 98 per side.
    remainingSpace[START_SIDE] = remainingSpace[END_SIDE] = distance(start, end)-2*gap-metrics.charWidth(' ');
  }

  private boolean isSameSegment(int x0, int y0, int x1, int y1) {
    return lastSegment[0] == x0 && lastSegment[1] == y0 && lastSegment[2] == x1 && lastSegment[3] == y1;
  }

  private void rememberSegment(int x0, int y0, int x1, int y1) {
    lastSegment[0] = x0;
    lastSegment[1] = y0;
    lastSegment[2] = x1;
    lastSegment[3] = y1;
  }

  private static int distance(int[] point0, int[] point1) {
    return (int) Math.sqrt((point0[0]-point1[0])*(point0[0]-point1[0])+
        (point0[1]-point1[1])*(point0[1]-point1[1]));
  }

  public final void drawStartAbove(Graphics g, String label) {
    // Space is reserved before the overlap test, so a label skipped for overlap still uses up its
    // side's width.
    if (label.length() == 0 || !reserveSpace(label, START_SIDE)) return;
    int x = (int) (anchorPoint[0]+offsetX);
    int y = (int) (anchorPoint[1]-offsetY);
    final int labelLength = metrics.stringWidth(label);
    // Flipped text runs along dir, so stepping back half its width centres it on the anchor.
    // Otherwise the text runs against dir, so the start moves forward half a width and by the font
    // height across the line.
    if (flipped) {
      x = (int) (x-0.50*dirX*labelLength);
      y = (int) (y-0.50*dirY*labelLength);
    }
    else {
      x = (int) (x+ascentX);
      y = (int) (y-ascentY);
      x = (int) (x+0.50*dirX*labelLength);
      y = (int) (y+0.50*dirY*labelLength);
    }
    drawRotatedString(g, x, y, label);
  }

  public final void drawStartBelow(Graphics g, String label) {
    if (label.length() == 0 || !reserveSpace(label, END_SIDE)) return;
    int x = (int) (anchorPoint[0]-offsetX);
    int y = (int) (anchorPoint[1]+offsetY);
    final int labelLength = metrics.stringWidth(label);
    if (flipped) {
      x = (int) (x-ascentX);
      y = (int) (y+ascentY);
      x = (int) (x-0.50*dirX*labelLength);
      y = (int) (y-0.50*dirY*labelLength);
    }
    else {
      x = (int) (x+0.50*dirX*labelLength);
      y = (int) (y+0.50*dirY*labelLength);
    }
    drawRotatedString(g, x, y, label);
  }

  public final void drawMidAlong(Graphics g, String label) {
    if (label.length() == 0 || !reserveSpace(label, END_SIDE)) return;
    // Starts past the anchor by the gap along the line, on the below side.
    int x = (int) (anchorPoint[0]-offsetX+spacingX);
    int y = (int) (anchorPoint[1]+offsetY+spacingY);
    final int labelLength = metrics.stringWidth(label);
    if (flipped) {
      x = (int) (x-ascentX);
      y = (int) (y+ascentY);
    }
    else {
      // Unflipped text runs against dir, so the start moves a full label width forward and the
      // text ends near the anchor.
      x = (int) (x+dirX*labelLength);
      y = (int) (y+dirY*labelLength);
    }
    drawRotatedString(g, x, y, label);
  }

  public final void drawCentered(Graphics g, String label) {
    if (label.length() == 0 || !reserveSpace(label, START_SIDE)) return;
    int x = (int) (anchorPoint[0]+offsetX+spacingX);
    int y = (int) (anchorPoint[1]-offsetY+spacingY);
    if (!flipped) {
      x = (int) (x+ascentX);
      y = (int) (y-ascentY);
      final int labelLength = metrics.stringWidth(label);
      x = (int) (x+dirX*labelLength);
      y = (int) (y+dirY*labelLength);
    }
    drawRotatedString(g, x, y, label);
  }

  public final void drawEndBelow(Graphics g, String label) {
    if (label.length() == 0 || !reserveSpace(label, END_SIDE)) return;
    // The gap is applied backward from the anchor; flipped text is moved back a full width so it
    // ends near the anchor.
    int x = (int) (anchorPoint[0]-offsetX-spacingX);
    int y = (int) (anchorPoint[1]+offsetY-spacingY);
    final int labelLength = metrics.stringWidth(label);
    if (flipped) {
      x = (int) (x-ascentX);
      y = (int) (y+ascentY);
      x = (int) (x-dirX*labelLength);
      y = (int) (y-dirY*labelLength);
    }
    drawRotatedString(g, x, y, label);
  }

  public final void drawEndAbove(Graphics g, String label) {
    if (label.length() == 0 || !reserveSpace(label, START_SIDE)) return;
    int x = (int) (anchorPoint[0]+offsetX-spacingX);
    int y = (int) (anchorPoint[1]-offsetY-spacingY);
    final int labelLength = metrics.stringWidth(label);
    if (!flipped) {
      x = (int) (x+ascentX);
      y = (int) (y-ascentY);
    }
    else {
      x = (int) (x-dirX*labelLength);
      y = (int) (y-dirY*labelLength);
    }
    drawRotatedString(g, x, y, label);
  }

  private boolean reserveSpace(String label, int side) {
    final int labelLength = metrics.stringWidth(label);
    // A label wider than what is left on its side is refused, and nothing is deducted.
    if (labelLength > remainingSpace[side]) return false;
    remainingSpace[side] -= labelLength;
    return true;
  }

  private void drawRotatedString(Graphics g, int x, int y, String label) {
    if (this.isOverlapping(x, y, label)) return;
    // Unflipped segments are turned an extra half turn, so their text runs against dir, which is
    // the direction isOverlapping assumes for them.
    double theAngle = flipped ? this.angle : this.angle+Math.PI;
    // drawScaled is called with the angle around the draw point before drawing, and with the
    // negated angle afterwards.
    PlatformFacade.drawScaled(g, theAngle, x, y);
    g.drawString(label, x, y);
    PlatformFacade.drawScaled(g, -theAngle, x, y);
  }

  private boolean isOverlapping(int x, int y, String label) {
    final int labelLength = metrics.stringWidth(label);
    int x0, y0, x1, y1;
    if (flipped) {
      // The box runs along the label's middle: half the font height off the baseline and one label
      // width long, forward for flipped text and backward otherwise.
      x0 = (int) (x+ascentX/2);
      y0 = (int) (y-ascentY/2);
      x1 = (int) (x0+labelLength*dirX);
      y1 = (int) (y0+labelLength*dirY);
    }
    else {
      x0 = (int) (x-ascentX/2);
      y0 = (int) (y+ascentY/2);
      x1 = (int) (x0-labelLength*dirX);
      y1 = (int) (y0-labelLength*dirY);
    }
    final int labelBoxWidth = distance(new int[]{x0, y0}, new int[]{x1, y1})/2, cornerRadius = metrics.getHeight()/2;
    boolean overlap = false;
    for (int i=0; i<placedBoxes.size(); i++) {
      int[] r = (int[]) placedBoxes.get(i);
      final int boxWidth = distance(new int[]{r[0], r[1]}, new int[]{r[2], r[3]})/2;
      // Each stored box is passed with half the font height and half its own length, matching how
      // the new label's box is passed.
      if (PointFunctions.extendedSegmentsOverlap(x0, y0, x1, y1, cornerRadius, labelBoxWidth, r[0], r[1], r[2], r[3], cornerRadius, boxWidth)) {
        overlap = true;
        break;
      }
    }
    // Only a label that fits is recorded, so this test also marks its box as taken.
    if (!overlap) placedBoxes.add(new int[]{x0, y0, x1, y1});
    return overlap;
  }

  public final void setAnchor(int a) {
    this.anchor = a;
    this.gap = -1;
  }
}
