/*
 * Chooses the Content-Type, charset and Expires headers for a resource path from its dot-separated
 * extensions. Jetty's MimeTypes supplies the default type. The three public maps are filled by
 * callers, keyed by extension without the dot, and override that default. In each map, the last
 * matching extension in the path wins.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.MimeTypes;

public final class MimeResolver {
  private final MimeTypes mimeTypes = new MimeTypes();

  public final Map<String, String> extensionTypes = new HashMap<String, String>();
  public final Map<String, String> extensionCharsets = new HashMap<String, String>();
  public final Map<String, Long> extensionExpiry = new HashMap<String, Long>();

  public final String mimeTypeOf(String path) {
    String mime = this.mimeTypes.getMimeByExtension(path);
    // For "app.min.js" the parts after the base name are "min" and then "js", so a "js" entry
    // overrides a "min" entry.
    final String[] parts = Strings.split(path, '.');
    // the first part is the base name, not an extension
    for (int i = 1; i < parts.length; i++) {
      String extMime = this.extensionTypes.get(parts[i]);
      if (extMime != null) {
        mime = extMime;
      }
    }
    return mime;
  }

  private String charsetOf(String path) {
    String charset = null;
    final String[] parts = Strings.split(path, '.');
    for (int i = 1; i < parts.length; i++) {
      String extCharset = this.extensionCharsets.get(parts[i]);
      if (extCharset != null) {
        charset = extCharset;
      }
    }
    return charset;
  }

  private Long expiryOf(String path) {
    Long expires = null;
    final String[] parts = Strings.split(path, '.');
    for (int i = 1; i < parts.length; i++) {
      Long extExpiry = this.extensionExpiry.get(parts[i]);
      if (extExpiry != null) {
        expires = extExpiry;
      }
    }
    return expires == null ? null : expires;
  }

  public final void setHeaders(HttpServletResponse res, String path) {
    final String mime = this.mimeTypeOf(path);
    final String charset = this.charsetOf(path);
    setContentType(res, mime, charset);
    this.setExpiresHeader(res, path);
  }

  private void setExpiresHeader(HttpServletResponse res, String path) {
    Long expires = expiryOf(path);
    if (expires != null) {
      // Expiry values are millisecond offsets added to the current time; 3600000 gives an Expires
      // date one hour ahead.
      res.setDateHeader("Expires", System.currentTimeMillis() + expires.longValue());
    }
  }

  private static void setContentType(HttpServletResponse res, String mime, String charset) {
    if (charset != null) {
      // The charset map value is appended verbatim after "; ", so it holds the whole parameter,
      // e.g. "charset=UTF-8".
      res.setContentType(mime + "; " + charset);
    } else {
      res.setContentType(mime);
    }
  }
}
