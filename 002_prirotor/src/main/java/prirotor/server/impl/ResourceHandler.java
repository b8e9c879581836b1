/*
 * Serves files bundled on the classpath beneath a package directory, with headers chosen by
 * MimeResolver. It returns false when the path is empty or no such resource exists, and true once
 * the resource has been copied to the response.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public final class ResourceHandler implements RequestHandler {
  private final Class<?> resourceClass;
  private final String resourcePath;

  private final MimeResolver contentTypes;

  private ResourceHandler(Class<?> clss, String basePath, MimeResolver contentTypes) {
    this.resourceClass = clss;
    this.resourcePath = basePath;
    this.contentTypes = contentTypes;
  }

  public ResourceHandler(String basePackage, MimeResolver contentTypes) {
    // Package "com.example.web" becomes "/com/example/web/". The leading slash makes
    // getResourceAsStream resolve from the classpath root instead of relative to this class's
    // package.
    this(ResourceHandler.class, "/" + StringUtils.replaceChars(basePackage, '.', '/') + '/', contentTypes);
  }

  @Override
  public final boolean handle(HttpServletRequest req, HttpServletResponse res, String path) throws ServletException, IOException {
    String resPath = this.resourcePath + path;
    if (path.length() == 0) return false;

    try (final InputStream is = this.resourceClass.getResourceAsStream(resPath)) {
      if (is == null) return false;
      // Headers are set before the output stream is opened, because they have to go out ahead of
      // the body.
      contentTypes.setHeaders(res, resPath);
      try (final ServletOutputStream os = res.getOutputStream()) {
        Streams.copy(is, os);
      }
    }

    return true;
  }

  @Override
  public final void destroy() {
  }
}
