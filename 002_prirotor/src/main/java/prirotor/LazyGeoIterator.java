package prirotor;

import prirotor.misc.ObjectArray;
import prirotor.server.impl.DatasetTile;
import prirotor.server.impl.ServerUtils;

/**
 * Iterator that iterates level of details lazily, walking the dataset tiles
 * that overlap the given box.
 * 
 * 
 */
public class LazyGeoIterator extends Filter
{
	private final GeoDataset __d;
	private final int __initlevel;
	private final String __className;	
	private final int[] __minPoint;
	private final int[] __maxPoint;
	
	/**
	 * One level of the depth-first walk: a tile and the index of the subtile being visited,
	 * starting at -1 so the first advance selects subtile 0.
	 */
	static final class TileCursor
	{
		TileCursor( DatasetTile tile )
		{
			this.tile = tile;
		}
		
		/**
		 * Waits for the subtile at the current index to be available.
		 * 
		 * @return Tile instance when available.
		 * @exception RaveException If the tile does not become available in time.
		 */
		public final DatasetTile awaitTile()
	 	throws RaveException
		{
			DatasetTile result;
		
			if ((result = tile.fetchTile(tileIndex)) != null)
				return result; // Already present
		
			int delay = 1;
		
			// Exponential backoff of 1, 2, 4, ... 8192 ms over 14 sleeps, about 16 seconds in
			// total before timing out.
			for (int sleeps = 0; sleeps < 14; sleeps++)
			{
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {}
			
				if ((result = tile.fetchTile(tileIndex)) != null)
					return result;
				
				delay *= 2;
			}

			throw new RaveException("Timeout reading tile");
		}
		
		final DatasetTile tile;
		int tileIndex = -1;
	}
	
	private final ObjectArray stack = new ObjectArray();
	
	/**
	 * Create a lazy iterator that iterates through specified classname in specified level.
	 * This module uses the tile index to perform a 'DFS' among all existing sublevels.
	 *
	 * @param d Dataset to iterate.
	 * @param className Name of the class to iterate.
	 * @param minPoint Lower corner of the area of interest.
	 * @param maxPoint Upper corner of the area of interest.
	 * @param initlevel Wanted level of detail.
	 */
	public LazyGeoIterator( GeoDataset d, String className, int[] minPoint, int[] maxPoint, int initlevel )
	{
		super(null);
		__d = d; 	
		// The corners are copied so the caller's later changes do not move the area of interest.
		__minPoint = minPoint.clone();
		__maxPoint = maxPoint.clone();
		__initlevel = initlevel;
		__className = className;
		reset();
	}

	@Override
	public boolean next(GeoObject obj) throws RaveException 
	{
		while( stack.size() != 0 )
		{
			// When the current tile's iterator runs dry, advance() moves to the next tile in the
			// walk.
			if (getSource().next(obj))
				return true;
			advance();
		}
		
		return false;
	}
	
	@Override
	public void reset()
	{
		try
		{
			stack.clear();
			DatasetTile root = DatasetTile.of(__d);
			stack.add( new TileCursor(root) );
			setSource(null);

			advance();
			
			// If the walk selected no tile, the root tile's iterator is used so the source is
			// never null after reset.
			if (getSource() == null)
			{
				DatasetTile tile = root;
				GeoIterator i = tile.getIterator(__className);			
				setSource(i);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// reset() cannot declare RaveException, so failures are rethrown unchecked.
			throw new RuntimeException(e.toString());
		}
	}
	
	private void advance()
	throws RaveException
	{
		// Uses the tiles as a guide, using a 'depth-first' search.
		// So, it always picks the first tile below (or current, if right level)
		// level.
        // If # of sublevels > 1, then it uses 'backtracking'
		
		outer:
		for (;;)
		{
			// Move to the next subtile of the current entry
			if (stack.size() > 0)
			{
				currentEntry().tileIndex++;
				
				if (currentEntry().tileIndex >= currentEntry().tile.getTileCount())
				{
					// For simple datasets a finished tile that is still coarser than wanted is
					// returned as is, since no finer subtiles were found.
					if (__d.isSimpleDataset())
					{
		                // No more level requirements, select this object
		                if (currentEntry().tile.getZoom() > __initlevel)
		                {
		                    GeoIterator i = currentEntry().tile.getIterator(__className);
		                    setSource(i);

		                    popEntry();
		                    
		                    return;  
		                }
					}
					
					popEntry();
					
					continue;
				}
			}
			
			if (stack.size() == 0)
				return; // End of iteration, no more entries.
			
			// Walk down while top zoom level too high
			while (currentEntry().tile.getZoom() > __initlevel)
			{
				int i;
				
				// Once all subtiles at this depth are used, the outer loop pops or moves on.
				if ((i = currentEntry().tileIndex) >= currentEntry().tile.getTileCount())
					continue outer;
				
				int[] minPoint = new int[2];
				int[] maxPoint = new int[2];

				currentEntry().tile.getCoordinates(i, minPoint);
				// maxPoint is filled by setCoordinates.
				currentEntry().tile.setCoordinates(i, maxPoint);

				if (!ServerUtils.boxesOverlap(minPoint, maxPoint, __minPoint, __maxPoint))
				{
					++currentEntry().tileIndex;
					continue;
				}

				DatasetTile ntile = currentEntry().awaitTile();
				
				// Subtiles finer than the wanted level are skipped, not descended into.
				if (ntile.getZoom() < __initlevel)
				{
					++currentEntry().tileIndex;
					continue; // Subtile below wanted level
				}
				
	            push (new TileCursor(ntile));
	            // The parent's index moves on before descending, so backtracking resumes after
	            // this subtile.
	            ++currentEntry().tileIndex;
			}
			
			// Obtain iterator.
			GeoIterator i = currentEntry().tile.getIterator(__className);
			setSource(i);
			return;
		}
	}

	@Override
	public void reinitialize() throws RaveException 
	{
		reset();
	}

    /**
     * Get current TileCursor.
     * @return Topmost entry of the stack.
     */
    private TileCursor currentEntry()
    {
        return (TileCursor) stack.get(stack.size() - 1); 
    }
    
    /**
     * Pop one element.
     * @return Removed topmost element.
     */
    private TileCursor popEntry()
    {
        TileCursor e = (TileCursor) stack.get(stack.size() - 1);
        stack.remove(stack.size() - 1);
        return e;
    }

    /**
     * Push one element.
     * @param e Entry to push.
     */
    private void push(TileCursor e)
    {
        stack.add(e);
    }
}
