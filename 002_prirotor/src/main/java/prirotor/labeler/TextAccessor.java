package prirotor.labeler;

import prirotor.DataObject;
import prirotor.GeoObject;

/**
 * The text provider for the labeler.
 */
public abstract class TextAccessor {
	/** Gets the text for a given data object **/
	public abstract String getText(DataObject dobj);

    /**
     *  Returns the size of a text string. The first point gives
     *  the dimensions of the bounding box of the string, the
     *  second point relates to the bottom-left of this box
     *  and gives the offset of the middle of the baseline of
     *  the text.
	 */
	public abstract void textSize(String text, GeoObject refObj, int[] size);
}
