package prirotor.webmap.internal;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * A stream source for a file. The path is used directly as a file name and
 * must refer to a valid file.
 */
public final class FileDataSource extends StreamSource2 {
  // Methods
  // -------------------------------------------------------------------------

  public FileDataSource(e url) throws FileNotFoundException {
    // The file is opened at construction, so a missing file throws FileNotFoundException here
    // rather than on first read.
    super(url, new FileInputStream(url.getPath()));
  }

}
