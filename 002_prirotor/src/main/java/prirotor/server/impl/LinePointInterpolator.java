/*
 * Finds the point at a given position along one point range of a route and the direction of the
 * segment it lies on. interpolate picks the range and derives an x scale from the latitude of the
 * first point. computePoint then asks findSegment for a segment and fraction and interpolates
 * linearly between that segment's endpoints. x differences are multiplied by the scale so that
 * degree-based coordinates give roughly even lengths.
 */
package prirotor.server.impl;

import prirotor.Route;
import prirotor.RoutePart;

public final class LinePointInterpolator
{
	static final class SegmentPosition {
		public final int index;
		public final double fraction;
		
		private SegmentPosition(int index, double fraction)
		{
			this.index = index;
			this.fraction = fraction;
		}
	}
	
    public final int pointX; // World coordinates
    public final int pointY;
    public final int slopeX; // Segment direction
    public final int slopeY;
    
    private LinePointInterpolator(int pointX, int pointY, int slopeX, int slopeY)
    {
    	this.pointX = pointX;
    	this.pointY = pointY;
    	this.slopeX = slopeX;
    	this.slopeY = slopeY;
    }
	
    public static LinePointInterpolator interpolate(
        Route world, int worldIndex, int partIndex, int labelPosition)
    {
        // Part 0 is fetched; partIndex selects a point range within it, and the loops treat end as
        // exclusive.
        RoutePart part = world.getPart(0, worldIndex, true);
        int[] xpoints = part.getXPoints();
        int[] ypoints = part.getYPoints();
        int start = part.getPointsBegin(partIndex);
        int end = part.getPointsEnd(partIndex);
        // The scale from the first point is used for the whole range, so lengths drift on parts
        // spanning much latitude.
        double scaleInitial = scaleAt(world, ypoints, start);
        
        return computePoint(
            xpoints, ypoints, start, end, labelPosition, scaleInitial);
    } // interpolate()

    private static LinePointInterpolator computePoint(
        int[] xpoints, int[] ypoints, int start, int end, int labelPosition,
        double scaleInitial)
    {
    	SegmentPosition segment = findSegment(xpoints, ypoints, start, end, labelPosition, scaleInitial);
    	
    	// Finally: Interpolate on the found segment
    	int segmStart = segment.index-1;
    	int segmXDiff = xpoints[segment.index]-xpoints[segmStart];
    	int segmYDiff = ypoints[segment.index]-ypoints[segmStart];
    	// The casts truncate, and the returned slope is the raw unscaled difference, not a unit
    	// vector.
    	int x = (int)(xpoints[segmStart] + segmXDiff*segment.fraction);
    	int y = (int)(ypoints[segmStart] + segmYDiff*segment.fraction);
    	return new LinePointInterpolator(x, y, segmXDiff, segmYDiff);
    }
    
    private static SegmentPosition findSegment(int[] xpoints, int[] ypoints, int start, int end, int labelPosition, double scale) {
    	double totalLength = polylineLength(xpoints, ypoints, start, end, scale);
    	// labelPosition is in ten-thousandths of the total, so 5000 on a 300-long line gives 150.
    	double labelLength = totalLength*(double)labelPosition/10000.0;
    	
    	// Sub point model -> find segment
        double accumulatedLength = 0;
        for (int x=start+1; x<end; x++)
        {
            double dx = (xpoints[x]-xpoints[x-1])*scale;
            double dy = (ypoints[x]-ypoints[x-1]);

            double lineLength = Math.sqrt(dx*dx + dy*dy);
            double newAccumulatedLength = accumulatedLength + lineLength;

            // With segments of 100 and 200 and labelLength 150, the second matches and the
            // fraction is (150-100)/200 = 0.25. A zero-length segment never passes this test, so
            // the division below never sees zero.
            if (labelLength >= accumulatedLength &&
                labelLength < newAccumulatedLength)
            {
                double relativePosition =
                    (labelLength-accumulatedLength)
                        /lineLength;
                return new SegmentPosition(x, relativePosition);
            }
            accumulatedLength = newAccumulatedLength;
        }
        // Reached when labelLength is at or past the total, for example labelPosition 10000, which
        // pins the result to the last point.
        return new SegmentPosition(end-1, 1.0);
    }
    
	private static double polylineLength(int[] xpoints, int[] ypoints,
			int start, int end, double scale) {
		double totalLength = 0;
		for (int x=start+1; x<end; x++)
    	{
    		// This must scale exactly as findSegment does, or labelLength could fall outside the
    		// accumulated lengths.
    		double dx = (xpoints[x]-xpoints[x-1])*scale;
    		double dy = ypoints[x]-ypoints[x-1];

    		double lineLength = Math.sqrt(dx*dx + dy*dy);
    		totalLength += lineLength;
    	}
		return totalLength;
	}
    
    private static double scaleAt(Route world, int[] ypoints, int position) {
    	return latitudeScale(ypoints[position], world);
    }
    
    /**
	 * Helper function to get scale of latitude point.
	 * Use it for approximate distance calculations over large spans only.
	 * At equator (0deg) the scale is 1.0
	 * 
	 * @param latitude
	 * @param world
	 * @return scale
	 */
	public static double latitudeScale(int latitude, Route world)
	{
		// Length units 9102 and 9122 are degrees
		if(world.getLengthUnit() == 9102 ||
				world.getLengthUnit() == 9122) {
			// factorY times the stored latitude is taken as degrees, so at 60 degrees the scale is
			// 0.5.
			return Math.cos(world.getFactorY() * latitude * Math.PI / 180);
		} else {
			// Do nothing if using metric or something similar
			return 1.0;
		} // end if else
	}
    
}
