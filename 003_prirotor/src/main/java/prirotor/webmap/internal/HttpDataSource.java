/*
 * Opens a stream over a class path resource named by the key's path, looked up through the class
 * prirotor.webmap.internal.e, and throws IOException when no such resource exists.
 */
package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;

/** A stream source for a class path resource. */
public final class HttpDataSource extends StreamSource2 {
  // Methods
  // -------------------------------------------------------------------------

  public HttpDataSource(e url) throws IOException {
    super(url, openResource(url));
  }

  private static InputStream openResource(e url) throws IOException {
    // The class is resolved on first use and cached in resourceLoaderClass.
    Class c = (resourceLoaderClass != null) ? resourceLoaderClass
        : (resourceLoaderClass = loadClass("prirotor.webmap.internal.e"));
    String path = url.getPath();
    // A path without a leading slash resolves relative to that class's package.
    InputStream in = c.getResourceAsStream(path);
    if (in == null) {
      throw new IOException("resource not found: " + url.getPath());
    }
    return in;
  }

  private static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfe) {
      // A missing class surfaces as an error rather than an IOException, with the cause kept.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
    }
  }

  private static Class resourceLoaderClass;
}
