package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.GeoDataset;

public abstract class Projection {
	// Scaling factor for conversion of coordinate values to degrees
	protected final double scale;
    @SuppressWarnings("unused")
    private double origin;
    

	public Projection(@NonNull GeoDataset dataset)
	{
		// Factor 1 turns stored integers into degrees. With 0.000001, 52000000 becomes 52 degrees.
		scale = dataset.getFactor(1);
		origin = dataset.getFactor(0);
	}
	
	/**
	 * Convert geo coordinate to projected coordinate
	 * @param val geo coordinate
	 * @return projected coordinate
	 */
	public abstract int toProjected(int val);
	
	/**
	 * Converts a projected coordinate to a geo coordinate 
	 * @param val projected coordinate
	 * @return geo coordinate
	 */
	public abstract int toGeographic(int val);
	
}
