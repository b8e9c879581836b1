/*
 * Mounts a nested HandlerRouter as a single route. The nested router gets a ChainNotInvoked as its
 * next chain, and destroying this handler destroys the whole nested router.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

final class RouterHandler implements RequestHandler
{
	private final HandlerRouter router;

	RouterHandler(HandlerRouter router)
	{
		this.router = router;
	}

	@Override
	public final boolean handle(HttpServletRequest request, HttpServletResponse response, String path) throws ServletException, IOException
	{
		ChainNotInvoked chain = new ChainNotInvoked();
		router.handle(request, response, chain, path);
		// False when the nested router fell through to the chain, so the outer router keeps
		// looking.
		return chain.chainNotInvoked;
	}

	@Override
	public final void destroy()
	{
		router.destroy();
	}
}
