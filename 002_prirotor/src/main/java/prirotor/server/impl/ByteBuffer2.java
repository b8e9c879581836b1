/*
 * Holds a growable byte array whose logical size can be set directly, appended to, or shrunk by
 * removing one byte.
 */
package prirotor.server.impl;

public final class ByteBuffer2
{
	private int size;
	private byte data[];

	public ByteBuffer2()
	{
		data = new byte[4];
		size = 0;
	}

	public final int getSize()
	{
		return size;
	}

	public final void setSize(final int size)
	{
		resize(size, false);
	}

	/**
	 * Capacity only grows, keeping the existing bytes; a smaller size just lowers size and leaves
	 * the array as it is.
	 */
	private void resize(final int newSize, final boolean flush)
	{
		if (newSize > data.length)
		{
			final byte temp[] = new byte[newSize];
			if (size > 0)
				System.arraycopy(data, 0, temp, 0, Math.min(newSize, size));
			data = temp;
		}
		size = newSize;
	}

	/**
	 * Only the array bounds are checked here, not size.
	 */
	public final byte getByte(final int index)
	{
		return data[index];
	}

	public final void setByte(final int index, final byte value)
	{
		data[index] = value;
	}

	public final void removeAt(final int index)
	{
		for (int i = index; i < size - 1; i++)
			data[i] = data[i + 1];

		size--;
	}

	public final void append(final byte value)
	{
		final int index = size;
		if (size == data.length)
			resize((size * 3) / 2 + 4, false);
		data[index] = value;
		size = index + 1;
	}
}
