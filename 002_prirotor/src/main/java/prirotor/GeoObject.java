package prirotor;

/**
 * Base class for geographical data objects.
 *
 * The geometries contained in the object are expressed as "point arrays".
 *
 *
 * @see prirotor.GeoDataset
 * @see DataObject
 * @see GeoIterator
 */
public abstract class GeoObject extends DataObject
{
	/**
	 * Get the point geometry.
	 * @exception RaveGeometryException Thrown if geometry invalid or doesn't exist.
	 * @param geom Place to store geometry. You must create and pass an array large enough (which is dataset.getDimension()).
	 */
	public abstract void pointGeometry(int[] geom)
	throws RaveGeometryException;
	
	/**
	 * Get the line geometry.
	 * @exception RaveGeometryException Thrown if geometry invalid or doesn't exist.
	 * @param arr Coordinate array for the line.
	 */
	public abstract void lineGeometry(PointArray arr)
	throws RaveGeometryException;

	/**
	 * Get the complex geometry.
	 * @exception RaveGeometryException Thrown if geometry invalid or doesn't exist.
	 * @param coords Coordinate array for all parts.
	 * @param parts Part boundaries within the coordinate array.
	 */
	public abstract void complexGeometry(PointArray coords, IntArray parts)
	throws RaveGeometryException;
	
	/**
	 * Obtain the lower resolution variant of this object.
	 * @param lower Object to store the lower level variant.
	 * @return true if succesful, false if this is the lowest level.
	 */
	public boolean getLowerResVersion( GeoObject lower )
	{
		// By default an object has no coarser variant, so callers must handle a false result and
		// leave 'lower' unused.
		return false;
	}
	
	/**
	 * Return an iterator that produces all sublevel versions of the object.
	 * @return Iterator to higher resolution versions of this object or null if none available.
	 */
	public GeoIterator getHigherResVersions()
	throws RaveException
	{
		// Null, not an empty iterator, signals that no finer versions exist; callers must check
		// before iterating.
		return null;
	}
	
	/**
	 * Obtain the dimensions of the box the geometry occupies.
	 * @param lowerLeft Place to store corner point with lowest coordinates. Must have same dim as DataSet.
	 * @param upperRight Place to store corner point with highest coordinates. Must have same dim as DataSet.
	 */
	public abstract void getBounds( int[] lowerLeft, int[] upperRight );

	/**
	 * Wether the object is a complete (entire object available in memory)
	 * or incomplete (only 'headers' available) variant.
	 * @return true if complete, false if incomplete.
	 */
	public boolean isComplete()
	{
		// Objects are treated as fully loaded unless a subclass says otherwise.
		return true;
	}
	
	/**
	 * Retrive a specific subobject of the object.
	 * @param index Index of wanted subobject.
	 * @return Object or null if invalid index or no such object.
	 */
	public DataObject getAttribute( short index )
	{
		// Attributes are looked up through the same index space as subobjects.
		return getSubobject( index );
	}
}
