/*
 * Adapts a Servlet to RequestHandler. Each request is wrapped in a ContextPathRequest that carries
 * the routed path, then passed to the servlet, and it always counts as handled; destroy is
 * forwarded to the servlet.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ServletHandler implements RequestHandler {
  private final Servlet service;

  public ServletHandler(Servlet service) {
    this.service = service;
  }

  @Override
  public final boolean handle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
      String requestPath) throws ServletException, IOException {
    final ContextPathRequest req = new ContextPathRequest(httpServletRequest, requestPath);
    service.service(req, httpServletResponse);
    return true;
  }

  @Override
  public final void destroy() {
    this.service.destroy();
  }
}
