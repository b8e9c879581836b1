/*
 * Answers GET and POST requests with one fixed body and an optional content type, whatever the sub
 * path. Other methods are declined so the router can try later routes.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class StaticTextHandler implements RequestHandler
{
	private final String body;
	private final String contentType;

	/**
	 * @param body        E.g. "User-agent: *\nDisallow: /"
	 * @param contentType E.g. PLAIN_TEXT
	 */
	public StaticTextHandler(String body, String contentType)
	{
		this.body = body;
		this.contentType = contentType;
	}

	@Override
	public final boolean handle(HttpServletRequest request, HttpServletResponse response, String subPath)
			throws ServletException, IOException
	{
		if (!(request.getMethod().equals("GET") || request.getMethod().equals("POST")))
			return false;

		// A null contentType sets no type header here.
		if (contentType != null)
			response.setContentType(contentType);
		response.getWriter().print(body);
		return true;
	}

	@Override
	public final void destroy()
	{
	}
}
