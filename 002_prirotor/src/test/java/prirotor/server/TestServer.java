package prirotor.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.webapp.WebAppContext;

import stubs.lef.LefServerStandIn;

/**
 * The web app on Jetty with a temporary home, the way the launcher deploys it: web.xml, the login
 * of the admin user, and the LEF servers pointed at the refusing stand-in.
 */
final class TestServer implements AutoCloseable {

	private static LefServerStandIn lefServers;

	/**
	 * Port 0 lets the system pick a free port, which get reads back from the connector.
	 */
	private final Server server = new Server(0);

	TestServer(final File home) throws Exception {
		synchronized (TestServer.class) {
			if (lefServers == null) {
				lefServers = new LefServerStandIn();
				System.setProperty("prirotor.lefServers", lefServers.url);
			}
		}
		final WebAppContext context = new WebAppContext();
		context.setContextPath("/prirotor");
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		context.setResourceBase("src/main/webapp");
		// Classes come from the test class path first.
		context.setParentLoaderPriority(true);
		context.setInitParameter("PRIROTOR_SERVER_HOME", home.getAbsolutePath());
		final UserStore users = new UserStore();
		// The user and password match the Basic header that get sends.
		users.addUser("admin", new Password("password"), new String[] { "raveadmin" });
		final HashLoginService login = new HashLoginService("Mivalor Server administration");
		login.setUserStore(users);
		context.getSecurityHandler().setLoginService(login);
		server.setHandler(context);
		server.start();
	}

	/** GETs a path below /prirotor as the admin user and returns the body. */
	String get(final String path) throws IOException {
		final int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		final HttpURLConnection connection =
			(HttpURLConnection) new URL("http://127.0.0.1:" + port + "/prirotor/" + path).openConnection();
		connection.setRequestProperty("Authorization",
			"Basic " + Base64.getEncoder().encodeToString("admin:password".getBytes(StandardCharsets.UTF_8)));
		final int status = connection.getResponseCode();
		// For an error status the body comes from the error stream, which can be null.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) in.transferTo(out);
			// Error bodies are replaced by "HTTP " and the status, which the tests compare
			// against.
			return status < 400 ? out.toString("UTF-8") : "HTTP " + status;
		}
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
