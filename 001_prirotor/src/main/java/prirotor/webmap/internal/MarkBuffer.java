/*
 * Keeps per-link bit flags for tracing, bit 1 for marked and bit 2 for locked, plus a list of
 * marks. Callers must size flags before marking.
 */
package prirotor.webmap.internal;

public final class MarkBuffer
{
	byte[] flags = new byte[0];
	public final ObjectList marks = new ObjectList(0);

	MarkBuffer()
	{
	}

	/**
	 * Shrinks flags to empty, so the next trace reallocates it to the link count.
	 */
	final void reset()
	{
		this.flags = new byte[0];
		this.marks.clear();
	}

	public final int isMarked(int id)
	{
		// Returns 1 or 0; isLocked below returns 2 or 0.
		return this.flags[id] & 1;
	}

	public final void mark(int id)
	{
		this.flags[id] |= 1;
	}

	public final int isLocked(int id)
	{
		return this.flags[id] & 2;
	}

	public final void lock(int id)
	{
		this.flags[id] |= 2;
	}
}
