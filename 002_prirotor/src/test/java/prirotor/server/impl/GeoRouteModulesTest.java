package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prirotor.server.geocodemodule.GeocodeModule2;
import prirotor.server.route2module.Route2Module;
import prirotor.server.routemodule.RouteModule1;

/** The geocode, route2 and route modules, handed their licence node as LicenseManager does, answer on their own handlers. */
public class GeoRouteModulesTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void geocodeModuleRefusesAnUnknownScheme() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            assertTrue(s.startModule(GeocodeModule2.class, ConfigBuilder.create("License").getNode()).started);
            final String[] reply = s.get("geocode2/Geocode?scheme=nosuch&address=Main%20Street");
            assertEquals("503", reply[0]);
            assertTrue(reply[1], reply[1].contains("Scheme &apos;nosuch&apos; does not exist."));
        }
    }

    @Test
    public void route2ModuleChecksTheKeyOfARouteRequest() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            assertTrue(s.startModule(Route2Module.class, ConfigBuilder.create("License").getNode()).started);
            final String[] reply = s.get("route2/route?service=nosuch&key=nokey&origin=60.1,24.9&destination=60.2,24.8");
            assertEquals("403", reply[0]);
            assertEquals("{\"error\":{\"code\":\"ACCESS_DENIED\",\"message\":\"Key not found.\"}}", reply[1].trim());
        }
    }

    @Test
    public void routeModuleServesAStoredRouteFileByItsId() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            final ModuleHolder module = s.startModule(RouteModule1.class, ConfigBuilder.create("License").getNode());
            assertTrue(module.started);
            // A generated route "1234" in folder "007", part 0, as RouteBuilder names its files.
            final String id = RouteResponder.buildRouteId("007", 1234);
            final File folder = new File(((RouteModule1) module.module).routeDirectory, "007");
            folder.mkdirs();
            Files.write(new File(folder, "123400").toPath(), "route part".getBytes(StandardCharsets.US_ASCII));

            String[] reply = s.get("route1/GetRoute?id=" + id + "&seqno=0");
            assertEquals("200", reply[0]);
            assertEquals("route part", reply[1]);

            // A wrong check letter is refused.
            final char wrong = id.charAt(id.length() - 1) == 'A' ? 'B' : 'A';
            reply = s.get("route1/GetRoute?id=" + id.substring(0, id.length() - 1) + wrong);
            assertEquals("400", reply[0]);
        }
    }
}
