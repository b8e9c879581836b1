package prirotor;

/**
 * Passes only objects whose id is one of the wanted ids.
 */
public final class IdFilter extends Filter
{
	/**
	 * Create a new filter.
	 * @param source The class- or dataset iterator to filter.
	 * @param id Id of the object to find.
	 */
	public IdFilter( GeoIterator source, long id )
	{
		super( source );
		// A single id is kept as a one-element array so next() has one matching path.
		_ids = new long[] { id };
	}

	public IdFilter( GeoIterator source, long[] ids )
	{
		super( source );
		// The caller's array is kept, not copied, so later changes to it change which ids pass.
		_ids = ids;
	}
	
	/**
	 * Linear scan over the wanted ids for every object, so cost grows with ids times source
	 * objects. An empty id array passes nothing and drains the source.
	 */
	public final boolean next( GeoObject obj )
	throws RaveException
	{
		GeoIterator source = getSource();
		
		while (source.next( obj ))
		{
			long id = obj.getId();
			
			for (int i = 0; i < _ids.length; i++)
			{
				if (_ids[ i ] == id)
					return true;
			}
		}

		return false;
	}
	
	private final long _ids[]; // Wanted value(s)
}
