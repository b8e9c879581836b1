/*
 * Reads little-endian unsigned values from a reply header: 24-bit values at offsets 0 and 3 and a
 * 32-bit value at 6, ten bytes in all.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

public final class RlibReader
{
  static {
    Logger.get("prirotor.internal.RlibReader");//$NON-NLS-1$
  }

  public static int readFirstUInt24(byte[] array)
  {
    return RlibReader.readUnsigned(array,0,3);
  }

  public static int readSecondUInt24(byte[] array)
  {
    return RlibReader.readUnsigned(array,3,3);
  }
  
  public static int readUInt32At6(byte[] array)
  {
    return RlibReader.readUnsigned(array,6,4);
  }
  
  /**
   * For example, bytes 01 02 03 give 0x030201. In a 4-byte read, a last byte of 0x80 or more makes
   * the int negative.
   */
  private static int readUnsigned(byte[] array, int pos, int size)
  {
    int n=array[pos++]&0xFF;
    n|=(array[pos++]&0xFF)<<8;
    n|=(array[pos++]&0xFF)<<16;
    if (size==3)
      return n;
    
    n|=(array[pos++]&0xFF)<<24;
    return n;
  }
}
