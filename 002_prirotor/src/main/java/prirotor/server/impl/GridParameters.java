package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A class holding parameters relating to the spatial grid and coordinate systems in use.
 */
public final class GridParameters
{

	final double scaleX;

	final double scaleY;

	final double rangeX;
	
	final double rangeY;
	
	@NonNull final GeoMath units;
	
	public GridParameters(int unitType)
	{
		units = new GeoMath(unitType);
		
		// Range is the half-extent of the coordinate space for each unit; anything other than 0, 1
		// or 2 is rejected.
		switch (unitType)
		{
		case 1: // meter
			rangeX = 10000000.0;
			rangeY = 10000000.0;
			break;
		case 0: // degree
			rangeX = 180.0;
			rangeY = 90.0;
			break;
		case 2: // foot
			rangeX = 30000000.0;
			rangeY = 30000000.0;
			break;
		default:
			throw new IllegalArgumentException("Unknown length unit: " + unitType);
		}
		
		// The range is split into 32768 steps, e.g. degrees give 180/32768 ≈ 0.0055 per step in x.
		scaleX = rangeX / 32768.0;
		scaleY = rangeY / 32768.0;
	}

	/**
	 * Converts the given floating point value to an integer. Non-negative values are truncated, for negative values
	 * one is subtracted from the truncated value.
	 *
	 * @param x The floating point value.
	 * @return Returns the value as an integer.
	 */
	static int floorToInt(double x)
	{
		// Whole negative values also lose one, e.g. -2.0 gives -3, unlike Math.floor.
		return x >= 0.0 ? (int)x : ((int)x) - 1;
	}

}
