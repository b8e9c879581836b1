package prirotor;

/**
 * Outputs two or more other iterators in sequence.
 * 
 */
public final class MergeFilter extends Filter
{
	/**
	 * Creates new filter for combining two iterators.
	 * @param source1 Source iterator 1.
	 * @param source2 Source iterator 2.
	 * @exception RaveException If cannot be initialized.
	 */
	public MergeFilter( GeoIterator source1, GeoIterator source2 )
	throws RaveException
	{
		// The first source also serves as the base Filter source, so it fixes the dataset and
		// class that the others must match.
		super( source1 );
		iterators = new GeoIterator[ 2 ];
		iterators[ 0 ] = source1;
		iterators[ 1 ] = source2;

		checkSources();
	}

	/**
	 * Creates new filter for combining three iterators.
	 * @param source1 Source iterator 1.
	 * @param source2 Source iterator 2.
	 * @param source3 Source iterator 3.
	 * @exception RaveException If cannot be initialized.
	 */
	public MergeFilter( GeoIterator source1, GeoIterator source2, GeoIterator source3 )
	throws RaveException
	{
		super( source1 );
		iterators = new GeoIterator[ 3 ];
		iterators[ 0 ] = source1;
		iterators[ 1 ] = source2;
		iterators[ 2 ] = source3;

		checkSources();
	}

	/**
	 * Creates new filter for combining four iterators.
	 * @param source1 Source iterator 1.
	 * @param source2 Source iterator 2.
	 * @param source3 Source iterator 3.
	 * @param source4 Source iterator 4.
	 * @exception RaveException If cannot be initialized.
	 */
	public MergeFilter( GeoIterator source1, GeoIterator source2, GeoIterator source3, GeoIterator source4 )
	throws RaveException
	{
		super( source1 );
		iterators = new GeoIterator[ 4 ];
		iterators[ 0 ] = source1;
		iterators[ 1 ] = source2;
		iterators[ 2 ] = source3;
		iterators[ 3 ] = source4;

		checkSources();
	}

	/**
	 * Creates new filter for combining an arbitrary number of iterators.
	 * 
	 * @param source List of source iterators.
	 * @exception RaveException If cannot be initialized.
	 */
	public MergeFilter( GeoIterator [] source )
	throws RaveException
	{
		// An empty array throws ArrayIndexOutOfBoundsException here, before checkSources can
		// report it.
		super( source[0] );
		iterators = new GeoIterator[ source.length ];
		System.arraycopy( source, 0, iterators, 0, source.length );

		checkSources();
	}
	
	public final void reinitialize() 
	throws RaveException
	{
		// The base class reinitializes the first source; the loop covers the rest.
		super.reinitialize();
		
		// Reset all other iterators as well
		for (int i = 1; i < iterators.length; i++)
		{
			if (iterators[ i ] != null)
			{
				if (iterators[ i ] instanceof Filter)
					((Filter) iterators[ i ]).reinitialize();
				else
					iterators[ i ].reset();
			}
		}
		
		current = 0;
	}
	
	public final boolean next( GeoObject obj )
	throws RaveException
	{
		while (current < iterators.length 
				&& !iterators[ current ].next( obj ))
		{
			current++;
			if (current < iterators.length)
			{
				// Each later source is reset as it becomes current, so sources are read from their
				// start.
				iterators[current].reset();
			}
		}
		
		if (current < iterators.length)
			return true; // Have a value
		
		return false;
	}
	
	public final void reset()
	{
		current = 0;
		
		super.reset();
	}

	/**
	 * Verify that all sources match.
	 * 
	 * @exception RaveException if not valid data.
	 */
	private void checkSources()
	throws RaveException
	{
		if (iterators.length <= 0)
			throw new RaveException( "No source iterators for OrFilter." );
	
		for (int i = 0; i < iterators.length; i++)
		{
			if (iterators[ i ] != null)
			{
				// Identity comparison: the sources must share the same dataset and class
				// instances.
				if (iterators[ i ].getDataset() != getDataset() 
					|| iterators[ i ].getClassObject() != getClassObject())
				{
					throw new RaveException( "Not all same class and dataset for source iterators in OrFilter." );
				}
			}
		}
	}
	private final GeoIterator[] iterators; // Source iterators
	private int current = 0; // Current iterator to read from
}
