/*
 * Keeps one flag byte per index, where bit 1 marks and bit 2 records a visit, alongside an object
 * list; reset empties both.
 */
package prirotor.webmap.internal;

public final class FlagSet
{
	byte[]	flags	= new byte[0];
	public final ObjectList items = new ObjectList(0);

	FlagSet()
	{
	}

	final void reset()
	{
		flags = new byte[0];
		items.clear();
	}

	/**
	 * Returns 1 or 0 rather than a boolean, and isVisited returns 2 or 0.
	 */
	public final int isMarked(int index)
	{
		return flags[index] & 1;
	}

	public final void mark(int index)
	{
		flags[index] |= 1;
	}

	public final int isVisited(int index)
	{
		return flags[index] & 2;
	}

	public final void visit(int index)
	{
		flags[index] |= 2;
	}
}
