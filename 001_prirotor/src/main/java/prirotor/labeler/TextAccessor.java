package prirotor.labeler;

import prirotor.webmap.internal.DataCursor;
import prirotor.webmap.internal.GeometryBuilder;

/**
 * TextAccessor is used for giving the label text and measuring the text size.
 */
public abstract class TextAccessor {

	/**
	 * Give the label text for the current object.
	 *
	 * @param dataCursor
	 *            the current object
	 * @return the label text
	 */
	public abstract String getText(DataCursor dataCursor);

	/**
	 * Computes the size of the intended text and puts the result in result.
	 *
	 * @param textString the text that is to be measured
	 * @param builder the geometry builder used for the text
	 * @param result array that receives the measured size
	 */
	public abstract void textSize(String textString, GeometryBuilder builder, int[] result);
}
