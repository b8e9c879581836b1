package prirotor;

import prirotor.misc.PointFunctions;

/**
 * Removes elements too far away from a point.
 * 
 *
 */
public final class Picker extends Filter
{
	private final int[] point;
	private final int   threshold;
	
	private final boolean nearestOnly;
	private final boolean scaleWithLevel;

	/**
	 * Create a new filter.
	 * 
	 * @param source The class- or dataset iterator to filter.
	 * @param point Point to pick at.
	 * @param threshold Maximum distance where point lies from input value.
	 */
	public Picker( GeoIterator source, int[] point, int threshold )
	{
		this( source, point, threshold, false );
	}
	
	/**
	 * Create a new filter.
	 * 
	 * @param source The class- or dataset iterator to filter.
	 * @param point Point to pick at.
	 * @param threshold Maximum distance where point lies from input value.
	 * @param scaleWithLevel If true, threshold is scaled exponentially with level of details level 
	 *                       allowing for pixel threshold.
	 */
	public Picker( GeoIterator source, int[] point, int threshold, boolean scaleWithLevel )
	{
		this( source, point, threshold, scaleWithLevel, false );
	}
	
	public Picker( GeoIterator source, int[] point, int threshold, boolean scaleWithLevel, boolean nearestOnly )
	{
		super( source );

		this.point = new int[ point.length ];
		System.arraycopy( point, 0, this.point, 0, point.length );
		
		this.threshold = threshold;
		this.scaleWithLevel = scaleWithLevel;

		this.nearestOnly = nearestOnly;
	}
    
	/** 
	 * Obtains next object.
	 * 
	 * If 'nearestOnly' was true in the constructor, the object will be the nearest
	 * one. Otherwise, it is the next object within the threshold.
	 * 
	 * @param obj Object where to store next object
	 * @return true if an object was found, false if no more objects.
	 */
	public final boolean next( GeoObject obj )
	throws RaveException
	{
		int effectiveThreshold = this.threshold;
		
		if (scaleWithLevel)
		{
			// Scaling doubles the threshold per level, e.g. 4 at level 3 becomes 32.
			effectiveThreshold <<= getLevel();
		}
		
		GeoObject tempobj = getSource().createGeoObject();
		
		// Nearest mode consumes the whole source; the same single-result rule as InRectangleFilter
		// applies.
		int bestRank = Integer.MAX_VALUE;
		
		while (true)
		{
			// Fetch object from dataset
			GeoObject curobj = tempobj;
			
			int rank = Integer.MAX_VALUE; 
			
			switch (getSource().getClassObject().getBaseType())
			{
			case 1:
			case 4:
			case 7:
				
				rank = rankPoint( effectiveThreshold, curobj );
				
				break;
				
			case 2:
			case 5:
			case 8:
				
				rank = rankLine( effectiveThreshold, curobj );
				
				break;

			case 3:
			case 9:
				
				rank = rankPolygon( effectiveThreshold, curobj );
				
				break;
				
			case 6:
				
				rank = rankComplexPolygon( effectiveThreshold, curobj );
				
				break;
			}
			
			if (rank == Integer.MAX_VALUE)
				break;
				
			if (!nearestOnly)
			{
				obj.copyFrom( curobj );
				return true;
			}
			
			if (rank < bestRank)
			{
				// Store candidate, keep looking
				obj.copyFrom( curobj );
				bestRank = rank;
			}
		}
		
		if (nearestOnly && bestRank < Integer.MAX_VALUE)
			return true; // Yes, we have a result
		else
			return false; // Nothing
	}

	private int rankPoint( int effectiveThreshold, GeoObject curobj )
	throws RaveException
	{
		final int RANK_NONE = Integer.MAX_VALUE;
		
		GeoIterator inner = getSource();

		int dim = getDataset().getDimension();

		int[] curpoint = new int[ dim ];

		while (inner.next( curobj ))
		{
			curobj.pointGeometry( curpoint );

			// Only x and y are offset by the pick point, and only they are summed; further
			// dimensions, which the pick point does not have, are left out.
			curpoint[ 0 ] -= point[ 0 ];
			curpoint[ 1 ] -= point[ 1 ];

			int fastTest = 0;

			for (int d = 0; d < Math.min( curpoint.length, point.length ); d++)
				fastTest += Math.abs( curpoint[ d ] );

			// A Manhattan test with 1.5x slack, e.g. threshold 10 accepts sums up to 15.
			if (fastTest <= 3 * effectiveThreshold / 2)
				return fastTest; // Manhattan distance within threshold
		}
		
		// Point is too far away
		return RANK_NONE;
	}

	private int rankLine( int effectiveThreshold, GeoObject curobj )
	throws RaveException
	{
		final int RANK_NONE = Integer.MAX_VALUE;
		
		GeoIterator inner = getSource();

		PointArray curpoints = new PointArray();
		int[] AB;
		int[] AP;
		int[] B;

		while (inner.next( curobj ))
		{
			curobj.lineGeometry( curpoints );

			if (curpoints.size() <= 0)
				continue;
		
			int[] p = point;

			PointArray points = curpoints;
			
			if (points.size() != 0)
			{
				int[] lowerLeft = new int[ p.length ];
				int[] upperRight = new int[ p.length ];

				points.getBounds( lowerLeft, upperRight ); // Bounding box of the line

				boolean isInside = true;

				for (int i = 0; i < p.length; i++)
				{
					// Bounding-box check widened by the threshold, so far-away lines skip the
					// per-segment work.
					if (p[ i ] < lowerLeft[ i ] - effectiveThreshold || p[ i ] > upperRight[ i ] + effectiveThreshold)
					{
						isInside = false;
						break;
					}
				}
			
				if (isInside)
				{
					// We need at least two points for valid line
					int A[] = new int[ p.length ];
					int B2[] = new int[ p.length ];

					for (int i = 1; i < points.size(); i++)
					{
						points.get( i - 1, A );
						points.get( i, B2 );

						boolean barelyInside = true;

						for (int d = 0; d < p.length; d++)
						{
							// The same box test for each segment before the exact distance is
							// computed.
							if (p[ d ] < Math.min( A[ d ], B2[ d ] ) - effectiveThreshold
								|| p[ d ] > Math.max( A[ d ], B2[ d ] ) + effectiveThreshold)
							{
								barelyInside = false;
								break;
							}
						}
					
						if (!barelyInside)
							continue;

						AB = PointFunctions.sub( B2, A );
						AP = PointFunctions.sub( p, A );
						B = B2;
						
						// i.e. BP = AP - AB
						int apab = PointFunctions.dot( AP, AB );
						int ab2 = PointFunctions.length2( AB );

						int rank2;

						// Projection parameter: at or below 0 the nearest point is A, at or above
						// |AB|² it is B, otherwise a point inside the segment.
						if (apab <= 0)
						{   // Point left of AB
							rank2 = PointFunctions.length2( PointFunctions.sub( p, A ) );
						}
						else if (apab >= ab2)
						{   // Right of AB
							rank2 = PointFunctions.length2( PointFunctions.sub( p, B ) );
						}
						else
						{   // Middle
							// Halves apab, and ab2 while above 2, until apab is at most 36863, so
							// apab * AB stays within int range. The ratio is only approximate.
							while (Math.abs( apab ) > 36863)
							{
								apab /= 2;
								if (Math.abs(ab2) > 2)
									ab2 /= 2;
							}

							rank2 = PointFunctions.length2( PointFunctions.sub( p, PointFunctions.add( A, PointFunctions.div( PointFunctions.mult( AB, apab ), ab2 ) ) ) );
						}
							
						// The rank is a squared distance and is compared with the squared
						// threshold.
						if (rank2 <= effectiveThreshold * effectiveThreshold)
							return rank2; // Squared distance within threshold
							
					} // Points	

				}
			}
		}
		
		return RANK_NONE;
	}

	private int rankPolygon( int effectiveThreshold, GeoObject curobj )
	throws RaveException
	{
		final int RANK_NONE = Integer.MAX_VALUE;
		
		GeoIterator inner = getSource();
	
		PointArray points = new PointArray();		
	
		while (inner.next( curobj ))
		{
			curobj.lineGeometry( points );
		
			if (points.size() > 0)
			{
				// Polygons do not use the threshold; the point must lie inside the ring, and every
				// hit ranks 0.
				if (points.containsPoint( point ))
					return 0;  // Point inside polygon
			}
		}

		return RANK_NONE;
	}

	private int rankComplexPolygon( int effectiveThreshold, GeoObject curobj )
		throws RaveException
	{
		final int RANK_NONE = Integer.MAX_VALUE;
		
		GeoIterator inner = getSource();
	
		PointArray points = new PointArray();
		IntArray rings = new IntArray();
	
		while (inner.next( curobj ))
		{
			curobj.complexGeometry( points, rings );
			
			if (rings.size() > 0)
			{
				// Does the main ring contain the point?
				PointArray mainRing = new PointArray();
				
				points.copyTo( 0, rings.get( 0 ), mainRing, 0 );
	       			
				if (mainRing.containsPoint( point ))
				{
					boolean entirelyInsideHolesExist = false;
	       
					for (int h = 1; h < rings.size(); h++ ) 
					{
						points.copyTo( rings.get( h - 1 ), rings.get( h ) - rings.get( h - 1 ), mainRing, 0 );
	       			
						// The point falls in a hole, so it does not count as inside the polygon.
						if (mainRing.containsPoint( point ))
						{
							entirelyInsideHolesExist = true;
							break;
						}
					}
					 
					if (!entirelyInsideHolesExist)
						return 0;
				}
			}
		}

		return RANK_NONE;
	}							
}
