package prirotor.labeler;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.PointFunctions;
import prirotor.webmap.internal.AbstractTileItem;
import prirotor.webmap.internal.Cursor2;
import prirotor.webmap.internal.LabelAnchor;
import prirotor.webmap.internal.LabelIterator;
import prirotor.webmap.internal.LabelItem;
import prirotor.webmap.internal.ObjectList;
import prirotor.webmap.internal.Orderable;
import prirotor.webmap.internal.WebMapUtils;

/**
 * The QuickLabeler places labels. When a border is configured, the labels in the
 * border regions are placed first and the labels in the interior last.
 *
 */
public class QuickLabeler extends Labeler {

	/**
	 * All labels associated with this Labeler.
	 */
	public final ObjectList labels = new ObjectList();

	/**
	 * The labels actually placed to screen, an updated subset of all labels.
	 */
	public final ObjectList placedLabels = new ObjectList();

	private boolean pending = true;

	public int minX, minY, maxX, maxY;

	public boolean viewOptimization = true;

	/**
	 * Whether labels must lie strictly inside; setting it also sets viewOptimization.
	 */
	public boolean strictlyInside = false;

	private int borderWidth = 0;

	private int borderHeight = 0;

	public int placedCount = 0;

	public int candidateCount = 0;

	public int tryMode = 5;

	/**
	 * Returns how many candidates sit at the front of dst.
	 */
	private int collectOverlapping( int minX, int minY, int maxX, int maxY, final Orderable[] dst ) {
		final int size = labels.size;
		int dstSize = 0;
		int i;
		LabelItem current;
		for ( i = 0; i < size; i++ ) {
			// A label goes to the front only when it is unplaced and overlaps the rectangle; every
			// other label is written from the back end, so dst ends up holding all labels exactly
			// once.
			if ( !( current = (LabelItem) labels.elements[i] ).placed && current.overlaps( minX, minY, maxX, maxY ) ) {
				dst[dstSize++] = current;
			}
			else {
				// Example with size 5: rejects at i=1 and i=3 with dstSize 1 then 2 land at slots
				// 4 and 3.
				dst[size - ( i - dstSize ) - 1] = current;
			}
		}
		return dstSize;
	}

	/**
	 * Sets placedCount to the number of placed labels.
	 */
	private void resetPlacedCount() {
		placedCount = placedLabels.size;
	}

	private void placeLabels( final Orderable[] dst, final int dstSize ) {
		WebMapUtils.heapSort( dst, dstSize );
		// The sorted candidates and the rejects are copied back over labels, so tryPlace and
		// hideSameText see labels in this new order.
		System.arraycopy( dst, 0, labels.elements, 0, labels.size );
		for ( int i = 0; i < dstSize; i++ ) {
			final LabelItem current = (LabelItem) labels.elements[i];
			if ( !current.visible ) {
				current.tryPlace( i, this, tryMode );
			}
		}
	}

	/**
	 * Resets the labeling. Clears the existing data, and allows the labeler to be used again.
	 */
	public final void reset() {
		// Only clears after a placeAll run; a pending labeler keeps its labels.
		if ( !pending ) {
			labels.clear();
			placedLabels.clear();
			pending = true;
		}
	}

	/**
	 * Places all labels.
	 */
	public final void placeAll() {
		int i;
		LabelItem current;
		if ( pending ) {
			placedCount = 0;
			placedLabels.clear();
			if ( labels.size != 0 ) {
				for ( i = 0; i < labels.size; i++ ) {
					( (LabelItem) labels.elements[i] ).place( this );
				}
				final Orderable[] dst = new Orderable[labels.size];
				int dstSize;
				if ( borderWidth > 0 ) {
					// The inner band is capped at a quarter of the view, so for a 100-wide view
					// with borderWidth 40 it is 25 and the border strip is 65 wide.
					int innerBorderWidth = Math.min( ( maxX - minX ) / 4, this.borderWidth );
					int innerBorderHeight = Math.min( ( maxY - minY ) / 4, this.borderHeight );

					// corners
					dstSize = collectOverlapping( minX, minY, minX + innerBorderWidth + this.borderWidth, minY + innerBorderHeight + this.borderHeight, dst );
					candidateCount = dstSize;
					placeLabels( dst, dstSize );
					resetPlacedCount();

					dstSize = collectOverlapping( maxX - innerBorderWidth - this.borderWidth, minY, maxX, minY + innerBorderHeight + this.borderHeight, dst );
					candidateCount = dstSize;
					placeLabels( dst, dstSize );
					resetPlacedCount();

					dstSize = collectOverlapping( minX, maxY - innerBorderHeight - this.borderHeight, minX + innerBorderWidth + this.borderWidth, maxY, dst );
					candidateCount = dstSize;
					placeLabels( dst, dstSize );
					resetPlacedCount();

					dstSize = collectOverlapping( maxX - innerBorderWidth - this.borderWidth, maxY - innerBorderHeight - this.borderHeight, maxX, maxY, dst );
					candidateCount = dstSize;
					placeLabels( dst, dstSize );
					resetPlacedCount();

					// sides
					dstSize = collectOverlapping( minX, minY + innerBorderHeight + this.borderHeight, minX + innerBorderWidth + this.borderWidth, maxY - innerBorderHeight - this.borderHeight, dst );
					candidateCount = dstSize;
					placeLabels( dst, dstSize );
					resetPlacedCount();

					dstSize = collectOverlapping( maxX - innerBorderWidth - this.borderWidth, minY + innerBorderHeight + this.borderHeight, maxX, maxY - innerBorderHeight - this.borderHeight, dst );
					candidateCount = dstSize;
					placeLabels( dst, dstSize );
					resetPlacedCount();

					dstSize = collectOverlapping( minX + innerBorderWidth + this.borderWidth, minY, maxX - innerBorderWidth - this.borderWidth, minY + innerBorderHeight + this.borderHeight, dst );
					candidateCount = dstSize;
					placeLabels( dst, dstSize );
					resetPlacedCount();

					dstSize = collectOverlapping( minX + innerBorderWidth + this.borderWidth, maxY - innerBorderHeight - this.borderHeight, maxX - innerBorderWidth - this.borderWidth, maxY, dst );
					candidateCount = dstSize;
					placeLabels( dst, dstSize );
					// placedCount is zeroed here rather than reset, unlike the earlier passes.
					placedCount = 0;

					// interior
					dstSize = collectOverlapping( minX + innerBorderWidth + this.borderWidth, minY + innerBorderHeight + this.borderHeight, maxX - innerBorderWidth - this.borderWidth, maxY - innerBorderHeight
							- this.borderHeight, dst );
					// The interior pass reports every label as a candidate, not only the ones
					// collected.
					candidateCount = labels.size;
					placeLabels( dst, dstSize );
				}
				else {
					System.arraycopy( labels.elements, 0, dst, 0, labels.size );
					candidateCount = labels.size;
					placeLabels( dst, labels.size );
				}
				// Any label still unplaced after all passes is hidden.
				for ( i = 0; i < labels.size; i++ ) {
					current = (LabelItem) labels.elements[i];
					if ( !current.placed ) {
						current.visible = true;
					}
				}
			}
			// Once placed, further calls do nothing until reset runs.
			pending = false;
		}
	}

	/**
	 * Finds out wheter labels overlap or not.
	 *
	 * @param l1 the first label
	 * @param l2 the second label
	 * @return true if intersecting else false
	 */
	public static boolean labelsOverlap( final LabelItem l1, final LabelItem l2 ) {
		// Each outline adds one plus half the thickness; a thickness of 5 gives 3.
		final int outlineSurplus1 = 1 + ( l1.minY / 2 );
		final int outlineSurplus2 = 1 + ( l2.minY / 2 );
		return PointFunctions.extendedSegmentsOverlap( l1.rank + ( l1.alpha == 1 ? outlineSurplus1 : 0 ), l1.spanX, l1.spanY - ( l1.alpha == 1 ? outlineSurplus1 : 0 ), l1.extra, outlineSurplus1, l1.alpha, l2.rank
				+ ( l2.alpha == 1 ? outlineSurplus2 : 0 ), l2.spanX, l2.spanY - ( l2.alpha == 1 ? outlineSurplus2 : 0 ), l2.extra, outlineSurplus2, l2.alpha );
	}

	/**
	 * Returns a value indicating wether or not this label overlaps previous.
	 *
	 * @param l1 the label to test
	 * @return true if an intersection is found
	 */
	public final boolean overlapsPlaced( final LabelItem l1 ) {
		for ( int i = 0; i < placedLabels.size; i++ ) {
			if ( labelsOverlap( l1, (LabelItem) placedLabels.elements[i] ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the label as placed and adds it to the placed labels.
	 */
	public final void placeLabel( final LabelItem l1 ) {
		l1.placed = true;
		placedLabels.push( l1 );
	}

	/**
	 * Hides the later labels with the same text that lie near the label at index.
	 *
	 * @param index the current label being placed, which will be combined with other labels.
	 * @param text the text being associated with these labels.
	 */
	public final void hideSameText( int index, String text ) {
		final LabelItem other = (LabelItem) labels.elements[index];
		// A limit at or above the larger view side hides matching labels regardless of distance.
		int defaultLimit = Math.max( maxX - minX, maxY - minY ), limit;
		LabelItem current;
		for ( int i = index + 1; i < labels.size; i++ ) {
			if ( ( current = (LabelItem) labels.elements[i] ).label.equals( text ) ) {
				limit = Math.min( other.owner.iterationLimit, current.owner.iterationLimit );
				// A later label with the same text is hidden unless the limit is small and the two
				// outlines, the first grown by limit, do not overlap.
				if ( !( limit < defaultLimit && !PointFunctions.overlap(
					other.rank - limit, Math.min( other.spanX, other.extra ) - ( other.minY / 2 ) - limit,
					other.spanY + limit, Math.max( other.spanX, other.extra ) + ( other.minY / 2 ) + limit,
					current.rank, Math.min( current.spanX, current.extra ) - ( current.minY / 2 ),
					current.spanY, Math.max( current.spanX, current.extra ) + ( current.minY / 2 ) ) ) ) {
					current.visible = true;
				}
			}
		}
	}

	/**
	 * Tells whether the point is not strictly inside the bounds.
	 */
	public final boolean isOutside( int x, int y ) {
		// Points on the bound lines count as outside.
		if ( x > minX && x < maxX && y > minY && y < maxY ) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Tells whether the rectangle is not strictly inside the bounds.
	 */
	public final boolean isOutside( int min0, int min1, int max0, int max1 ) {
		if ( min0 > minX && max0 < maxX && min1 > minY && max1 < maxY ) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Configures labels according to configuration data given in config
	 * @param config the configuration node holding the settings for this Labeler
	 * @category config
	 */
	@Override
	public final void configure( ConfigNode config ) {
		super.configure( config );
		tryMode = config.getValue( "tryMode", tryMode );
		viewOptimization = config.getValue( "viewOptimization", viewOptimization );
		strictlyInside = config.getValue( "strictlyInside", strictlyInside );
		// strictlyInside forces viewOptimization on, whatever the config says for it.
		if ( strictlyInside ) {
			viewOptimization = true;
		}
		borderWidth = config.getValue( "borderWidth", borderWidth );
		borderHeight = config.getValue( "borderHeight", borderHeight );
	}

	/**
	 * Creates a LabelIterator for the label.
	 */
	@Override
	public final AbstractTileItem createLabel( Cursor2 cursor, TextAccessor labelAccessor, LabelAnchor anchor, short theme, CoordinateTransformer tc, final boolean outerLabeling, final short levelAttrIndex, double maxDeviation ) throws RaveException {
		return new LabelIterator( cursor, this, labelAccessor, anchor, theme, tc, outerLabeling, levelAttrIndex, maxDeviation );
	}

	/**
	 * Replaces the label "old" with the label "newLabel".
	 *
	 * @param old the old label to replaced
	 * @param newLabel the new label to take its place
	 * @param placeIndex the index to place newLabel at
	 * @param replacePlaced if placed labels also should be replaced
	 */
	public final void replaceLabel( final LabelItem old, final LabelItem newLabel, final int placeIndex, final boolean replacePlaced ) {
		int located = -1;
		for ( int i = 0, count = labels.size; i < count; i++ ) {
			if ( ( labels.elements[i] == old ) ) {
				located = i;
				break;
			}
		}
		if ( located == -1 ) {
			// Replacing a label that is not in labels is an internal error, not a recoverable
			// condition.
			throw new Error( "Internal Error: Label not found in labels list." );
		}
		// The old label moves to placeIndex and whatever was there is overwritten, so the caller
		// must pick a slot it owns.
		labels.elements[located] = newLabel;
		labels.elements[placeIndex] = old;

		if ( replacePlaced == false ) {
			return;
		}

		located = -1;
		for ( int i = 0; i < placedLabels.size; i++ ) {
			if ( ( placedLabels.elements[i] == old ) ) {
				located = i;
				break;
			}
		}
		if ( located == -1 ) {
			throw new Error( "Internal Error: Label not found in placed labels list." );
		}
		placedLabels.elements[located] = newLabel;
	}

}
