package prirotor.labeler;

import java.util.Arrays;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.ObjectArray;
import prirotor.misc.PointFunctions;
import prirotor.server.impl.LabelCandidate;
import prirotor.server.impl.LabelFilter;
import prirotor.server.impl.LabelFilterBase;
import prirotor.server.impl.LabelPlacement;
import prirotor.server.impl.LineLabel;
import prirotor.server.impl.QuickPlacedLabel;

/**
 * A more intelligent labeler, which tries more than one placement location and tries to select
 * label candidates in an order which minimizes overlap
 */
public class QuickLabeler extends Labeler {
	/**
	 * Labeling working set
	 */
	/** Input labels */
	private final ObjectArray labels = new ObjectArray();
	/** Labels that were placed so far */
	public final ObjectArray placedLabels = new ObjectArray();

	/**
	 * Data set bounds
	 */
	private boolean stale = true;
	/**
	 * Label region bounds in integer coordinates, set by setBounds; isOutside and the border
	 * partitioning read them.
	 */
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;

	/**
	 * Configuration
	 */
	/** view optimization, forced on by strictlyInside */
	public boolean viewOptimization = true;
	/** label objects only when completely inside view */
	public boolean strictlyInside = false;
	/** enable special placement of labels along borders */
	private int borderWidth = 0;
	/** enable special placement of labels along borders */
	private int borderHeight = 0;

	/** number of successfully placed labels in current attempt */
	public int placedCount = 0;
	/** number of candidates in current label set */
	private int candidateCount = 0;

	public int tryMode = 5;
	
	@Override
	public final void configure(ConfigNode cfg) {
		super.configure(cfg);
		tryMode = cfg.getValue("tryMode", tryMode);
		viewOptimization = cfg.getValue("viewOptimization", viewOptimization);
		strictlyInside = cfg.getValue("strictlyInside", strictlyInside);
		// Applied after reading viewOptimization so a configured false cannot override
		// strictlyInside.
		if (strictlyInside)
			this.viewOptimization = true;
		borderWidth = cfg.getValue("borderWidth", borderWidth);
		borderHeight = cfg.getValue("borderHeight", borderHeight);
	}

	/**
	 * Labeling methods
	 */

	/**
	 * Clears all labels
	 */
	private void clearLabels() {
		labels.clear();
		placedLabels.clear();
	}
	
	/**
	 * Runs the label placer on all the added labels
	 */
	private void placeLabels() {
		LabelCandidate label;

		placedCount = 0;
		placedLabels.clear(); // in case there are still labels from old run

		if (labels.size() == 0)
			return;

		for (int i = 0; i < labels.size(); i++) {
			label = (LabelCandidate) labels.get(i);
			label.place(this);
		}
		// Reused by every partition pass; each pass fills it with all labels, matching ones first.
		Comparable[] candidates = new Comparable[labels.size()];

		if (this.borderWidth > 0) {
			// pick up center area which is not suited for border placement
			// (stops labels at borders from wandering into the center)
			int farBorderWidth = Math.min((maxX - minX) / 4, borderWidth);
			int farBorderHeight = Math.min((maxY - minY) / 4, borderHeight);

			int bMinX = this.minX + borderWidth + farBorderWidth;
			int bMinY = this.minY + borderHeight + farBorderHeight;
			int bMaxX = this.maxX - (borderWidth + farBorderWidth);
			int bMaxY = this.maxY - (borderHeight + farBorderHeight);
			int n;

			// place best candidates in corners, since there they have most
			// chance.
			n = partitionByRect(this.minX, this.minY, bMinX, bMinY, candidates);
			candidateCount = n;
			sortAndPlace(candidates, n);
			updatePlacedCount();

			n = partitionByRect(bMaxX, this.minY, this.maxX, bMinY, candidates);
			candidateCount = n;
			sortAndPlace(candidates, n);
			updatePlacedCount();

			n = partitionByRect(this.minX, bMaxY, bMinX, this.maxY, candidates);
			candidateCount = n;
			sortAndPlace(candidates, n);
			updatePlacedCount();

			n = partitionByRect(bMaxX, bMaxY, this.maxX, this.maxY, candidates);
			candidateCount = n;
			sortAndPlace(candidates, n);
			updatePlacedCount();

			n = partitionByRect(this.minX, bMinY, bMinX, bMaxY, candidates);
			candidateCount = n;
			sortAndPlace(candidates, n);
			updatePlacedCount();

			n = partitionByRect(bMaxX, bMinY, this.maxX, bMaxY, candidates);
			candidateCount = n;
			sortAndPlace(candidates, n);
			updatePlacedCount();

			n = partitionByRect(bMinX, this.minY, bMaxX, bMinY, candidates);
			candidateCount = n;
			sortAndPlace(candidates, n);
			updatePlacedCount();

			n = partitionByRect(bMinX, bMaxY, bMaxX, this.maxY, candidates);
			candidateCount = n;
			sortAndPlace(candidates, n);

			// Reset before the center pass; the center pass sets candidateCount to all labels so
			// neighbor lookups in findLineNeighbor span the whole list.
			this.placedCount = 0;

			// finally place rest
			n = partitionByRect(bMinX, bMinY, bMaxX, bMaxY, candidates);
			candidateCount = this.labels.size();
			sortAndPlace(candidates, n);
		} else {
			System.arraycopy(labels.getArray(), 0, candidates, 0, labels
					.size());
			candidateCount = labels.size();
			sortAndPlace(candidates, labels.size());
		}

		// hide all candidates that were still unclaimed at end
		for (int i = 0; i < labels.size(); ++i) {
			label = (LabelCandidate) labels.get(i);
			if (!label.placed) {
				label.visible = true;
			}
		}
	}

	private int partitionByRect(int minX, int minY, int maxX, int maxY,
			Comparable[] candidates) {
		int pos = 0;
		int size = this.labels.size();

		for (int i = 0; i < size; ++i) {
			LabelCandidate lc = (LabelCandidate) labels.get(i);
			// Matching unplaced candidates fill from the front; the rest fill from the back in
			// reverse, so the array always holds every label exactly once.
			if (!lc.placed && lc.fitsIn(minX, minY, maxX, maxY))
				// put label candidate into array for sorting
				candidates[pos++] = lc;
			else
				// fill remaining list with irrelevant candidates, so we can
				// use a single array for all different ranks.
				candidates[size - (i - pos) - 1] = lc;
		}

		return pos;
	}
	
	private void updatePlacedCount()
	{
		placedCount = placedLabels.size();
	}

	/**
	 * Picks all first candidates and places any label for which the first
	 * candidate hasn't been taken. Then continues with all second, third,
	 * fourth, etc. candidates.
	 */
	private void sortAndPlace(Comparable candidates[], int count) {
		// sort once for all levels
		Arrays.sort(candidates, 0, count);

		// copy back sorted list
		System.arraycopy(candidates, 0, labels.getArray(), 0, labels.size());

		// iterate through all, placing all labels for given level
		for (int i = 0; i < count; i++) {
			LabelCandidate lc = (LabelCandidate) labels.get(i);

			if (!lc.visible)
				lc.tryPlace(i, this, tryMode);
		}
	}

	/** Clears internal label list */
	public final void invalidate() {
		// Only clears when a placement has run, so repeated invalidate calls are cheap.
		if (!this.stale) {
			this.clearLabels();
			this.stale = true;
		}
	}

	/** Run labeler */
	public final void update() {
		// Placement runs once per invalidate; further update calls reuse the result.
		if (this.stale) {
			this.placeLabels();
			this.stale = false;
		}
	}

	/** Adds an text label to the input set */
	public final QuickPlacedLabel addTextLabel(int x, int y,
			TextAccessor accessor, String s, short priority, int size,
			LabelPlacement placement, GeoObject refObj) {
		labels.add(new QuickPlacedLabel(x, y, accessor, s, priority, size,
				placement, refObj));
		return (QuickPlacedLabel) labels.getLast();
	}

	/** Adds a line label to the input set */
	public final LineLabel addLineLabel(PointArray coords, short priority,
			short size, String s, short tryPlacement,
			LabelPlacement placement, GeoObject refObj) {
		labels.add(new LineLabel(coords, priority, size, s, tryPlacement,
				placement, refObj));
		return (LineLabel) labels.getLast();
	}

	/**
	 * Compare labels for overlap
	 */
	public static boolean overlaps(LabelCandidate first, LabelCandidate second) {
		// Even if labels don't really overlap, they may be very near and paths
		// would still be affected, so we also count them as an overlap if
		// they're close too
		int sizeA, sizeB;
		int offsetA, offsetB;

		// Let intersections box their path, because if there lies another label
		// it doesn't matter whether we now change directions if we have enough
		// space (placed.spacing)
		sizeA = first.rank / 2 + 1;
		sizeB = second.rank / 2 + 1;

		// Placement 1 shifts the box start right by the padding and shrinks its width by the same
		// amount.
		offsetA = first.placement == 1 ? sizeA : 0;
		offsetB = second.placement == 1 ? sizeB : 0;

		return (PointFunctions.extendedSegmentsOverlap(first.boxX + offsetA,
				first.boxY, first.boxWidth - offsetA, first.boxHeight, sizeA, first.placement,
				second.boxX + offsetB, second.boxY, second.boxWidth - offsetB, second.boxHeight,
				sizeB, second.placement));

	}

	public final boolean overlapsPlaced(LabelCandidate c) {
		for (int i = 0; i < placedLabels.size(); ++i)
			if (overlaps(c, (LabelCandidate) placedLabels.get(i)))
				return true;
		return false;
	}

	/**
	 * Marks the candidate as placed and adds it to the placed labels.
	 * @param label The label to update
	 */
	public final void addPlaced(LabelCandidate label) {
		label.placed = true;
		placedLabels.add(label);
	}

	/**
	 * Hide all labels with the same string as the label to be placed at
	 * position 'startIndex'.
	 * @param startIndex Index of label. 
	 * @param s String of label.
	 */
	public final void hideDuplicates(int startIndex, String s) {
		LabelCandidate original = (LabelCandidate) labels.get(startIndex);
		LabelCandidate other;
		// Uses the larger region extent as the duplicate spacing, so only a same-text label within
		// that distance of the original stays.
		int spacing = Math.max(maxX - minX, maxY - minY);

		for (int i = startIndex + 1; i < labels.size(); ++i) {
			other = (LabelCandidate) labels.get(i);
			// Only later ranks are examined; earlier duplicates were already handled when they
			// were placed.
			if (other.text.equals(s))

				if (!original.overlaps(other, spacing))
					other.visible = true;
		}
	}

	/**
	 * Tests whether a point lies within the region of potential labels
	 */
	public final boolean isOutside(int x, int y) {
		// Bounds are exclusive: a point exactly on an edge counts as outside.
		if (x <= minX || x >= maxX || y <= minY || y >= maxY)
			return true;
		return false;
	}

	/** Returns true if the rect is outside the label bounds. */
	public final boolean isOutsideRect(int x1, int y1, int x2, int y2) {
		if (x1 <= minX || x2 >= maxX || y1 <= minY || y2 >= maxY)
			return true;
		return false;
	}

	public final void setBounds(int minX, int minY, int maxX, int maxY) {
		this.minX = minX;
		// Y bounds are normalised so either order works; X bounds are taken as given and must
		// already be ordered.
		this.minY = Math.min(minY, maxY);
		this.maxX = maxX;
		this.maxY = Math.max(minY, maxY);
	}

	/**
	 * Finds another unused line label with the same text that starts or ends
	 * at the given point.
	 */
	public final LineLabel findLineNeighbor(int x, int y, LineLabel current) {
		LineLabel iter;

		// Only the current pass's candidates, which sit at the front of labels after sortAndPlace,
		// are searched.
		for (int i = 0; i < this.candidateCount; i++) {
			// check also for claimed to avoid cyclic occurence of the same
			// line on path to keep it simple and fast.
			if (this.labels.get(i) instanceof LineLabel) {
				iter = (LineLabel) this.labels.get(i);
				if (iter != current && !iter.claimed && !iter.placed
						&& !iter.visible && iter.text.equals(current.text)) {
					// Matches only exact integer endpoint equality, at either end of the
					// neighbor's line.
					if (iter.points.getX(0) == x && iter.points.getY(0) == y
							|| iter.points.getX(iter.points.size() - 1) == x
							&& iter.points.getY(iter.points.size() - 1) == y) {
						return iter;
					}
				}
			}
		}

		return null;
	};

	@Override
	public final LabelFilterBase createJob(GeoIterator objs,
			TextAccessor accessor, LabelPlacement placement, short outsideTest,
			CoordinateTransformer coordTransformer, boolean drawPaths,
			short pathOffset, double coordsScale) throws Exception {
		return new LabelFilter(objs, this, accessor, placement, outsideTest,
				coordTransformer, drawPaths, pathOffset, coordsScale);
	}

	/**
	 *  Exchange label. Don't compare, just replace. If alsoPlaced exchange in placed.
	 */
	public final void replaceLabel(LabelCandidate oldLabel,
			LabelCandidate newLabel, int rank, boolean alsoPlaced) {
		int idx = -1;
		for (int i = 0, size2 = this.labels.size(); i < size2; i++)
			if (this.labels.get(i) == oldLabel) {
				idx = i;
				break;
			}

		if (idx == -1)
			throw new Error("Internal Error: Label not found in labels list.");
		// The old label moves to position rank and the new one takes its former slot, keeping
		// every entry in the list exactly once.
		this.labels.set(idx, newLabel);
		this.labels.set(rank, oldLabel);

		if (!alsoPlaced)
			return;

		idx = -1;
		for (int i = 0, size2 = this.placedLabels.size(); i < size2; i++)
			if (this.placedLabels.get(i) == oldLabel) {
				idx = i;
				break;
			}

		// Throwing Error rather than an exception signals a broken internal invariant, not a
		// recoverable condition.
		if (idx == -1)
			throw new Error(
					"Internal Error: Label not found in placed labels list.");
		this.placedLabels.set(idx, newLabel);
	}
}
