/*
 * Hands successive slices of a byte array to a BitReader2 and advances a cursor past each slice. A
 * request that would run past the stated length throws RaveException.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public final class ByteArrayStreamSource implements StreamSource {
	private byte[] data;
	private int length;
	int position;
	
	public ByteArrayStreamSource(byte[] data, int length) {
		this.data = data;
		this.length = length;
		this.position = 0;
	}
	
	public void readInto(BitReader2 reader, int length) throws RaveException {
		if(this.position + length > this.length) {
			throw new RaveException("StreamError");
		}
		reader.load(this.data, this.position, length);
		this.position += length;
	}
}
