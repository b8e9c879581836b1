/*
 * Maps 2D coordinates through a chain of affine transforms, each held as a 3x3 homogeneous
 * translation, scale and rotation matrix, with the angle given in degrees. A transform created
 * with a parent takes over that parent's whole ancestor list, so transform applies its own
 * matrices first and then those of each ancestor.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import org.locationtech.jts.geom.Coordinate;

public final class CoordinateTransform2
{	
	private double[][] translation;
	private double[][] scale;
	private double[][] rotation;
	/**
	 * Ordered root first and direct parent last, because the chaining constructor copies the
	 * parent's own list before appending the parent itself.
	 */
	private ArrayList<CoordinateTransform2> parents = new ArrayList<CoordinateTransform2>();
	
	public CoordinateTransform2(double translationX, double translationY, double scaleX, double scaleY, double rotationAngel, CoordinateTransform2 parent)
	{
		this(translationX, translationY, scaleX, scaleY, rotationAngel);
		parents.addAll(parent.parents);
		parents.add(parent);
	}
	
	public CoordinateTransform2(double translationX, double translationY, double scaleX, double scaleY, double rotationAngle)
	{
		final double angle = Math.toRadians(rotationAngle);
		final double cos = Math.cos(angle);
		// When scaleX is negative the sine term changes sign, which reverses the rotation
		// direction on a mirrored x axis; for example, 90 degrees with scaleX -1 gives sin -1
		// instead of 1.
		final double sin = scaleX < 0 ? -Math.sin(angle) : Math.sin(angle);

		translation = new double[][]{{1, 0, translationX},
									{0, 1, translationY},
									{0, 0, 1}};

		scale = new double[][]{{scaleX, 0, 0},
									{0, scaleY, 0},
									{0, 0, 1}};

		rotation = new double[][]{{cos, sin, 0},
								  {-sin, cos, 0},
								  {0, 0, 1}};
	}
	
	private static double[][] multiply(double[][] matrix, double[][] other)
	{
		final double[][] newMatrix = new double[matrix.length][other[0].length];
		for (int row = 0; row < matrix.length; ++row)     //rows
			for (int col = 0; col < other[0].length; ++col) //columns
				for (int inner = 0; inner < other.length; ++inner)
					newMatrix[row][col] += matrix[row][inner] * other[col][inner];
		
		return newMatrix;
	}
	
	private Coordinate applyLocal(Coordinate coordinate)
	{			
		// The trailing 1 makes this a homogeneous vector, so the translation column of the
		// combined matrix adds its offset.
		final double[] cv = new double[]{coordinate.x, coordinate.y, 1.f};
		final double[][] cmat = multiply(multiply(translation, scale), rotation);
		
		double[] res = new double[cmat.length];
		for(int i = 0; i < cmat.length; ++i)
			for(int j = 0; j < 3; ++j)
				res[i] += cmat[i][j] * cv[j];
			
		return new Coordinate(res[0], res[1]);
	}
	
	private Coordinate applyChain(Coordinate coordinate)
	{
		coordinate = applyLocal(coordinate);
		// apply the parent transforms, innermost parent last
		for(int i = parents.size() - 1; i >= 0; --i)
			coordinate = parents.get(i).applyLocal(coordinate);
		return coordinate;
	}
	
	public final Coordinate transform(Coordinate coordinate)
	{
		// Only x and y are copied, so any z value of the input is dropped from the result.
		coordinate = new Coordinate(coordinate.x, coordinate.y);
		return applyChain(coordinate);
	}
}
