/*
 * Answers every request it gets with a redirect to one fixed target address, ignores the sub path,
 * and always reports the request as handled.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class RedirectHandler implements RequestHandler
{
	private final String target;

	public RedirectHandler(String target)
	{
		this.target = target;
	}

	@Override
	public final boolean handle(HttpServletRequest request, HttpServletResponse response, String subPath) throws ServletException, IOException
	{
		response.sendRedirect(target);
		return true;
	}

	@Override
	public final void destroy()
	{
	}
}
