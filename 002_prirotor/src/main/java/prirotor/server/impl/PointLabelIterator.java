/*
 * Hands out point-style labels one source object at a time. buildLabels reduces each source object
 * to one display anchor, asks the shared LabelPlacer for a PointLabelItem there, and rewinds the
 * source. next and hasMoreLabels run applyPositions, then step the label array, pairing slot i
 * with the i-th source object. Path geometries collapse to a single anchor plus a width hint,
 * avgWidth, which is passed to addCandidate.
 */
package prirotor.server.impl;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.labeler.LabelerClassic;
import prirotor.labeler.TextAccessor;
import prirotor.misc.CoordinateTransformer;

public final class PointLabelIterator extends LabelFilterBase {
	private int						index	= -1;
	private final short				labelSize;
	private PointLabelItem			labels[];
	private int						count;
	private LabelPlacer				state;
	private boolean					skipHidden;
	private final LabelerClassic	labeler;
	private final boolean			overlapAllowed;
	private final CoordinateTransformer	transformer;
	private final TextAccessor		textAccessor;
	private final LabelPlacement	placement;


	/**
	 * Constructor
	 */
	public PointLabelIterator(GeoIterator src, LabelerClassic labeler, TextAccessor textAccessor, LabelPlacement placement,
			short labelSize, boolean overlapAllowed, CoordinateTransformer transformer) throws RaveException {
		super(src);
		this.labelSize = labelSize;
		this.labeler = labeler;
		this.textAccessor = textAccessor;
		this.placement = placement;
		this.overlapAllowed = overlapAllowed;
		this.transformer = transformer;
		labels = new PointLabelItem[100];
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
		state = labeler.getTextCache();
		index = -1;
		count = 0;

		if (getSource() == null) {
			return;
		}

		GeoIterator src = getSource();

		skipHidden = labeler.enabled;
		// Cache use follows overlapAllowed. The cache is cleared and the placer invalidated before
		// any candidate is added.
		state.cacheEnabled = overlapAllowed;
		state.clearCache();
		state.timeLimitMillis = labeler.maxTileMs / 2;

		PointArray points = null;
		short baseType = src.getClassObject().getBaseType();
		// Base types 1 and 4 read a single point. Every other base type reads line geometry into
		// points.
		boolean isPath = baseType != 1 && baseType != 4;

		if (isPath) {
			points = new PointArray();
		}

		state.invalidate();

		GeoObject geoObject = src.createGeoObject();
		// Sized to the dataset dimension, but only the first two entries are used on the path
		// branch.
		int xyArray[] = new int[src.getDataset().getDimension()];
		int dispArray[] = new int[src.getDataset().getDimension()];
		PointLabelItem item;
		String labelText;
		int size[] = new int[2];

		count = 0;
		while (src.next(geoObject)) {
			labelText = textAccessor.getText(geoObject);

			float avgWidth = 0;

			if (isPath) {
				geoObject.lineGeometry(points);
				if (points.size() == 0) {
					// Empty geometry gets a null label slot, since next() assumes one slot per
					// source object.
					if (count >= labels.length) {
						PointLabelItem more[] = new PointLabelItem[count * 2 + 4];
						System.arraycopy(labels, 0, more, 0, count);
						labels = more;
					}
					labels[count++] = null;
					continue;
				}
				// Base types 5 and 2 anchor on the middle vertex, and avgWidth is the larger of
				// the x and y spans between the first and last vertex. The other path types use a
				// box around sampled vertices.
				if (baseType != 5 && baseType != 2) {

					// use the centre of the bounding box of sampled points
					int segmentCount = Math.max(3, (points.size() - 1) / 5);
					float step = points.size() / segmentCount;
					int minX = Integer.MAX_VALUE;
					int minY = Integer.MAX_VALUE;
					int maxX = Integer.MIN_VALUE;
					int maxY = Integer.MIN_VALUE;

					for (int i = 0; i < segmentCount; i++) {
						int pos = (int) (i * step);
						int px = points.getX(pos);
						int py = points.getY(pos);

						if (px < minX) {
							minX = px;
						}
						if (px > maxX) {
							maxX = px;
						}
						if (py < minY) {
							minY = py;
						}
						if (py > maxY) {
							maxY = py;
						}
					}
					// avgWidth becomes the shorter side of the sampled box.
					float minDimension = Math.min(maxX - minX, maxY - minY);

					xyArray[0] = (minX + maxX) / 2;
					xyArray[1] = (minY + maxY) / 2;
					avgWidth = minDimension;
				} else {
					xyArray[0] = points.getX(points.size() / 2);
					xyArray[1] = points.getY(points.size() / 2);
					avgWidth = Math.max(Math.abs(points.getX(0) - points.getX(points.size() - 1)),
							Math.abs(points.getY(0) - points.getY(points.size() - 1)));
				}
			} else {
				geoObject.pointGeometry(xyArray);
			}
			transformer.dataset2display(xyArray, dispArray);
			textAccessor.textSize(labelText, geoObject, size);
			// Empty text is not skipped here, unlike in the path iterator. The anchor y is reduced
			// by the text height before the candidate is added.
			item = state.addCandidate(dispArray[0], dispArray[1] - size[1], (short) size[0], (short) size[1], labelText,
					labelSize, avgWidth, placement);

			// record label with geoData
			if (count >= labels.length) {
				PointLabelItem more[] = new PointLabelItem[count * 2 + 4];

				System.arraycopy(labels, 0, more, 0, count);
				labels = more;
			}
			item.geoObject = geoObject;
			labels[count++] = item;
			// A fresh object is needed because the item keeps a reference to this one.
			geoObject = src.createGeoObject();
		}

		src.reset();
	}


	/**
	 * Get the next label
	 */
	@Override
	public final boolean next(GeoObject object) throws RaveException {
		state.applyPositions();
		index++;
		// Each skipped slot uses up one source object, so the final next(object) loads the object
		// matching labels[index].
		while (index < count && (labels[index] == null || (skipHidden && labels[index].visible))) {
			index++;
			getSource().next(object);
		}
		if (index < count && getSource().next(object)) {
			return true;
		}
		return false;
	}


	/**
	 * Does this iterator have more labels?
	 */
	@Override
	public final boolean hasMoreLabels() {
		state.applyPositions();
		index++;
		// Steps the same index without touching the source, so it pairs with currentLabel rather
		// than with next.
		while (index < count && (labels[index] == null || (skipHidden && labels[index].visible))) {
			index++;
		}
		if (index < count) {
			return true;
		}
		return false;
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
		// Valid only after next or hasMoreLabels has returned true.
		return labels[index];
	}

}
