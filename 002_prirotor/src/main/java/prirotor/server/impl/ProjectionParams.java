/*
 * Bundles a transform, a length-scale ratio and axis-swap flags for its input and output sides.
 */
package prirotor.server.impl;

import org.opengis.referencing.operation.MathTransform;

public final class ProjectionParams {
	public MathTransform transform;
	public double lengthNumerator = 1.;
	public double lengthDenominator = 1.;
	public boolean swapInput;
	public boolean swapOutput;
}
