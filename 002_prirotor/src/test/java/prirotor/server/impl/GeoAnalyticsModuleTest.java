package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.ServerConnector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prirotor.server.geoanalyticsmodule.GeoAnalyticsModule;

/** GeoAnalyticsModule, handed its licence node as LicenseManager does, answers on its connector servlet. */
public class GeoAnalyticsModuleTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void connectorServletAnswers() throws Exception {
        // Closing the server at the end of the block stops the module and frees its port.
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            final ModuleHolder module = s.startModule(GeoAnalyticsModule.class, ConfigBuilder.create("License").getNode());
            assertTrue(module.started);
            String[] reply = s.get("geoanalytics/api/testconnection?version=1.3");
            assertEquals("200", reply[0]);
            assertEquals("Welcome to your friendly GeoAnalytics servlet.", reply[1]);

            // A client without a key is offered no operations.
            reply = s.get("geoanalytics/api/capabilities?version=1.3");
            assertEquals("200", reply[0]);
            // With no key, the list of operations is empty, but the call still succeeds.
            assertEquals("{\"operations\":[]}", reply[1]);

            reply = s.get("geoanalytics/api/capabilities?version=0.9");
            // Version 1.3 is accepted above, while 0.9 is refused with status 470 and the version
            // quoted.
            assertEquals("470", reply[0]);
            assertEquals("Unsupported protocol version '0.9'.", reply[1]);
        }
    }

    /** A location lookup whose lines end with a bare CR is read line by line as with LF. */
    @Test
    public void locationLookupReadsLinesEndingWithCr() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            s.startModule(GeoAnalyticsModule.class, ConfigBuilder.create("License").getNode());
            // The server listens on a port it picked itself, so the port is read back from the
            // first connector.
            final int port = ((ServerConnector) s.jetty.getConnectors()[0]).getLocalPort();
            final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                    + "/prirotor/geoanalytics/location/lookuplocation").openConnection();
            c.setDoOutput(true);
            // service, no wkt, zip or city, point, one name
            try (OutputStream out = c.getOutputStream()) {
                // There are seven lines, each ended by a bare CR; the wkt, zip and city lines are
                // empty.
                out.write("cities\r\r\r\rpoint\r1\rBern\r".getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection throws from getInputStream for codes of 400 and up, so the body of
            // an error comes from getErrorStream.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // all lines were read, so the request gets as far as the service check
                assertEquals("You are not allowed to use the cities geometry service.", body.toString("UTF-8"));
            }
        }
    }
}
