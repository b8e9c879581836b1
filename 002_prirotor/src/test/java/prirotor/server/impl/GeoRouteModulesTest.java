package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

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

    /**
     * A scheme "gc" on a Derby address database: house 12 on Main Street in Springfield, 6.2 m
     * north of the query point (24.95, 60.17), in the point grid cell of both; open to callers
     * without a key.
     */
    private ModuleTestServer geocodeServer() throws Exception {
        System.setProperty("derby.stream.error.file", new File(home.getRoot(), "derby.log").getPath());
        final String db = "jdbc:derby:memory:addresses" + System.nanoTime();
        try (Connection c = DriverManager.getConnection(db + ";create=true"); Statement st = c.createStatement()) {
            for (final String sql : new String[] { "create table lang (id int, code varchar(3))", "insert into lang values (0, 'UND')",
                "create table partitions (name varchar(8), minLevel int)", "create table prefixes (id int, prefix varchar(8))",
                "create table main_p (name varchar(20), id int, parent int, type int, code int, priority int, lon double, lat double)",
                "insert into main_p values ('Springfield', 1, 0, 4100, 0, 10000, 24.95, 60.17), ('Main Street', 2, 1, 4110, 0, 10000, 24.95, 60.17)",
                "create table points_p (aiid int, name varchar(8), lon double, lat double, sindex int)",
                "insert into points_p values (2, '12', 24.95, 60.1700558, " + (4542 << 16 | 21907) + ")" })
                st.execute(sql);
        }
        final File config = new File(home.getRoot(), "modules/geocode2/config/GeocodeModule.xml");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("<GeocodeModule><GeocodingScheme name=\"gc\" rootPartition=\"p\">"
            + "<Database driver=\"org.apache.derby.jdbc.EmbeddedDriver\" connection=\"" + db + "\"/><PointAddresses/>"
            + "<Partition name=\"p\" prefixid=\"0\"/><AddressFormatter name=\"f\"><item type=\"10000\"/>"
            + "<separator> </separator><item type=\"4110\"/><separator>, </separator><item type=\"4100\"/></AddressFormatter>"
            + "<PartitionStyle partition=\"p\" formatter=\"f\"/></GeocodingScheme></GeocodeModule>").getBytes(StandardCharsets.UTF_8));
        final ModuleTestServer s = new ModuleTestServer(home.getRoot());
        assertTrue(s.startModule(GeocodeModule2.class, ConfigBuilder.create("License").getNode()).started);
        s.server.getAccessServices().updateServices("geocode2:geocode:gc", false);
        return s;
    }

    @Test
    public void reverseGeocodeSearchesTheWholeRadius() throws Exception {
        try (ModuleTestServer s = geocodeServer()) {
            final String[] reply = s.get("geocode2/Geocode?scheme=gc&x=24.95&y=60.17&radius=20");
            assertEquals("200", reply[0]);
            assertTrue(reply[1], reply[1].contains("y=\"60.170055\""));
        }
    }

    @Test
    public void addressSeparatorsKeepTheirSpaces() throws Exception {
        try (ModuleTestServer s = geocodeServer()) {
            final String[] reply = s.get("geocode2/Geocode?scheme=gc&x=24.95&y=60.17&radius=100");
            assertTrue(reply[1], reply[1].contains("address=\"12 Main Street, Springfield\""));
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
