package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.misc.CoordinateTransformer;

/**
 * A geometry shape drawn over a map view.
 */
public interface MapShape {
	
	/**
	 * Draws the shape.
	 */
	void draw(Graphics g, CoordinateTransformer transformer);
	/**
	 * Sets the geometry of the shape.
	 */
	void setGeometry(double[] currentX, double[] currentY);
	
	/**
	 * Converts the shape's geometry to display coordinates in the given arrays.
	 */
	void toDisplay(int displayX[], int displayY[], CoordinateTransformer transformer);
	/**
	 * Determines if the <code>MapShape</code> intersects a given bounding box.
	 */
	boolean intersects(int[] displayX, int[] displayY, CoordinateTransformer transformer);
	
	/**
	 * Moves the shape to the given geographic position.
	 */
	void setPosition(double hitX, double hitY);
	/**
	 * Sets the highlight state of the <code>MapShape</code>.
	 */
	void setHighlighted(boolean isHilightedNow);
	
}
