package prirotor.labeler;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.webmap.internal.AbstractTileItem;
import prirotor.webmap.internal.Cursor2;
import prirotor.webmap.internal.LabelAnchor;

/**
 * Abstract class for labeling of points in the data. To implement a new Labeler
 * you must handle specifics about what to label and how to label.
 *
 */
public abstract class Labeler {

	/**
	 * Creates the item that represents a label.
	 *
	 * @param cursor the cursor on the labeled object
	 * @param labelAccessor the TextAccessor giving the label text
	 * @param anchor the label anchor
	 * @param theme the theme
	 * @param tc the CoordinateTransformer for transforming the world topology to pixels
	 * on screen
	 * @param bOuterLabeling a flag that tells if this label is created as a part of the
	 * outer labeling process
	 * @param borderWidth the border width
	 * @param maxDeviation the maximal deviation
	 * @return the created item for this label
	 */
	public abstract AbstractTileItem createLabel(
			Cursor2 cursor,
			TextAccessor labelAccessor,
			LabelAnchor anchor,
			short theme,
			CoordinateTransformer tc,
			boolean bOuterLabeling,
			short borderWidth,
			double maxDeviation) throws RaveException;

	/**
	 * Configures labels according to configuration data given in config.
	 *
	 * @param config the configuration node holding the settings for this Labeler
	 * @category config
	 */
	public void configure(ConfigNode config) {
	}
}
