package prirotor.app;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Test;

public class PathInetAccessHandlerTest {

    @Test
    public void blockedPathsAreRefusedOnlyFromRemoteAddresses() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the connector once the
        // server has started.
        final Server server = new Server(0);
        // The pattern covers admin alone, or any path under admin/, server/api/ or access/api/.
        final PathInetAccessHandler filter = new PathInetAccessHandler("prirotor/((admin|server/api|access/api)/.*|admin)");
        // the usual rules of the parent handler
        filter.exclude("198.51.100.0/24");
        // asks the handler about the address named in the request, on the request that really arrived
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(final String target, final Request baseRequest, final HttpServletRequest request, final HttpServletResponse response) throws IOException {
                // The sender comes from the header, so one local client can pose as any address. A
                // literal IP needs no name lookup.
                final InetAddress from = InetAddress.getByName(request.getHeader("X-Test-From"));
                response.getWriter().print(filter.isAllowed(from, baseRequest, request));
                baseRequest.setHandled(true);
            }
        });
        server.start();
        try {
            final int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
            assertEquals("false", ask(port, "/prirotor/admin", "203.0.113.7"));
            assertEquals("false", ask(port, "/prirotor/server/api/licenses", "203.0.113.7"));
            // Loopback may reach a blocked path.
            assertEquals("true", ask(port, "/prirotor/admin/", "127.0.0.1"));
            assertEquals("true", ask(port, "/prirotor/maps/x", "203.0.113.7"));
            assertEquals("false", ask(port, "/prirotor/maps/x", "198.51.100.9"));
        }
        finally {
            server.stop();
        }
    }

    private static String ask(final int port, final String path, final String from) throws IOException {
        final HttpURLConnection c = (HttpURLConnection)new URL("http://localhost:" + port + path).openConnection();
        c.setRequestProperty("X-Test-From", from);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
