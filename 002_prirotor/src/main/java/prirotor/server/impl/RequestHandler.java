package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A handler returning false lets the router try later routes and then the next filter.
 */
public interface RequestHandler
{
	/**
	 * Handle a HttpRequest
	 *
	 * @param request  The request
	 * @param response The response
	 * @param subPath  The request path with the base path stripped for this handler
	 * @return If this handler handled the request (FilterChains get the ChainNotInvoked class passed and return it's value)
	 */
	boolean handle(HttpServletRequest request, HttpServletResponse response, String subPath) throws ServletException, IOException;

	/**
	 * This method should release all resources used by the filter.
	 */
	void destroy();
}
