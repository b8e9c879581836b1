package prirotor.webmap.internal;

/**
 * This interface defines common functions for all map features.
 */
public interface MapFeature extends MapShape {

	/**
	 * Returns the symbol assigned to this feature.
	 * 
	 * @return the symbol assigned to this feature.
	 */
	String getSymbolId();

	/**
	 * Serializes feature content into valid JavaScript call that can be sent to the server.
	 * 
	 * @return string containing JavaScript call.
	 */
	String toScript();

	/**
	 * Expands bounds represented by the value parameters so that the feature falls inside
	 * those bounds. Used to calculate drawing boundaries for the map.
	 * 
	 * @param min the minimum bounds.
	 * @param max the maximum bounds.
	 */
	void expandBounds(double[] min, double[] max);

	/**
	 * Checks whether the feature is within (or intersects with) given area. 
	 * 
	 * @param min0 minimal longitude.
	 * @param min1 minimal latitude.
	 * @param max0 maximal longitude.
	 * @param max1 maximal latitude.
	 * @return true if feature intersects,
	 *         false otherwise.
	 */
	boolean isWithin(double min0, double min1, double max0, double max1);

	/**
	 * Sets the display flags of the feature.
	 * 
	 * @param mini true to show the text in the secondary bubble.
	 * @param highlighted true to draw the feature highlighted.
	 */
	void setFlags(boolean mini, boolean highlighted);
}
