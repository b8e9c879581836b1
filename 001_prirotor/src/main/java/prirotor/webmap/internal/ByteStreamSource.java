/*
 * Gives a BitReader consecutive slices of a byte array, advancing position by each size. A request
 * past length throws RaveException and leaves position unchanged.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public final class ByteStreamSource implements BlockSource {

  private byte[] data;
  private int length;
  int position;

  public ByteStreamSource(byte[] data, int length) {
    this.data = data;
    this.length = length;
    this.position = 0;
  }

  public void readInto(BitReader reader, int size) throws RaveException {
    if (position + size > length) throw new RaveException("StreamError");
    reader.setBuffer(data, position, size);
    position += size;
  }

}
