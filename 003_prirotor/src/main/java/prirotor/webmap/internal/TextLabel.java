/*
 * Builds a text label around a fixed anchor and searches the positions of its LabelPlacement for
 * one that avoids labels the QuickLabeler has already placed. The text may be word-wrapped first.
 * The constructor measures the text and stores the anchor. tryPlace moves the box through the
 * positions, may push one overlapping label elsewhere, and on success reports the label to the
 * labeler. During the search the inherited width and height fields hold the box's left x and
 * centre y, extraSlots its right edge, and level a copy of its y.
 */
package prirotor.webmap.internal;

import prirotor.labeler.QuickLabeler;
import prirotor.labeler.TextAccessor;

/**
 * Text label that tries the positions of its LabelPlacement.
 */
public final class TextLabel extends AbstractLabel {

	/* Anchor point */
	private final int anchorX;

	private final int anchorY;

	public TextLabel(int screenX, int screenY, TextAccessor accessor,
			String val, short priority, int group, LabelPlacement placement,
			GeometrySink icon) {
		this.text = val;
		this.priority = priority;
		this.style = placement;
		this.group = group;
		this.icon = icon;

		/* Used to reduce complexity of wrapping algorithm */
		int minLength = placement.minLength;

		// A minLength of -1, or text no longer than it, is measured as one line; rank gets the
		// width and row the height.
		if (minLength == -1 || text.length() <= minLength) {
			int[] out = new int[2];
			accessor.textSize(text, icon, out);
			this.rank = (short) out[0];
			this.row = (short) out[1];
		} else {
			// Greedy wrap on spaces and hyphens with a limit of minLength characters, raised to
			// the longest segment. For minLength 10, north east-side road becomes three lines,
			// north, east-side and road, since east- would end at column 11 and road at 14.
			String[] words = StringSplitter.split(this.text, ' ');

			int maxWidth = minLength, temp, posX = 0;
			StringBuffer newText = new StringBuffer();
			int j = 0;
			while (j < words.length) {
				String[] segments = StringSplitter.split(words[j], '-');

				int k = 0;
				while (k < segments.length) {

					temp = segments[k].length();

					// A space is written only before the first segment of a word that is not at a
					// line start; every segment but the last keeps its hyphen.
					boolean space = posX != 0 && k == 0;
					boolean hyphen = segments.length > 1
							&& k < segments.length - 1;

					if (hyphen) ++temp;
					if (temp > maxWidth) maxWidth = temp;

					posX += space ? temp + 1 : temp;
					if (posX <= maxWidth) {
						if (space) newText.append(" ");
						newText.append(segments[k]);
						if (hyphen) {
							newText.append("-");
						}
						k++;
						if (k == segments.length) {
							j++;
						}
					} else {
						// Retry the same segment on a new line
						newText.append("\n");
						posX = 0;
					}
				}
			}

			this.text = newText.toString();

			wrapLines(accessor);
		}

		/* Snap label to anchor point */
		this.anchorX = screenX;
		// The anchor y is moved up by half the text height.
		this.anchorY = screenY - this.row / 2;

		this.width = anchorX;
		this.height = anchorY;

		this.extraSlots = width + rank;
		this.level = height;
	}

	/**
	 * Sets rank to the widest line and row to the sum of the line heights.
	 */
	private void wrapLines(TextAccessor accessor) {
		String[] result = StringSplitter.split(text, '\n');

		this.row = 0;
		this.rank = 0;

		int[] out = new int[2];
		for (int i = 0; i < result.length; i++) {
			accessor.textSize(result[i], icon, out);

			if (this.rank < out[0]) {
				this.rank = (short) out[0];
			}
			this.row += out[1];
		}
	}


	public final void place(QuickLabeler labeler) {
	}

	/**
	 * Tries to place the label and returns whether it was placed.
	 */
	public final boolean tryPlace(int width, QuickLabeler labeler, int maxDepth) {

		// Stays true if no position works and is cleared on success.
		visible = true;

		boolean fits = false;
		AbstractLabel overlap = null, bestCandidate = null;

		/*
		 * If the maxDepth is > 4, try to swap with a single overlapping label
		 */
		boolean avoidDuplicates = maxDepth > 4;
		boolean viewOpt = labeler.viewOptimization;
		boolean strict = false;
		int bestIndex = -1;

		/* First try only positions inside the view */
		if (labeler.strictlyInside || viewOpt) {
			strict = true;
		}

		int size;
		for (int i = 0, limit = (size = this.style.xIndex.length); i < limit; ++i) {

			this.width = anchorX + this.style.computeX(rank, i);

			this.height = anchorY + this.style.computeY(row, i);

			this.extraSlots = this.width + rank;
			this.level = this.height;

			// The tested box runs from width to extraSlots across and spans row/2 above and below
			// height.
			if (strict == false || labeler.isRectOutside(this.width, this.height
					- (row / 2), this.extraSlots, this.height + (row / 2)) == false) {

				if (avoidDuplicates) {
					/*
					 * Blocked if it overlaps an early placed label or more
					 * than one label; a single movable label is a candidate
					 */
					AbstractLabel found = null;
					int k = 0;
					while (true) {
						if (k >= labeler.placedLabels.size) {
							// No overlap leaves overlap null, and one overlap with a label whose
							// isBlocked() returns true makes that label the swap candidate.
							// Anything else blocks this position.
							overlap = found != null && !found.isBlocked() ? this : found;
							break;
						}
						AbstractLabel other = (AbstractLabel) labeler.placedLabels.elements[k];
						if (QuickLabeler.labelsOverlap(this, other)) {
							// Any overlap with one of the first placedCount labels, or a second
							// overlap, blocks the position.
							if (found != null || k < labeler.placedCount) {
								overlap = this;
								break;
							}
							found = other;
						}
						k++;
					}

					bestCandidate = overlap;
					if (overlap == null) {
						fits = true;
						break;
					}
					if (bestCandidate != this) {
						// Only the first swap candidate is kept; later positions use the plain
						// overlap test.
						avoidDuplicates = false;
						bestIndex = i;
					} else {
						bestCandidate = null;
					}
				} else {
					if (labeler.overlapsPlaced(this) == false) {
						fits = true;
						break;
					}
				}
			}

			// Without view optimisation, a strict pass that ends unplaced restarts once with every
			// position allowed; with it, only positions inside the view are ever tried.
			if (strict && !labeler.viewOptimization && i == size - 1) {
				i = -1;
				strict = false;
			}
		}

		int swapped = 0;

		if (fits == false && bestCandidate != null) {
			// The width parameter shadows the field here.
			labeler.swapLabels(bestCandidate, this, width, true);

			// Make it so it can be swapped again if needed
			bestCandidate.hidden = false;
			this.hidden = true;

			// The candidate's geometry is saved so it can be put back if it finds no other spot.
			int savex = bestCandidate.width;
			int savew = bestCandidate.extraSlots;
			int savey = bestCandidate.height;
			int saveh = bestCandidate.level;
			int saverank = bestCandidate.x;
			int savelevel = bestCandidate.y;
			short saveangle = bestCandidate.angle;

			this.width = anchorX + this.style.computeX(rank, bestIndex);

			this.height = anchorY + this.style.computeY(row, bestIndex);

			this.extraSlots = this.width + rank;
			this.level = this.height;

			/* Try to move old label */
			if (bestCandidate.tryPlace(width, labeler, -1)) {
				fits = true;
				swapped = 1;
			} else {
				bestCandidate.width = savex;
				bestCandidate.extraSlots = savew;
				bestCandidate.height = savey;
				bestCandidate.level = saveh;
				bestCandidate.x = saverank;
				bestCandidate.y = savelevel;
				bestCandidate.angle = saveangle;

				/* Restore old position */
				bestCandidate.visible = false;
				bestCandidate.hidden = true;
			}

			labeler.swapLabels(this, bestCandidate, width, fits == false);
		}

		if (fits == false) {
			// A failed label is returned to its anchor position.
			this.width = anchorX;
			this.height = anchorY;
			this.extraSlots = this.width + rank;
			this.level = this.height;

			return false;
		} else {
			visible = false;
			labeler.hideDuplicateLabels(width, text);

			// After a successful swap this label is not passed to markPlaced here.
			if (swapped == 0) {
				labeler.markPlaced(this);
			}
			// x becomes the left edge and y the box's larger-y edge.
			this.x = this.width;
			this.y = this.height + row / 2;
			this.angle = 0;
			return true;
		}
	}
  
  public final boolean isBlocked() {
    // True when the placement has more than one position, which is what allows an overlapping
    // label to be chosen for a swap.
    return this.style.xIndex.length > 1;
  }

	public final boolean fits(int rect_x, int rect_y, int rect_width, int rect_height) {
		// The third and fourth arguments are inclusive upper bounds, not sizes: the anchor must
		// lie within rect_x..rect_width and rect_y..rect_height.
		return anchorX >= rect_x && anchorX <= rect_width && anchorY >= rect_y
				&& anchorY <= rect_height;
	}
}
