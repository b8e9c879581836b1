package prirotor.webmap.internal;

import prirotor.RaveException;

/**
 * Represents a source of serialized data blocks that fills a bit reader.
 *
 * @see BitReader
 */
public interface BlockSource {
  /**
   * Fills the reader with the next size bytes of this source.
   */
  void readInto(BitReader reader, int size) throws RaveException;
}
