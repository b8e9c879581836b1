package prirotor.server.impl;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.AbstractApplicationServlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Vaadin servlet whose applications come from an {@link ApplicationProvider} instead of an
 * application class named in the servlet configuration.
 */
@SuppressWarnings("serial")
public final class ProvidingApplicationServlet extends AbstractApplicationServlet {

	/** Creates the application of each new session. */
	public interface ApplicationProvider {

		/**
		 * Called from getNewApplication each time the servlet needs a new application; a
		 * ServletException thrown here passes straight through to the servlet.
		 */
		Application createApplication() throws ServletException;

		/**
		 * Whatever this returns is what the servlet reports from getApplicationClass.
		 */
		Class<? extends Application> getApplicationClass2();
	}

	private final ApplicationProvider provider;

	public ProvidingApplicationServlet(final ApplicationProvider provider) {
		this.provider = provider;
	}

	@Override
	protected Application getNewApplication(final HttpServletRequest request) throws ServletException {
		// The request is not handed to the provider, so every session gets an application built
		// the same way.
		return provider.createApplication();
	}

	@Override
	protected Class<? extends Application> getApplicationClass() {
		return provider.getApplicationClass2();
	}
}
