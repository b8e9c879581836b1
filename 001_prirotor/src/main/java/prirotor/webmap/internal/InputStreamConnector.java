/*
 * Reads one block of length bytes from stream through StreamUtils.readFully into a new array and
 * hands it to the BitReader. stream must be set before readInto is called, and any IOException
 * surfaces as a RaveException.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

import prirotor.RaveException;

public class InputStreamConnector implements BlockSource
{
  static {
    Logger.get("prirotor.internal.InputStreamInStreamConnector");//$NON-NLS-1$
  }
  
  InputStream stream;

  public void readInto(BitReader reader, int length) throws RaveException
  {
    // Four spare bytes are left after the data that is read.
    byte[] buffer=new byte[length+4];
    try {
      StreamUtils.readFully(stream,buffer,0,length);
    }
    catch (IOException e) {
      throw new RaveException("Error reading stream");
    }
    reader.setBuffer(buffer,0,length);
  }
}
