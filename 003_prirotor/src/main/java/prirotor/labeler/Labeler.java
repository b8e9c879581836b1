package prirotor.labeler;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.webmap.internal.AbstractLabelCursor;
import prirotor.webmap.internal.LabelPlacement;
import prirotor.webmap.internal.RaveIterator;

/**
 * Labelers determine how to create and place a label.
 */

public abstract class Labeler {

	/**
	 * Creates a label.
	 * 
	 * @param accessor TextAccessor for where to get the text from the object
	 * @param placement  relationship of label to its referenced geometry.
	 * @param transformer coordinate transformer for the label
	 * @return the created label cursor
	 * @throws prirotor.RaveException
	 */
	public abstract AbstractLabelCursor createLabel(RaveIterator data, TextAccessor accessor, LabelPlacement placement, short maxLabels, CoordinateTransformer transformer, boolean drape, short weight, double simplifyAngle) throws RaveException;

	/**
	 * Reads the labeler's settings from the given configuration node.
	 */
	public void configure(ConfigNode config) {}
}
