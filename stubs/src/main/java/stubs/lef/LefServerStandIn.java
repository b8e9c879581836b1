package stubs.lef;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the LEF licence servers that prirotor.server.impl.LefConnector asks for licence
 * files (LEF). It listens on the loopback address only, lists itself as the one LEF server and
 * refuses every LEF request with the servers' error reply, so no licence is ever handed out.
 */
public final class LefServerStandIn implements AutoCloseable {

	private final HttpServer server;

	/** The address to give LefConnector as its server list. */
	public final String url;

	/** Starts the stand-in on a free port of the loopback address. */
	public LefServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", this::answer);
		server.start();
	}

	private void answer(final HttpExchange exchange) throws IOException {
		final String query = exchange.getRequestURI().getRawQuery();
		// A request with a serial asks for a LEF; any other request asks for the server list.
		final String text = query != null && query.contains("serial=")
			? "|Error (1)|This licence server hands out no licences.|\n"
			: url + "\n";
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
