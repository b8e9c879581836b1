package prirotor;

/**
 * Interface for all classes providing sequential access to geographical data.
 * 
 * GeoIterators iterate through GeoObjects.  You can also get the Dataset and ClassObject 
 * holding the geodata itself and the common classobject (class iterator operates on).
 * 
 * @see Filter
 * @see GeoDataset
 * @see ClassObject
 * @see GeoObject
 */
public abstract class GeoIterator
{
	/**
	 * Creates a GeoObject whose type is appropriate for storing the geometry that the iterator provides.
	 * @return Empty GeoObject
	 */
	public abstract GeoObject createGeoObject();

	/**
	 * Retrieves the next object from the iterator.  Example:
	 * <code>
	 *   GeoIterator iter = ...;
	 *   GeoObject geo = iter.createGeoObject();
	 *   while (iter.next(geo))
	 *   {
	 *   	// Use geo
	 *   }
	 * </code>
	 * This example will iterate through all objects of 'iter'.
	 * @param object Where to put the next object.
	 * @return true if next object was retrieved, false on end of input. 
	 */
	public abstract boolean next( GeoObject object )
	throws RaveException;
	
	/**
	 * Reset an iterator to its initial state.
	 * @see #next
	 */
	public abstract void reset();
	
	/**
	 * Returns the level of detail of the iterated object (for level of detail-enabled classes).
	 * @return Zoomlevel.
	 */
	public abstract int getLevel();
	
	/**
	 * Returns wether or not the iterator is at most at the specified detail level
	 * and that level has been completely loaded.
	 * @param level Level to wait.
	 * @return true if final, false if still being loaded.
	 */
	public final boolean isFinal( int level )
	{
		// Both conditions must hold: a coarser level alone is not final until every tile for that
		// level has arrived.
		return ( getLevel() <= level && isLevelCompletelyLoaded() );
	}
	
	/**
	 * @return true if ready, false if some tiles still unavailable or waiting for update.
	 */
	public abstract boolean isLevelCompletelyLoaded();
	
	/**
	 * Get the GeoDataset used for the iteration.
	 * @return Dataset (or null if invalid iterator)
	 */
	public abstract GeoDataset getDataset();
	
	/**
	 * Get the class of data objects.
	 * @return Class (or null if invalid iterator)
	 */
	public abstract ClassObject getClassObject();
	
	/**
	 * Wether or not the iterator is currently used as a filter. 
	 * @return true if used as filter, false otherwise.
	 */
	public boolean isFilter()
	{
		// Plain iterators report false; filters that wrap a source are expected to override this.
		return false;
	}
}
