package prirotor;

import prirotor.misc.PointFunctions;

/**
 * Filters out objects that do not overlap a rectangle.
 * This filter supports all geometry types.
 *
 *
 */
public final class InRectangleFilter extends Filter
{
	/**
	 * Create a new filter.
	 *
	 * @param source The class- or dataset iterator to filter.
	 * @param minX Minimum X coordinate for the input value.
	 * @param minY Minimum Y coordinate for the input value.
	 * @param maxX Maximum X coordinate for the input value.
	 * @param maxY Maximum Y coordinate for the input value.
	 * @param nearestOnly True if only the nearest (to rectangle center point) object should be
	 *                    returned, false if all objects are returned.
	 */
	public InRectangleFilter( GeoIterator source, int minX, int minY, int maxX, int maxY,
							  boolean nearestOnly )
	{
		super( source );

		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.nearestOnly = nearestOnly;
		   
	}

	public final boolean next( GeoObject obj )
		throws RaveException
	{
	   // Candidates are read into a scratch object so 'obj' only changes when an object is
	   // accepted or is the best so far.
	   GeoObject tempobj = getSource().createGeoObject();

	   final int RANK_MISS = Integer.MAX_VALUE; // Rank indicating a missed geometry
	   
	   int bestObjectRank = RANK_MISS;

	   while (true)
	   {
		  int rank = RANK_MISS;
	 
		  // Base types group as points (1, 4, 7), lines (2, 5, 8), simple polygons (3, 9) and
		  // complex polygons (6). Any other type leaves the rank at RANK_MISS and ends iteration.
		  switch (getSource().getClassObject().getBaseType())
		  {
		  case 1:
		  case 4:
		  case 7:
			  
			  rank = rankPoint( tempobj );

			  break;
			  
		  case 2:
		  case 5:
		  case 8:
			  
			  rank = rankLine( tempobj );
			  
			  break;

		  case 3:
		  case 9:
			  
			  rank = rankPolygon( tempobj );
			  
			  break;
			  
		  case 6:
			  
			  rank = rankComplexPolygon( tempobj );
			  
			  break;
		  }
		  
		  // Each rank helper consumes the source until it finds a match, so a miss here means the
		  // source is exhausted.
		  if (rank == RANK_MISS)
			  break; // Source empty

		  if (!nearestOnly)
		  {
			  // Return first object
		  	  obj.copyFrom( tempobj );
		  	  return true;
		  }
		  
		  // Strictly less keeps the first of several equally ranked objects.
		  if (rank < bestObjectRank)
		  {
			  	// Store rank & object, check if there are any better ones
		  	  obj.copyFrom( tempobj );
		  	  bestObjectRank = rank;
		  }
	   }
	   
	   // In nearest mode the whole source is consumed before returning, so the next call starts on
	   // an exhausted source and returns false.
	   if (nearestOnly && bestObjectRank < RANK_MISS)
		   return true; // Have a valid object
	   else
		   return false;
	}
	
	private int rankPoint( GeoObject point )
		throws RaveException
	{
		GeoIterator inner = getSource();
		int dim = getDataset().getDimension();

		final int RANK_MISS = Integer.MAX_VALUE; // Object wasn't inside
			
		int[] geom = new int[dim];
	   
		// Center of the rectangle, e.g. minX 10 and maxX 30 give cx 20. For very large coordinates
		// the sum can overflow int.
		final int cx = (maxX + minX) / 2;
		final int cy = (maxY + minY) / 2;

		while (inner.next(point))
		{
			point.pointGeometry( geom );

			int x = geom[ 0 ]; // Shorthands for first two dimensions
			int y = geom[ 1 ]; 
	   	
			// Only the first two dimensions are tested against the rectangle; further dimensions
			// are not bounded.
			boolean isInside = x >= minX && y >= minY && x <= maxX && y <= maxY; 

			if (isInside)
			{
				// Compute "manhattan distance" of point vs. rectangle center
				geom[ 0 ] -= cx;
				// Only x and y are centered, so any extra dimensions add their raw absolute values
				// to the rank.
				geom[ 1 ] -= cy;
	       
				int manhattanRank = 0;
	       
				for (int d = 0; d < geom.length; d++)
					manhattanRank += Math.abs( geom[ d ] );

				// Example: center (20, 20) and point (25, 17) give rank 5 + 3 = 8.
				return manhattanRank;
			}
		}
	    	
		return RANK_MISS;
	}

	private int rankLine( GeoObject line )
		throws RaveException
	{
		final int RANK_MISS = Integer.MAX_VALUE;
		GeoIterator inner = getSource();
			   
		PointArray coords = new PointArray();
		int[] min = new int[]{getMinX(), getMinY()};
		int[] max = new int[]{getMaxX(), getMaxY()};

		while (inner.next(line))
		{
			line.lineGeometry( coords );
	       
			if (PointFunctions.lineOverlapsRectangle( coords, min, max))
				return 1; // Line overlaps
		}
		   
		return RANK_MISS;
	}

	private int rankPolygon( GeoObject poly )
		throws RaveException
	{
		GeoIterator inner = getSource();
		
		final int RANK_MISS = Integer.MAX_VALUE;
		   
		PointArray coords = new PointArray();
		int[] min = new int[]{getMinX(), getMinY()};
		int[] max = new int[]{getMaxX(), getMaxY()};

		while (inner.next(poly))
		{
			poly.lineGeometry( coords );
	       
			if (PointFunctions.ringOverlapsRectangle( coords, min, max ))
				return 1; // Overlaps
		}
	   
		return RANK_MISS;
	}

	private int rankComplexPolygon( GeoObject jpoly )
		throws RaveException
	{
		final int RANK_MISS = Integer.MAX_VALUE;

		GeoIterator inner = getSource();
		PointArray coords = new PointArray();
		IntArray parts = new IntArray();
		   
		int[] min = new int[]{getMinX(), getMinY()}; 
		int[] max = new int[]{getMaxX(), getMaxY()};		   

		while (inner.next( jpoly ))
		{
			jpoly.complexGeometry( coords, parts );

			if (parts.size() > 0)
			{
				// Does the main ring overlap?
				PointArray mainRing = new PointArray();
				// parts.get(0) is used as the length of the first ring, so part values are ring
				// end offsets into coords.
				coords.copyTo( 0, parts.get( 0 ), mainRing, 0 );
	       			
				if (PointFunctions.ringOverlapsRectangle( mainRing, min, max))
				{
					boolean entirelyInsideHolesExist = false;
	       
					// Is the whole rectangle inside one of the holes?
					for (int h = 1; h < parts.size(); h++ ) 
					{
					 	// Ring h spans offsets parts[h-1] up to parts[h]. The target array is
					 	// reused for each hole.
					 	coords.copyTo( parts.get(h - 1), parts.get(h) - parts.get(h - 1), mainRing, 0 );

					 	// The area counts as missed only when all four rectangle corners fall
					 	// inside a single hole.
					 	if (mainRing.containsPoint( new int[] {getMinX(), getMinY()} )
					 		&& mainRing.containsPoint( new int[] {getMaxX(), getMinY()} )
					 		&& mainRing.containsPoint( new int[] {getMaxX(), getMaxY()} )
					 		&& mainRing.containsPoint( new int[] {getMinX(), getMaxY()} ))
						{
					   	  	entirelyInsideHolesExist = true;
					   	  	break;
					 	}
					}
					 
					if (!entirelyInsideHolesExist)
						return 1; // Overlaps
				}
			}
		}
		
		return RANK_MISS;
	}
	
	private int getMinX()
	{
		return minX;
	}
	
	private int getMaxX()
	{
		return maxX;
	}

	private int getMinY()
	{
		return minY;
	}
	
	private int getMaxY()
	{
		return maxY;
	}
	
	private final int minX, minY, maxX, maxY;

	private boolean nearestOnly = false;
}
