/*
 * Ties the server's lifetime to the servlet context. On startup it builds the server and publishes
 * its servlet registry under the "webapp" context attribute. If anything is thrown, it publishes
 * instead a router that answers every path with an HTML page holding the stack trace. On shutdown
 * it tears down either the server's parts or that error router, then removes every context
 * attribute.
 */
package prirotor.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.transaction.file.ResourceManagerSystemException;

import prirotor.server.impl.HandlerRouter;
import prirotor.server.impl.LogSetup;
import prirotor.server.impl.ModuleHolder;
import prirotor.server.impl.ModuleManager;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.ServerUtils2;
import prirotor.server.impl.StaticTextHandler;

/** Starts and stops the server together with the web application. */
public final class WebAppListener implements ServletContextListener {
	/**
	 * Stays null when startup failed, which is how contextDestroyed knows that the "webapp"
	 * attribute holds the error router.
	 */
	private PriroTorServer server = null;

	@Override
	public final void contextInitialized(final ServletContextEvent event) {
		final ServletContext context = event.getServletContext();
		try {
			final File homeFolder = ServerUtils2.getHomeFolder(context);
			context.log("Starting the Example Map Engine using " + homeFolder.getAbsolutePath()
				+ " as the home folder.");
			server = new PriroTorServer(context, homeFolder);
			context.setAttribute("webapp", server.servletRegistry);
		} catch (final Throwable t) {
			context.log("Fatal error when starting the Example Map Engine.", t);
			final String stackTrace = stackTraceToString(t);
			final String html = "<html><head><title>Fatal error when starting the Example Map Engine"
				+ ".</title></head><body>" + "<h1>Fatal error when starting the Example Map Engine"
				+ ".</h1><h2>Stack Trace</h2><p><pre>" + stackTrace + "</pre></p></body></html>";
			final HandlerRouter errorServlet = new HandlerRouter(context);
			errorServlet.add("*", new StaticTextHandler(html, "text/html"));
			context.setAttribute("webapp", errorServlet);
		}
	}

	private static String stackTraceToString(final Throwable t) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The text is read inside the block, before try-with-resources closes the stream.
		try (PrintStream out = new PrintStream(bos)) {
			t.printStackTrace(out);
			return bos.toString();
		}
	}

	@SuppressWarnings("null")
	@Override
	public final void contextDestroyed(final ServletContextEvent event) {
		final ServletContext context = event.getServletContext();
		if (server != null) {
			try {
				// Shutdown runs in this order: registry, license, modules, logging, then resource
				// manager. A failing module is logged and skipped, but any other throwable ends
				// the sequence early and is logged to the context.
				server.servletRegistry.destroy();
				server.licenses.license.close();
				for (final ModuleHolder module : server.moduleManager.modules.values()) {
					try {
						module.destroy();
					} catch (final Exception e) {
						ModuleManager.logger.error("Failed to stop module.", e);
					}
				}
				LogSetup.shutdownLogging();
				if (server.transactionalManager != null) {
					try {
						server.transactionalManager.stop(0);
					} catch (final ResourceManagerSystemException e) {
						PriroTorServer.LOG.error("Failed to shut down resource manager.", e);
					}
				}
			} catch (final Throwable t) {
				context.log("Error when stopping the Example Map Engine.", t);
			}
		} else {
			final HandlerRouter errorServlet = (HandlerRouter) context.getAttribute("webapp");
			errorServlet.destroy();
		}
		// Runs on both branches, so no attribute, including "webapp", survives into a later
		// context start.
		final Enumeration<String> attributes = context.getAttributeNames();
		while (attributes.hasMoreElements()) {
			context.removeAttribute(attributes.nextElement());
		}
	}
}
