package com.mivalor.servlet.framework;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import prirotor.server.impl.HandlerRouter;

/**
 * Servlet framework filter.
 *
 */
public final class WebApplicationFilter implements Filter {
    private HandlerRouter webApp = null;

    /**
     * Handles the request.
     *
     * @param request  the servlet request.
     * @param response the servlet response.
     * @param chain    the servlet filter chain.
     * @throws IOException      on IO error.
     * @throws ServletException on servlet error.
     */
    public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // If init found no router under the configured context attribute, every request gets a 500
        // response.
        if (webApp == null)
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Missing the web application servlet context attribute.");
        else {
            // Path relative to the context path, without the leading slash
            String urlPath = httpRequest.getRequestURI();
            // The +1 skips the slash after the context path: context "/app" and URI "/app/maps/x"
            // give "maps/x".
            int prefixLength = httpRequest.getContextPath().length() + 1;
            // A URI no longer than the context path, such as "/app", becomes the empty path
            // instead of throwing.
            String path = (prefixLength > urlPath.length() ? "" : urlPath.substring(prefixLength));

            webApp.handle(httpRequest, httpResponse, chain, path);
        }
    }

    /**
     * Initialize the filter.
     *
     * @param filterConfig the filter configuration.
     * @throws ServletException on error.
     */
    public final void init(FilterConfig filterConfig) throws ServletException {
        String webappAttributeName = filterConfig.getInitParameter("webappAttributeName");
        ServletContext context = filterConfig.getServletContext();
        // The attribute is read under the configured name, or "webapp" when none is configured.
        webApp = (HandlerRouter) context.getAttribute(webappAttributeName != null ? webappAttributeName : "webapp");
    }

    /**
     * Destroy the filter.
     */
    public final void destroy() {
        webApp = null;
    }
}
