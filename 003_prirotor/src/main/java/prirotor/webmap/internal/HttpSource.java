package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.Enumeration;
import java.util.Hashtable;

/** A makeshift HTTP client. */
public final class HttpSource extends HttpMessage {
  // Methods
  // -------------------------------------------------------------------------

  /**
   * Opens a connection to a web server using HTTP. This
   * method uses <code>GET</code> or <code>POST</code> requests
   * depending on the <code>post</code> flag.
   *
   * @param source the URL that clients refer to.
   * @param query the optional query string, or <code>null</code> for no query.
   * @param post whether to make a <code>POST</code> request.
   * @param caching whether to use HTTP caching.
   * @param headers an optional Map of key-value pairs, specified as Strings, to
   *          be used as request headers.
   * @return an opened message.
   * @throws IOException if an HTTP error occurs, such as an HTTP response code
   *           other than 200=&gt;206.
   */
  public static HttpMessage open(e source, String query,
      boolean post, boolean caching, Hashtable headers)
      throws IOException {
    String url = source.toString();

    // Install the Wininet handler for HTTPS on MS JVM.
    boolean secure = url.startsWith("https://");
    // The handler is installed at most once per JVM and only on the MS JVM.
    if (secure) {
      installWininetHandler();
    }

    // Append query.
    boolean useUrlEncoding = !post && StringSplitter.isNotEmpty(query);
    // For GET, the query is appended after '?' as given, with no encoding; for POST it becomes the
    // request body instead.
    if (useUrlEncoding) {
      StringBuffer urlbuf = new StringBuffer().append(url).append('?').append(
          query);
      url = urlbuf.toString();
    }

    // Open a connection.
    URL u = new URL(url);
    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
    conn.setDoInput(true);
    conn.setUseCaches(caching);
    // Allows the Wininet handler to prompt the user, for example about certificates.
    if (secure && isMicrosoftJvm()) {
      conn.setAllowUserInteraction(true);
    }

    // Set request headers.
    if (headers != null) {
      Enumeration keys = headers.keys();
      while (keys.hasMoreElements()) {
        String key = keys.nextElement().toString();
        conn.setRequestProperty(key, headers.get(key).toString());
      }
    }

    // Send query.
    if (post) {
      // Output must be enabled before getOutputStream is called.
      conn.setDoOutput(true);

      // Set the Content-Type header.
      String contentType = "application/x-www-form-urlencoded; charset=utf-8";
      conn.setRequestProperty("Content-Type", contentType);

      OutputStream out = conn.getOutputStream();
      OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
      try {
        if (query != null) {
          writer.write(query);
        }
      } finally {
        // Closing the writer flushes the UTF-8 body before the response code is read.
        writer.close();
      }
    }

    // Test response code.
    int responseCode = conn.getResponseCode();
    // Only 200 to 206 are accepted; any other code disconnects and throws MapIOException with the
    // code and message.
    if (responseCode < HttpURLConnection.HTTP_OK
        || responseCode > HttpURLConnection.HTTP_PARTIAL) {
      String responseMessage = conn.getResponseMessage();
      conn.disconnect();
      throw new MapIOException(source.toString(), responseCode, responseMessage);
    }

    // Get content encoding.
    String charSet = conn.getContentEncoding();

    // Return input stream from the connection.
    return new HttpSource(conn, source, charSet, conn.getInputStream());
  }

  /** Installs the Wininet StreamHandler for HTTPS on the MS JVM. */
  private static synchronized void installWininetHandler() {
    boolean isMs = isMicrosoftJvm();
    if (!isMs) {
      return;
    }

    // Only try once.
    if (wininetInstalled) {
      return;
    }
    // Set before the attempt, so a failed install is not retried.
    wininetInstalled = true;

    // Try to load the factory and install it.
    try {
      // The handler must be loaded dynamically since the com.ms.net.wininet
      // package does not exist on non-MS systems.
      String factoryName = "com.ms.net.wininet.WininetStreamHandlerFactory";
      Class factoryClass = Class.forName(factoryName);
      if (factoryClass != null) {
        URLStreamHandlerFactory factory = (URLStreamHandlerFactory)
            factoryClass.newInstance();
        // URL.setURLStreamHandlerFactory may be called only once per JVM; a second call throws an
        // Error, which is caught below.
        URL.setURLStreamHandlerFactory(factory);
      }
    } catch (Exception e) {
      // Unable to initialize SSL on MS Java.
    } catch (Error e) {
    }
  }

  /** Returns true if the currently running Java VM is a MS JVM. */
  private static boolean isMicrosoftJvm() {
    String vendor = System.getProperty("java.vendor");
    // Matches any vendor string containing "Microsoft".
    return vendor.indexOf("Microsoft") >= 0;
  }

  /** Creates a new HttpSource. */
  private HttpSource(HttpURLConnection connection, e source, String charSet,
      InputStream stream) {
    super(source, stream, charSet);
  }

  private static boolean wininetInstalled = false;

}
