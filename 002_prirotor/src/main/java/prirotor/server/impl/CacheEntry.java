package prirotor.server.impl;

import java.io.InputStream;

import prirotor.LoadJob;

/**
 * One cache entry, identified by its owner's key, row and column.
 */
final class CacheEntry
{
	/**
	 * The owner.
	 */
	final GridNode owner;
	/**
	 * The row.
	 */
	final int row;
	/**
	 * The column.
	 */
	final int column;
	/**
	 * The entry kind.
	 */
	final short kind;
	/**
	 * The entry state.
	 */
	int state;
	/**
	 * The entry stream.
	 */
	InputStream stream;
	GridNode next;
	/**
	 * The load job.
	 */
	LoadJob loadJob;
	/**
	 * The pending load job.
	 */
	LoadJob pendingJob;

	/**
	 * Creates a new cache entry.
	 *
	 * @param owner The owner.
	 * @param row The row.
	 * @param column The column.
	 * @param kind The entry kind.
	 */
	CacheEntry(final GridNode owner, final int row, final int column, final short kind)
	{
		this.owner = owner;
		this.row = row;
		this.column = column;
		this.kind = kind;
	}

	/**
	 * Returns true if the given entry has the same row, column and owner key.
	 *
	 * @param other The CacheEntry to compare to this one.
	 * @return True if other is equivalent to this, false otherwise.
	 */
	final boolean matches(final CacheEntry other)
	{
		final GridNode t;
		// Owner keys are compared with ==, while hashCode uses the key's hashCode; the two agree
		// only while equal keys are the same instance.
		return this.row==other.row&&this.column==other.column&&(t = this.owner).dataset==other.owner.dataset ? true:false;
	}

	@Override
	public final boolean equals(final Object o)
	{
		if(!(o instanceof CacheEntry))
		{
			return false;
		}
		return this.matches((CacheEntry) o);
	}

	/**
	 * Returns a hash code value for this CacheEntry.
	 *
	 * @return 	a hash code value for this CacheEntry.
	 */
	@Override
	public final int hashCode()
	{
		final GridNode on;
		// XOR of row and column makes swapped pairs such as (2,5) and (5,2) share a hash.
		return this.row^this.column^(on = this.owner).dataset.hashCode();
	}
}
