/*
 * Places short text labels beside a line segment on screen, rotated to the segment's direction,
 * and skips labels that would overlap earlier ones. A place method picks the segment and an anchor
 * on it, both mapped through the layer's renderRange. A draw method then shifts the text from the
 * anchor to one side, reserves width from that side's budget and hands it to drawLabel.
 * Per-segment values stay cached until the segment changes, and placedBoxes is not cleared by this
 * class, so it collects boxes across segments.
 */
package prirotor.webmap.internal;

import java.awt.FontMetrics;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.misc.PointFunctions;

public final class LabelPlacer2 {
	public NamedFont fontSource;
	public int offset;
	public int gap;
	public int distance;
	public FontMetrics fontMetrics;

	private double heightX;
	private double heightY;
	private double gapX;
	private double gapY;
	private double sinAngle;
	private double cosAngle;
	private double angle;
	private double offsetX;
	private double offsetY;
	private boolean forward;
	/**
	 * Width still free on each side of the current segment: index 0 serves drawAlongLeft,
	 * drawAtEnd and drawFrontAlong, and index 1 serves drawAlongRight, drawAtStart and
	 * drawBackAlong.
	 */
	private int[] remaining = new int[2];
	/**
	 * Unmapped endpoints of the last segment, used by updateSegment to detect a new segment.
	 */
	private int[] lastSegment = new int[4];
	private int[] anchor = new int[2];
	/**
	 * Baselines of drawn labels as {x0, y0, x1, y1}; drawLabel tests each new label against all of
	 * them.
	 */
	public final ObjectList placedBoxes = new ObjectList();
	
	public LabelPlacer2(NamedFont fontSpecs, int distance, int gap) {
		this.fontSource = fontSpecs;
		this.distance = 7;
		this.gap = 4;
		this.offset = -1;
	}
	
	/**
	 * Every place method needs at least two points and a non-null fontMetrics; here the anchor is
	 * the integer midpoint of the first segment before mapping.
	 */
	public final void placeAtMiddle(PointArray points, HouseNumberLayer ts) {
		int x0 = points.getX(0);
		int y0 = points.getY(0);
		int x1 = points.getX(1);
		int y1 = points.getY(1);
		updateSegment(x0, y0, x1, y1, ts);
		ts.renderRange(new int[] { (x0 + x1) / 2, (y0 + y1) / 2 }, anchor);
	}
	
	public final void placeAtStart(PointArray points, HouseNumberLayer ts) {
		int x0 = points.getX(0);
		int y0 = points.getY(0);
		int x1 = points.getX(1);
		int y1 = points.getY(1);
		updateSegment(x0, y0, x1, y1, ts);
		ts.renderRange(new int[] { x0, y0 }, anchor);
	}

	public final void placeAtEnd(PointArray points, HouseNumberLayer ts) {
		int last = points.size();
		int x0 = points.getX(last - 2);
		int y0 = points.getY(last - 2);
		int x1 = points.getX(last - 1);
		int y1 = points.getY(last - 1);
		updateSegment(x0, y0, x1, y1, ts);
		ts.renderRange(new int[] { x1, y1 }, anchor);
	}

	/**
	 * Recomputes only when the endpoints change, so several labels on one segment share the side
	 * budgets. The angle comes from the mapped endpoints, and forward means the segment runs left
	 * to right on screen. Gap is a perpendicular shift by distance, offset is a shift along the
	 * line, and height is a perpendicular shift by the font height. For example, a mapped length
	 * of 100, an offset of 3 and a space width of 4 leave 100 - 6 - 4 = 90 pixels per side.
	 */
	private void updateSegment(int x0, int y0, int x1, int y1, HouseNumberLayer ts) {
		if (lastSegment[0] != x0 || lastSegment[1] != y0 || lastSegment[2] != x1 || lastSegment[3] != y1) {
			lastSegment[0] = x0;
			lastSegment[1] = y0;
			lastSegment[2] = x1;
			lastSegment[3] = y1;

			int[] start = new int[2];
			int[] end = new int[2];
			
			ts.renderRange(new int[] { x0, y0 }, start);
			ts.renderRange(new int[] { x1, y1 }, end);
			
			double dy = end[1] - start[1];
			double dx = end[0] - start[0];
			angle = Math.atan2(dy, dx);
			forward = start[0] < end[0];
			
			double sin = Math.sin(angle);
			double cos = Math.cos(angle);

			gapX = sin * distance;
			gapY = cos * distance;
			offsetX = cos * this.offset;
			offsetY = sin * this.offset;
			heightX = sin * fontMetrics.getHeight();
			heightY = cos * fontMetrics.getHeight();
			sinAngle = sin;
			cosAngle = cos;
			
			remaining[0] = remaining[1] = segmentLength(start, end) - 2 * offset - fontMetrics.charWidth(' ');
		}
	}

	/**
	 * Euclidean distance truncated to int; for example, (0,0) to (3,4) gives 5.
	 */
	private static int segmentLength(int[] a, int[] b) {
		return (int)Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]));
	}
	
	public final void drawAlongLeft(Graphics g, String text) {
		if (text.length() == 0 || !reserveSpace(text, 0)) {
			return;
		}

		// Moves the anchor to one side by distance and then centres the text. Forward text starts
		// half its width back along the line. Reversed text is drawn turned by pi, so it starts
		// half its width ahead and one font height across to land on the same side.
		int x = (int)(anchor[0] + gapX);
		int y = (int)(anchor[1] - gapY);
		
		int wt = fontMetrics.stringWidth(text);
		int dx;
		int dy;

		if (forward) { // forward 
			dx = (int)(x - cosAngle * wt / 2);
			dy = (int)(y - sinAngle * wt / 2);
		} else {
			dx = (int)((int)(x + heightX) + cosAngle * wt / 2);
			dy = (int)((int)(y - heightY) + sinAngle * wt / 2);
		}

		drawLabel(g, dx, dy, text);
	}

	public final void drawAlongRight(Graphics g, String text) {
		if (text.length() == 0 || !reserveSpace(text, 1)) {
			return;
		}

		int x = (int)(anchor[0] - gapX);
		int y = (int)(anchor[1] + gapY);
		
		int wt = fontMetrics.stringWidth(text);
		int dx;
		int dy;

		if (forward) {
			dx = (int)((int)(x - heightX) - cosAngle * wt / 2);
			dy = (int)((int)(y + heightY) - sinAngle * wt / 2);
		} else {
			dx = (int)(x + cosAngle * wt / 2);
			dy = (int)(y + sinAngle * wt / 2);
		}
		
		drawLabel(g, dx, dy, text);
	}

	public final void drawAtStart(Graphics g, String text) {
		if (text.length() == 0 || !reserveSpace(text, 1)) {
			return;
		}
		
		int x = (int)(anchor[0] - gapX + offsetX);
		int y = (int)(anchor[1] + gapY + offsetY);
		
		int wt = fontMetrics.stringWidth(text);
		int dx;
		int dy;

		if (forward) {
			dx = (int)(x - heightX);
			dy = (int)(y + heightY);
		} else {
			dx = (int)(x + cosAngle * wt);
			dy = (int)(y + sinAngle * wt);
		}

		drawLabel(g, dx, dy, text);
	}

	public final void drawAtEnd(Graphics g, String text) {
		if (text.length() == 0 || !reserveSpace(text, 0)) {
			return;
		}
		
		int x = (int)(anchor[0] + gapX + offsetX);
		int y = (int)(anchor[1] - gapY + offsetY);
		
		int wt = fontMetrics.stringWidth(text);
		int dx;
		int dy;
		
		if (forward) { // forward 
			dx = x;
			dy = y;
		} else {
			dx = (int)((int)(x + heightX) + cosAngle * wt);
			dy = (int)((int)(y - heightY) + sinAngle * wt);
		}

		drawLabel(g, dx, dy, text);
	}

	public final void drawBackAlong(Graphics g, String text) {
		if (text.length() == 0 || !reserveSpace(text, 1)) {
			return;
		}
		
		int x = (int)(anchor[0] - gapX - offsetX);
		int y = (int)(anchor[1] + gapY - offsetY);
		
		int wt = fontMetrics.stringWidth(text);
		int dx;
		int dy;
		
		if (forward) { // forward 
			dx = (int)((int)(x - heightX) - cosAngle * wt);
			dy = (int)((int)(y + heightY) - sinAngle * wt);
		} else {
			dx = x;
			dy = y;
		}

		drawLabel(g, dx, dy, text);
	}

	public final void drawFrontAlong(Graphics g, String text) {
		if (text.length() == 0 || !reserveSpace(text, 0)) {
			return;
		}
		
		int x = (int)(anchor[0] + gapX - offsetX);
		int y = (int)(anchor[1] - gapY - offsetY);
		
		int wt = fontMetrics.stringWidth(text);
		int dx;
		int dy;

		if (!forward) {
			dx = (int)(x + heightX);
			dy = (int)(y - heightY);
		} else {
			dx = (int)(x - cosAngle * wt);
			dy = (int)(y - sinAngle * wt);
		}

		drawLabel(g, dx, dy, text);
	}

	/**
	 * Width is taken before drawLabel's overlap test, so a label dropped for overlap still uses up
	 * its space. A label wider than what is left is refused, and the budget stays unchanged.
	 */
	private boolean reserveSpace(String text, int index) {
		int width = fontMetrics.stringWidth(text);
		
		if (width > remaining[index]) {
			return false;
		} else {
			remaining[index] -= width;
			return true;
		}
	}
	
	/**
	 * Builds the label's baseline from dx, dy shifted half a font height across the line and
	 * extended by the text width in the drawing direction. It is tested against every placed box,
	 * using half the font height and half of each segment length, and any overlap drops the label.
	 * Otherwise the box is recorded and the text is drawn rotated around dx, dy, adding pi when
	 * not forward, and the rotation is undone afterwards.
	 */
	private void drawLabel(Graphics g, int dx, int dy, String text) {
		int wt = fontMetrics.stringWidth(text);

		int x0 = 0;		
		int y0 = 0; 
		int x1 = 0;		
		int y1 = 0; 
		
		if (forward) {
			x0 = (int)(dx + heightX / 2);
			y0 = (int)(dy - heightY / 2);
			x1 = (int)(x0 + cosAngle * wt);
			y1 = (int)(y0 + sinAngle * wt);
		} else {
			x0 = (int)(dx - heightX / 2);
			y0 = (int)(dy + heightY / 2);
			x1 = (int)(x0 - cosAngle * wt);
			y1 = (int)(y0 - sinAngle * wt);
		}

		int overlap = 0;
		for (int i = 0, length = segmentLength(new int[] {x0, y0}, new int[] {x1, y1}) / 2, fontHalf = fontMetrics.getHeight() / 2; i < placedBoxes.size; i++) {
			int[] ls = (int[])placedBoxes.elements[i];
			int[] ks = new int[] { ls[0], ls[1] };
			int[] ke = new int[] { ls[2], ls[3] };
			if (PointFunctions.extendedSegmentsOverlap(x0, y0, x1, y1, fontHalf, length, ks[0], ks[1], ke[0], ke[1], fontHalf, segmentLength(ks, ke) / 2)) {
				overlap = 1;
				break;
			}
		}
		
		if (overlap == 0) {
			placedBoxes.push(new int[] {x0, y0, x1, y1});
		}
		
		if (overlap != 0) {
			return;
		}

		double angle = forward
			? this.angle
			: this.angle + Math.PI
		;
	
		PlatformSpecifics.rotate(g, angle, dx, dy);
		g.drawString(text, dx, dy);
		PlatformSpecifics.rotate(g, -angle, dx, dy);
	}
	
}
