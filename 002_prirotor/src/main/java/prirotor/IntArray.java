package prirotor;

/**
 * A simple variable size array.
 *
 *
 */
public final class IntArray 
{
	/**
	 *  Create an empty array.
	 */
	public IntArray()
	{
		// Zero capacity is valid; the first add grows it to 4.
		m_data = new int[0];
		m_size = 0;
	}

	/**
	 * Initialize a new empty array with the given capacity.
	 * @param size Initial capacity of array.
	 */
	public IntArray( int size )
	{
		m_data = new int[size];
		m_size = 0;
	}
    
	/**
	 * Initialize a new array with the given data
	 * @param data Data to initialize with. (This is copied, so passing same array again is safe.)
	 */
	public IntArray( int[] data )
	{
		m_size = data.length;
		m_data  = new int[m_size];
		// Copying means later changes to 'data' do not affect this array.
		System.arraycopy( data, 0, m_data, 0, m_size );
	}
	
	/**
	 * Return the size of the array.
	 * 
	 * @return Size of array.
	 */
	public final int size()
	{
		return m_size;
	}
	
	/**
	 * Set the size of the array. 
	 * Array will grow and its contents are preserved (if new size greater than old size). 
	 * Array will shrink without reallocating. 
	 * 
	 * @param newsize New size of array.
	 */    
	public final void resize( int newsize )
	{
		resize( newsize, false ); 
	}
    
	/**
	 * Set the size of the array. 
	 * @param newsize New size of array.
	 * @param preserveContents Should the storage also be reallocated when shrinking.
	 */
	public final void resize( int newsize, boolean preserveContents )
	{
		// Storage is reallocated when growing past capacity, or when shrinking with
		// preserveContents set; otherwise only the logical size changes and old values stay in
		// storage.
		if (newsize > m_data.length || (preserveContents && newsize < m_data.length))
		{
			int[] newdata = new int[newsize];
	
			if (size() > 0)
		    	System.arraycopy( m_data, 0, newdata, 0, newsize > size() ? size() : newsize );
	
			m_data = newdata;
		}
		m_size = newsize;
	}

	/** 
	 * Reserve space for new allocation.
	 * 
	 * @param requestedSize Requested allocation size.
	 */
	public final void reserve(int requestedSize)
	{
		final int oldsize = m_size;

		if (requestedSize > m_data.length )
		{
			resize( requestedSize, false );
			// Restores the size because resize() also sets it; reserve only changes capacity.
			m_size = oldsize;
		}
	}
	
	/**
	 * Gets value from given index
	 *
	 * @param i Index where to get value from.
	 * @return Value at given index
	 */
	public final int get( int i )
	{
		// Only the storage length is checked, so indices between size and capacity read stale or
		// zero values without error.
		return m_data[ i ];
	}

	/**
	 * Sets value at given index.
	 *
	 * @param i Index where to put given value.
	 * @param value Value
	 */
	public final void set( int i, int value)
	{
		m_data[ i ] = value;
	}
	
	/**
	 * Removes value at given index. Size is decreased by 1.
	 *
	 * @param position position to remove.
	 */
	public final void removeAt( int position )
	{
		// Shifts later elements down one place. A position at or past size still decrements the
		// size.
		for (int i = position; i < m_size - 1; i++)
			m_data[ i ] = m_data[ i + 1 ];

		m_size--;
	}
	
	/**
	 * Pop value from end of array.
	 * 
	 * @return Value from end
	 */
	public final int popBack()
	{
		// On an empty array this throws and leaves the size at -1.
		return m_data[ --m_size ];
	}

	/**
	 * Get value at end of array.
	 * 
	 * @return Value at end.
	 */
	public final int getBack()
	{
		return m_data[ m_size - 1 ];
	}
	
	/**
	 * Inserts a value at the end of array.
	 * 
	 * @param value Value to add.
	 */
	public final boolean add( int value )
	{
		final int oldsize = m_size;

		// Grow
		if (m_size == m_data.length)
			resize( 3 * m_size / 2 + 4, false );

		// Append
		m_data[ oldsize ] = value;
		m_size = oldsize + 1;

		return true;
	}

	/**
	 * Inserts value at given index
	 * 
	 * @param index Index where to put given value.
	 * @param value Value to insert.
	 */
	public final void add( int index, int value )
	{
		final int oldsize = m_size;

		// Grow
		if (m_size == m_data.length)
			resize( 3 * m_size / 2 + 4, false );

		// Move
		m_size = oldsize + 1;
		// Shifts elements after 'index' up by one, starting from the end so none is overwritten.
		for (int i = m_size - 1; i > index; i--)
			m_data[ i ] = m_data[ i - 1 ];

		// Insert
		m_data[ index ] = value;
	}
	
	/**
	 * Are the contents of given array equal to this array?
	 * @param other Other array to compare to.
	 * @return true if same size and same contents, false otherwise.
	 */
	public final boolean equals( IntArray other )
	{
		if ( size() != other.size() )
			return false;
		
		for ( int i = 0; i < size(); i++ )
		{
			if ( get( i ) != other.get( i ) )
				return false;
		}

		return true;
	}

	/**
	 * Returns array where the array values are in.
	 * @return Array data.
	 */
	public final int[] getArray()
	{
		// Returns the internal storage itself, which may be longer than size(); changes through it
		// are visible here.
		return m_data;
	}
	
	/**
	 * Sets every int in array to given value.
	 * @param value Value to use.
	 */
	public final void assign( int value)
	{
		for ( int i = 0; i < size(); i++ )
			m_data[i] = value;
	}
	
	/** Size of array. */
	private int m_size;
	
	/** Data array. */
	private int[] m_data;
}
