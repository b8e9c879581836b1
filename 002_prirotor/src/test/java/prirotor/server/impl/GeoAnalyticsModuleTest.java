package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            final ModuleHolder module = s.startModule(GeoAnalyticsModule.class, ConfigBuilder.create("License").getNode());
            assertTrue(module.started);
            String[] reply = s.get("geoanalytics/api/testconnection?version=1.3");
            assertEquals("200", reply[0]);
            assertEquals("Welcome to your friendly GeoAnalytics servlet.", reply[1]);

            // A client without a key is offered no operations.
            reply = s.get("geoanalytics/api/capabilities?version=1.3");
            assertEquals("200", reply[0]);
            assertEquals("{\"operations\":[]}", reply[1]);

            reply = s.get("geoanalytics/api/capabilities?version=0.9");
            assertEquals("470", reply[0]);
            assertEquals("Unsupported protocol version '0.9'.", reply[1]);
        }
    }
}
