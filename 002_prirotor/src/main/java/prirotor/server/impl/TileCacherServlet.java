/*
 * Answers a request that names a tile cacher by sending that cacher's loading image, treating GET
 * and POST the same way. The required "name" parameter selects the cacher from TileCacheManager,
 * and an unknown name gets 400 with the name in the message. Unlike TileRequest.parse, no access
 * or alias check is made here.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;

public final class TileCacherServlet extends HttpServlet {

  private final @NonNull TileCacheManager cachers;

  public TileCacherServlet(final @NonNull TileCacheManager cachers) {
    this.cachers = cachers;
  }

  /* @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse) */
  @Override
  protected final void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
    // GET is routed to doPost so both methods behave identically.
    doPost(req, response);
  }

  /* @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse) */
  @Override
  protected final void doPost(HttpServletRequest req, HttpServletResponse response) throws IOException {
    RequestUtils.setCorsHeaders(response, "*", "GET,POST");

    String cacherName = ServerUtils.getRequiredParameterOrFail(req, "name", response);
    // Null ends the request; getRequiredParameterOrFail is given the response for reporting.
    if (cacherName == null) return;
    TileCacherInfo cacher = cachers.findCacher(cacherName);
    if (cacher == null) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No tile cacher with name '%s'.", cacherName));
      return;
    }

    // The cacher's loading image writes the whole response, including its status and body.
    cacher.loadingImage.handle(req, response);
  }
}
