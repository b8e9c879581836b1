package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility class for streaming arrays and padding.
 */
class TableStreamer
{
  private int bytesWritten;

  /**
   * This must be called at the start of each table, because the padding is computed from
   * bytesWritten.
   */
  protected final void reset()
  {
    this.bytesWritten = 0;
  }

  /**
   * Write the first elements of an array to an output stream.
   */
  final void writeArray(@Nullable final Object array, final int length,
    @NonNull final DataWriter out) throws IOException
  {
    // A null array writes nothing and does not change the byte count.
    if (array == null)
    {
      return;
    }

    if (array instanceof byte[])
    {
      // Only the first length elements are written, and length must not exceed the array size.
      out.write((byte[])array, 0, length);
      this.bytesWritten += length;
    }
    else if (array instanceof short[])
    {
      // Perform the expansion of the short[] array.
      final short[] shorts = (short[])array;
      for (int i = 0; i < length; ++i)
      {
        out.writeShort(shorts[i]);
      }
      // Two bytes are counted for each short, so 3 shorts count as 6 bytes.
      this.bytesWritten += length << 1;
    }
    else if (array instanceof char[])
    {
      // Perform the expansion of the char[] array.
      final char[] chars = (char[])array;
      for (int i = 0; i < length; ++i)
      {
        out.writeChar(chars[i]);
      }
      this.bytesWritten += length << 1;
    }
    else if (array instanceof int[])
    {
      // Perform the expansion of the int[] array.
      final int[] ints = (int[])array;
      for (int i = 0; i < length; ++i)
      {
        out.writeInt(ints[i]);
      }
      this.bytesWritten += length << 2;
    }
    else if (array instanceof boolean[])
    {
      final boolean[] booleans = (boolean[])array;
      // The scratch array is sized to the whole array, but only length bytes are filled and
      // written. Each value is written as 1 or 0.
      final byte[] bytes = new byte[booleans.length];
      for (int i = 0; i < length; ++i)
      {
        bytes[i] = booleans[i] ? (byte)1 : 0;
      }
      out.write(bytes, 0, length);
      this.bytesWritten += length;
    }
    else if (array instanceof float[])
    {
      final float[] floats = (float[])array;
      for (int i = 0; i < length; ++i)
      {
        out.writeFloat(floats[i]);
      }
      this.bytesWritten += length << 2;
    }
    else if (array instanceof double[])
    {
      final double[] doubles = (double[])array;
      for (int i = 0; i < length; ++i)
      {
        out.writeDouble(doubles[i]);
      }
      // Eight bytes are counted for each double.
      this.bytesWritten += length << 3;
    }
    else
    {
      // Any other array type is rejected, so the byte count is never left out of step with what
      // was written.
      throw
        new RuntimeException("Unknown array type in TableStreamer");
    }
  }

  /**
   * Pad the current position to a four byte boundary.
   */
  final void writePadding(@NonNull final OutputStream out)
    throws IOException
  {
    // Write the padding bytes.
    final int align = 4;
    // The count is rounded up to a multiple of 4 and the difference is taken. For example, 10
    // bytes written gives 2 padding bytes, and 12 gives 0.
    final int toWrite =
      (((((this.bytesWritten + (align - 1)) / align)) * align) -
       this.bytesWritten);
    for (int i = 0; i < toWrite; ++i)
    {
      out.write(0);
    }
    this.bytesWritten += toWrite;
  }
}
