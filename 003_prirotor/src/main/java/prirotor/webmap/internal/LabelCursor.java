/*
 * Turns the features of a wrapped iterator into label candidates, then replays only the features
 * whose labels survive. buildLabels reads every feature once. For each it derives an anchor point
 * and a size score from the geometry, measures the text, and queues a LabelCandidate in the
 * LabelPlacer shared through the labeler. When keepLatest is set, features with equal text are
 * merged. It then resets the inner iterator. fill and hasNext call solve on that shared placer and
 * walk the local labels array alongside the re-read inner features, so the two sequences stay
 * aligned one entry per feature.
 */
package prirotor.webmap.internal;

import java.util.Hashtable;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.labeler.LabelerClassic;
import prirotor.labeler.TextAccessor;
import prirotor.misc.CoordinateTransformer;

public final class LabelCursor extends AbstractLabelCursor {

	/**
	 * Position in labels: -1 before the first fill or hasNext, and current() is only meaningful
	 * after one of them returns true.
	 */
	private int index = -1;

	private final short minSpacing;

	/**
	 * One entry per inner feature in read order, null where the feature was merged into an earlier
	 * label with the same text.
	 */
	private LabelCandidate[] labels;

	private int labelCount;

	/**
	 * The placer held by the labeler; its queue can collect candidates from more than one cursor
	 * before it is solved.
	 */
	private LabelPlacer cache;

	private boolean hideDuplicates;

	private final LabelerClassic labeler;

	private final boolean keepLatest;

	private final CoordinateTransformer transformer;

	private final TextAccessor textAccessor;

	/* Label placement strategy */
	private final LabelPlacement placement;

	public LabelCursor(RaveIterator inner, LabelerClassic labeler,
			TextAccessor textAccessor, LabelPlacement labelPlacement,
			short minSpacing, boolean keepLatest, CoordinateTransformer transformer)
			throws RaveException {
		super(inner);
		this.minSpacing = minSpacing;
		this.labeler = labeler;
		this.textAccessor = textAccessor;
		this.placement = labelPlacement;
		this.keepLatest = keepLatest;
		this.transformer = transformer;
		labels = new LabelCandidate[100];
		buildLabels();
	}

	public final void close() throws RaveException {
		super.close();
		buildLabels();
	}

	private void buildLabels() throws RaveException {
		if (labeler.textRenderer == null) {
			labeler.textRenderer = new LabelPlacer();
		}
		cache = labeler.textRenderer;
		index = -1;
		labelCount = 0;

		if (unwrap() == null) {
			return;
		}

		RaveIterator inner = this.inner;
		// When the labeler is enabled, fill and hasNext skip entries whose visible flag is set.
		hideDuplicates = labeler.enabled;
		// keepLatest turns on text-keyed merging in the shared placer.
		cache.enabled = keepLatest;

		if (cache.labelCache != null) {
			cache.labelCache.clear();
		}

		cache.timeBudget = labeler.maxTileMs / 2;

		float score = 0;
		Schema schema = inner.getClassRef();
		int geometryType = schema.geometryType;
		// Geometry types 1 and 4 deliver their anchor directly through fillInts; all other types
		// are read as point lists.
		boolean isPointSet = geometryType == 1 || geometryType == 4;
		PointArray hint = isPointSet ? null : new PointArray();

		// The shared queue is reset only when no solve is pending, so several cursors may add to
		// one batch.
		if (!cache.pending) {
			if (cache.labelCache != null) {
				cache.labelCache.clear();
			}
			cache.labelCount = 0;
			cache.population = null;
			cache.pending = true;
		}

		GeometrySink input = inner.createOutput();
		int[] work = new int[inner.getDataset().levelCount];
		int[] dispWork = new int[inner.getDataset().levelCount];
		int[] requiredDimensions = new int[2];
		labelCount = 0;

		while (inner.fill(input)) {

			String next = textAccessor.getText(input);

			/* Get the anchor point. */
			if (isPointSet) {
				input.fillInts(work);
			} else {
				input.fillPoints(hint);

				if (hint.size() == 0)
					continue;

				// For types 5 and 2 the score is the larger span between the first and last point,
				// and the anchor is the middle vertex; points (0,0),(4,1),(10,3) give score 10 and
				// anchor (4,1).
				if (geometryType == 5 || geometryType == 2) {
					score = Math.max(Math.abs(hint.getX(0) - hint.getX(hint.size() - 1)), Math
							.abs(hint.getY(0) - hint.getY(hint.size() - 1)));
					work[0] = hint.getX(hint.size() / 2);
					work[1] = hint.getY(hint.size() / 2);
				} else {
					// Other shapes sample a few vertices and take their bounding box; for 20
					// points divisions is 3 and increment 6, so vertices 0, 6 and 12 are used, the
					// score is the shorter box side and the anchor is its centre.
					int maxDiv = 3;
					int divisions = Math.max(maxDiv, (hint.size() - 1) / 5);
					float increment = hint.size() / divisions;
					int x, y;
					int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
					for (int k = 0; k < divisions; ++k) {
						int idx = (int) (k * increment);
						x = hint.getX(idx);
						y = hint.getY(idx);
						if (x < minx)
							minx = x;
						if (x > maxx)
							maxx = x;
						if (y < miny)
							miny = y;
						if (y > maxy)
							maxy = y;
					}
					score = Math.min(maxx - minx, maxy - miny);
					work[0] = (maxx + minx) / 2;
					work[1] = (maxy + miny) / 2;
				}
			}

			/* Convert to display coordinates and measure the text */
			transformer.dataset2display(work, dispWork);
			textAccessor.textSize(next, input, requiredDimensions);

			/* Queue up label */
			LabelPlacer labelCache = cache;
			int screenX = dispWork[0];
			// The screen y is lifted by the text height; the text width and height travel in the
			// candidate's rank and row fields.
			int screenY = dispWork[1] - requiredDimensions[1];
			short rank = (short) requiredDimensions[0];
			short level = (short) requiredDimensions[1];
			short priority = minSpacing;
			LabelPlacement style = placement;
			float priority2 = score;

			LabelCandidate candidate = null;

			if (labelCache.enabled && labelCache.labelCache == null) {
				labelCache.labelCache = new Hashtable<>();
			}

			if (labelCache.enabled && labelCache.labelCache.containsKey(next)) {
				/* Merge into the label already queued with the same text */
				LabelCandidate existing = (LabelCandidate) labelCache.labelCache.get(next);

				if (style.average) {
					// Weighted average by feature size. For example, an existing size of 30 and a
					// new size of 10 give c = 0.75, so the merged point moves a quarter of the way
					// toward the new one. Two sizes of zero keep the existing point.
					float total = existing.priority2 + priority2;
					float c = total != 0 ? existing.priority2 / total : 1f;
					existing.screenX = (int) ((existing.screenX * c) + (screenX * (1 - c)));
					existing.screenY = (int) ((existing.screenY * c) + (screenY * (1 - c)));
					existing.priority2 += priority2;
				} else if (priority2 > existing.priority2) {
					existing.screenX = screenX;
					existing.screenY = screenY;
					existing.priority2 = priority2;
				}
			} else {
				// When full, the array grows to 2n+4, so 10 entries grow to 24.
				if (labelCache.labelCount >= labelCache.labels.length) {
					LabelCandidate[] temp = new LabelCandidate[2 * labelCache.labelCount + 4];
					System.arraycopy(labelCache.labels, 0, temp, 0,
							labelCache.labelCount);
					labelCache.labels = temp;
				}

				labelCache.labels[labelCache.labelCount++] = new LabelCandidate(
						screenX, screenY, rank, level, next, priority,
						priority2, style);

				if (labelCache.enabled) {
					labelCache.labelCache.put(next,
							labelCache.labels[labelCache.labelCount - 1]);
				}

				candidate = labelCache.labels[labelCache.labelCount - 1];
			}

			if (labelCount >= labels.length) {
				LabelCandidate[] temp = new LabelCandidate[2 * labelCount + 4];
				System.arraycopy(labels, 0, temp, 0, labelCount);
				labels = temp;
			}

			if (candidate != null) {
				// The sink stays attached to the candidate, which is why a fresh output is created
				// for every feature.
				candidate.icon = input;
			}
			// An entry is added even for merged features, so indexes keep matching the inner
			// features.
			labels[labelCount++] = candidate;

			input = inner.createOutput();
		}

		// Rewinds so that fill can replay the features alongside labels.
		inner.reset();
	}

	public final boolean fill(GeometrySink sink) throws RaveException {
		// solve runs on every call, before any visible flag is read.
		cache.solve();
		++index;
		// Each skipped entry consumes one inner feature so both stay aligned; the sink then
		// receives the feature of the kept entry.
		while (index < labelCount
				&& (labels[index] == null || (hideDuplicates && labels[index].visible) )) {
			++index;
			inner.fill(sink);
		}
		if (index < labelCount && inner.fill(sink))
			return true;
		return false;
	}

	public final boolean hasNext() {
		cache.solve();
		// Advances index the same way as fill but reads no inner feature.
		++index;
		while (index < labelCount
				&& (labels[index] == null || (hideDuplicates && labels[index].visible))) {
			++index;
		}
		if (index < labelCount)
			return true;
		return false;
	}

	public final void reset() {
		super.reset();
		// The queued labels are kept; only the walk restarts.
		index = -1;
	}

	public final LabelInfo current() {
		return labels[index];
	}
}
