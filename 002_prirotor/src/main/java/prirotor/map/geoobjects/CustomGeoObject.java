package prirotor.map.geoobjects;

import java.awt.Graphics;

import prirotor.map.MapObject;
import prirotor.misc.CoordinateTransformer;

/**
 * Custom geo object interface.
 */
public interface CustomGeoObject extends MapObject {
	
	/**
	 * Draws this object with the specified {@link CoordinateTransformer}
	 * instance, in the supplied {@link Graphics} context.
	 * 
	 * @param g Graphics instance.
	 * @param transformer CoordinateTransformer instance.
	 */
	void draw(Graphics g, CoordinateTransformer transformer);
	
	/**
	 * Returns the geographical boundaries of this object.
	 * 
	 * @param ll Receives the lower-left corner.
	 * @param ur Receives the upper-right corner.
	 */
	void bounds(double[]ll, double[]ur);

	/**
	 * Returns the display boundaries of this object.
	 * 
	 * @param ll Receives the lower-left corner.
	 * @param ur Receives the upper-right corner.
	 * @param t CoordinateTransformer instance.
	 */
	void displayBounds(int[]ll, int[]ur, CoordinateTransformer t);

	/**
	 * Processes a pick event.
	 * 
	 * @param xs Display x coordinates of the pick area.
	 * @param ys Display y coordinates of the pick area.
	 * @param transformer CoordinateTransformer instance.
	 * @return true if the object was picked.
	 */
	boolean pick(int[] xs, int[] ys, CoordinateTransformer transformer);
	
	/**
	 * Processes a move event.
	 * 
	 * @param dx Offset along x.
	 * @param dy Offset along y.
	 */
	void move(double dx, double dy);
	
	/**
	 * Select/deselect this object.
	 * 
	 * @param value true to select.
	 */
	void setSelected(boolean value);
	
	/**
	 * Returns true if this object is selected.
	 * @return Selection state.
	 */
	boolean isSelected();

}
