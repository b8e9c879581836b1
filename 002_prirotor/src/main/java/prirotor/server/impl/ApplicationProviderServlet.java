/*
 * Plugs a supplied ApplicationProvider into the Vaadin servlet, so that creating each new
 * Application and reporting its class are both handed to that provider rather than fixed by a
 * subclass.
 */
package prirotor.server.impl;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.AbstractApplicationServlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public final class ApplicationProviderServlet extends AbstractApplicationServlet
{
	private final ApplicationProvider provider;

	public interface ApplicationProvider
	{
		Application createApplication() throws ServletException;
		Class<? extends Application> getApplicationClass2();
	}

	public ApplicationProviderServlet(final ApplicationProvider provider)
	{
		this.provider = provider;
	}

	/**
	 * Each call asks the provider for a fresh Application; the request is not consulted.
	 */
	@Override
	protected final Application getNewApplication(HttpServletRequest r) throws ServletException
	{
		return provider.createApplication();
	}
	
	@Override
	protected final Class<? extends Application> getApplicationClass()
	{
		return provider.getApplicationClass2();
	}
}
