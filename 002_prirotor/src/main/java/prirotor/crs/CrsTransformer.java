package prirotor.crs;

import prirotor.misc.CoordinateTransformer;

/**
 * Transforms spatial positions from a source to a target CRS.
 */
public abstract class CrsTransformer extends CoordinateTransformer {


	/**
	 * Transform points in the inputPositions array and save the result in outputPositions.
	 *
	 * @param inputPositions  ((x, y) tuples
	 * @param outputPositions (x,y tuples)
	 */
	public abstract void forward(double[] inputPositions, double[] outputPositions);

	/**
	 * Perform an inverse transformation.
	 * @param projected a double array of the projected coordinates
	 * @param out a double array receiving the source coordinates
	 */
	public abstract void reverse(double[] projected, double[] out);

}
