package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.mivalor.servlet.framework.WebApplicationFilter;

import prirotor.misc.ConfigNode;

/**
 * The server web app on a free port and a temporary home, as web.xml joins it (the server under the
 * context attribute "webapp", WebApplicationFilter on every path), for the module tests.
 */
final class ModuleTestServer implements AutoCloseable {
    final Server jetty;
    PriroTorServer server;

    ModuleTestServer(final File home) throws Exception {
        // Port 0 lets the system pick a free port, so parallel tests do not clash.
        jetty = new Server(0);
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/prirotor");
        context.addEventListener(new ServletContextListener() {
            @Override
            public void contextInitialized(final ServletContextEvent event) {
                try {
                    // The server only exists once jetty.start() has run this listener. The
                    // listener cannot throw checked exceptions, so a failure is wrapped and
                    // startup fails.
                    server = new PriroTorServer(event.getServletContext(), home);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                event.getServletContext().setAttribute("webapp", server.servletRegistry);
            }

            @Override
            public void contextDestroyed(final ServletContextEvent event) {
                // The servlet registry is torn down before the modules it serves.
                server.servletRegistry.destroy();
                for (final ModuleHolder module : server.moduleManager.modules.values()) {
                    module.destroy();
                }
            }
        });
        context.addFilter(WebApplicationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // The DefaultServlet gives every path a servlet behind the filter.
        context.addServlet(DefaultServlet.class, "/");
        jetty.setHandler(context);
        jetty.start();
    }

    /** Hands the module its licence node as LicenseManager does, then starts it. */
    ModuleHolder startModule(final Class<?> moduleClass, final ConfigNode licenseNode) throws Exception {
        server.moduleManager.addModule(moduleClass.getCanonicalName(), licenseNode);
        // A module must be added with its licence node before it can be started.
        server.moduleManager.startModule(moduleClass.getCanonicalName());
        return server.moduleManager.getModule(moduleClass.getCanonicalName());
    }

    /** GETs the path below /prirotor/; returns the status code and the body. */
    String[] get(final String path) throws IOException {
        final int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/prirotor/" + path).openConnection();
        final int status = c.getResponseCode();
        // HttpURLConnection throws on getInputStream for error statuses, so those are read from
        // the error stream, which may be null.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(out);
            }
            return new String[] { String.valueOf(status), out.toString(StandardCharsets.UTF_8) };
        }
    }

    @Override
    public void close() throws Exception {
        // Stopping Jetty destroys the context, which runs contextDestroyed and so the module
        // teardown.
        jetty.stop();
    }
}
