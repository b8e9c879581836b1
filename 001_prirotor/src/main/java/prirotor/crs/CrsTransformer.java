package prirotor.crs;

import prirotor.misc.CoordinateTransformer;

/**
 * Performs CRS-specific reprojections between different coordinate systems.
 */
public abstract class CrsTransformer extends CoordinateTransformer {

	/**
	 * Method used for reprojecting from source coordinate system to target
	 * coordinate system.
	 *
	 * @param source the points to be reprojected
	 * @param target the array of doubles that are the results of the reprojection.
	 * Must be initialised by the caller of the method, i.e. no new array will be
	 * created by the method.
	 */
	@Override
	public abstract void forward(double[] source, double[] target);

	/**
	 * Method used for reprojecting backwards, i.e. from target coordinate system
	 * back to source coordinate system.
	 *
	 * @param source the points to be reprojected
	 * @param target the array of doubles that are the results of the reprojection.
	 * Must be initialised by the caller of the method, i.e. no new array will be
	 * created by the method.
	 */
	@Override
	public abstract void reverse(double[] source, double[] target);
}
