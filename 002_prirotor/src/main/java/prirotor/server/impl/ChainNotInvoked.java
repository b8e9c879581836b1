/*
 * Acts as a last chain link that detects fall-through: chainNotInvoked starts true, and doFilter
 * only clears it without passing the request anywhere.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public final class ChainNotInvoked implements FilterChain
{
	@SuppressWarnings("InstanceVariableMayNotBeInitialized")
	public boolean chainNotInvoked = true;

	@Override
	public final void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException
	{
		this.chainNotInvoked = false;
	}
}
