package prirotor.labeler;

import prirotor.webmap.internal.DataObject;
import prirotor.webmap.internal.GeometrySink;

/**
 * A TextAccessor supplies the text of labelled objects and measures it.
 */
public abstract class TextAccessor {

   /** Retrieve this object's text.
    * @param object the object from which to retrieve the text
    */
   public abstract String getText(DataObject object);

   /** Measure the given text string.
    * @param text the text to measure
    * @param sink device to use to calculate text size
    * @param outValues array that receives the measured values
    */
   public abstract void textSize(String text, GeometrySink sink, int[] outValues);
}
