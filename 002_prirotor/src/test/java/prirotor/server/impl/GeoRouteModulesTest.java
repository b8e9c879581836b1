package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prirotor.misc.XmlConfig;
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
        return geocodeServer("Springfield", "Main Street");
    }

    /** The same with the city and street stored under the given names. */
    private ModuleTestServer geocodeServer(final String city, final String street) throws Exception {
        return geocodeServer(city, street, "");
    }

    /** The address database of the last geocodeServer. */
    private String db;

    /** The same with the given attributes on the partition. */
    private ModuleTestServer geocodeServer(final String city, final String street, final String partition) throws Exception {
        System.setProperty("derby.stream.error.file", new File(home.getRoot(), "derby.log").getPath());
        db = "jdbc:derby:memory:addresses" + System.nanoTime();
        try (Connection c = DriverManager.getConnection(db + ";create=true"); Statement st = c.createStatement()) {
            for (final String sql : new String[] { "create table lang (id int, code varchar(3))", "insert into lang values (0, 'UND')",
                "create table partitions (name varchar(8), minLevel int)", "create table prefixes (id int, prefix varchar(8))",
                "create table main_p (name varchar(20), id int, parent int, type int, code int, priority int, lon double, lat double)",
                "insert into main_p values ('Springfield', 1, 0, 4100, 0, 10000, 24.95, 60.17), ('Main Street', 2, 1, 4110, 0, 10000, 24.95, 60.17)",
                "create table points_p (aiid int, name varchar(8), lon double, lat double, sindex int)",
                "insert into points_p values (2, '12', 24.95, 60.1700558, " + (4542 << 16 | 21907) + ")",
                "create table alias_p (name varchar(20), id int, parent int, type int, code int, priority int, lon double, lat double, aliasId int)",
                "insert into alias_p values ('Springfield', 1, 0, 4100, 0, 10000, 24.95, 60.17, 2), ('Main Street', 2, 1, 4110, 0, 10000, 24.95, 60.17, 1)" })
                st.execute(sql);
            try (PreparedStatement rename = c.prepareStatement("update main_p set name = ? where id = ?")) {
                rename.setString(1, city);
                rename.setInt(2, 1);
                rename.executeUpdate();
                rename.setString(1, street);
                rename.setInt(2, 2);
                rename.executeUpdate();
            }
        }
        final File config = new File(home.getRoot(), "modules/geocode2/config/GeocodeModule.xml");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("<GeocodeModule><GeocodingScheme name=\"gc\" rootPartition=\"p\">"
            + "<Database driver=\"org.apache.derby.jdbc.EmbeddedDriver\" connection=\"" + db + "\"/><PointAddresses/>"
            + "<Partition name=\"p\" prefixid=\"0\"" + partition + "/><AddressFormatter name=\"f\"><item type=\"10000\"/>"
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

    /** The pool of the scheme's address database, as the scheme gets it. */
    private ConnectionPool addressPool() throws Exception {
        return ConnectionPool.fromConfig(new XmlConfig(new File(home.getRoot(), "modules/geocode2/config/GeocodeModule.xml").getPath())
            .getSubNode("GeocodingScheme").getSubNode("Database"), getClass().getClassLoader());
    }

    @Test
    public void aPointQueryThatFailsToPrepareReturnsItsConnection() throws Exception {
        try (ModuleTestServer s = geocodeServer()) {
            try (Connection c = DriverManager.getConnection(db); Statement st = c.createStatement()) {
                st.execute("drop table points_p");
            }
            final ConnectionPool pool = addressPool();
            final Connection free = pool.getConnection();
            pool.releaseConnection(free);
            s.get("geocode2/Geocode?scheme=gc&x=24.95&y=60.17&radius=20");
            // the point query took the free connection; given back, it is the one taken next
            assertSame(free, pool.getConnection());
        }
    }

    @Test
    public void closingOnePooledConnectionLeavesTheOthersOpen() throws Exception {
        try (ModuleTestServer s = geocodeServer()) {
            final ConnectionPool pool = addressPool();
            final ConnectionPool.PooledConnection aged = pool.acquire(), inUse = pool.acquire();
            // as the pool closes a connection found too old while acquiring
            aged.close(false);
            try (Statement st = inUse.connection.createStatement()) {
                st.executeQuery("select count(*) from points_p").close();
            }
        }
    }

    @Test
    public void reverseGeocodeWithoutTheMemoryIndexFindsTheElementsByTheirIds() throws Exception {
        // Without the memory index the partition reads its elements from the database tables; the
        // alias rows number their own aliasId apart from the ids of the elements they stand for.
        try (ModuleTestServer s = geocodeServer("Springfield", "Main Street", " useMemoryIndex=\"false\"")) {
            final String[] reply = s.get("geocode2/Geocode?scheme=gc&x=24.95&y=60.17&radius=100");
            assertTrue(reply[1], reply[1].contains("address=\"12 Main Street, Springfield\""));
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
    public void aShortNormalizerPartAppliesWhereALongerPartOnlyBegins() throws Exception {
        // A Normalizer as a GeocodingScheme loads it: "streetcar" begins like "STREETCORNER" but
        // does not match it, so the full match "street" applies.
        final TransformChain chain = new TransformChain(new XmlConfig(new ByteArrayInputStream(("<Normalizer name=\"n\">"
            + "<part val=\"street\" subst=\"st\"/><part val=\"streetcar\" subst=\"tram\"/></Normalizer>")
            .getBytes(StandardCharsets.UTF_8)), "Normalizer"));
        assertEquals("STCORNER", chain.apply("STREETCORNER"));
    }

    @Test
    public void queryWithoutAPartitionSplitsItsAddressWithTheDefaultNumberPattern() throws Exception {
        // as a root scheme builds its default query, which has no parent partition
        final SearchParams query = new SearchParams(ConfigBuilder.create("DefaultQuery").setProperty("address", "Main Street 12, Springfield")
            .getNode(), null, false);
        assertEquals(2, query.items.size());
        assertEquals("12", query.items.get(0).prefix);
    }

    @Test
    public void lowerCaseNamesAreAnsweredInTitleCase() throws Exception {
        try (ModuleTestServer s = geocodeServer("springfield", "main street")) {
            final String[] reply = s.get("geocode2/Geocode?scheme=gc&x=24.95&y=60.17&radius=100");
            assertTrue(reply[1], reply[1].contains("address=\"12 Main Street, Springfield\""));
        }
    }

    /** Writes v as the rlib readers' Exp-Golomb code with the given prefix width. */
    private static void golomb(final IntEncoder e, final int v, final int prefix) {
        if (v < 1 << prefix) {
            e.writeRaw(0, 1);
            e.writeRaw(v, prefix);
            return;
        }
        final int bits = 31 - Integer.numberOfLeadingZeros(v), ones = bits - prefix + 1;
        e.writeRaw((1 << ones) - 1 << 1, ones + 1);
        e.writeRaw(v & (1 << bits) - 1, bits);
    }

    /** A table as ClassTable2.readData decodes it: per column its count, then its values as 32 raw bits each. */
    private static IntEncoder encode(final int[]... columns) {
        final IntEncoder e = new IntEncoder();
        golomb(e, 0, 1);
        for (final int[] column : columns) {
            golomb(e, column.length, 8);
            if (column.length > 0) {
                e.writeRaw(2, 7);
                golomb(e, 32, 3);
                for (final int v : column)
                    e.writeRaw(v, 32);
            }
        }
        return e;
    }

    private static int[] ints(final String s) {
        return s.chars().toArray();
    }

    private static int[] ints(final ArrayList<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Writes {@code <db>/<dataset>/1.rlib}: a root tile of a two-dimensional dataset in units of
     * 1e-5 degrees, as Cluster2 and Tile read it. Class 1 "Node" holds the nodes, the tile's
     * lower and upper corners as its last two; class 3, named {@code linkClass}, holds the links
     * (1-based start and end nodes, no inner points) and the members after them, three entries
     * each: name, type id (a built-in type, or class 0 "Point" or 2 "LinkRef"), kind (1 an array).
     * {@code linkColumns} are its start and end nodes, then its columns after the points.
     */
    private static void writeRlib(final File db, final String dataset, final String linkClass, final Object[] linkMembers,
            final int[] nodeX, final int[] nodeY, final int[]... linkColumns) throws Exception {
        final Object[][] classes = new Object[48][];
        for (int i = 0; i < classes.length; i++)
            classes[i] = new Object[] { "C" + i };
        classes[0] = new Object[] { "Point", "x", -1, 0, "y", -1, 0 };
        classes[1] = new Object[] { "Node", "administrative", -7, 0, "coordinate", 0, 0 };
        classes[2] = new Object[] { "LinkRef", "ref", -1, 0, "reversed", -7, 0 };
        final ArrayList<Object> link = new ArrayList<>(Arrays.asList(linkClass, "startNode", -1, 0, "endNode", -1, 0, "points", 0, 1));
        link.addAll(Arrays.asList(linkMembers));
        classes[3] = link.toArray();
        classes[41] = new Object[] { "MetaData", "value", -1, 0 }; // a dataset read later reuses it only if it has members
        classes[42] = new Object[] { "ClassLevel", "classId", -3, 0, "maxLevel", -5, 0 };
        classes[43] = new Object[] { "Unit", "code", -15, 0 };
        classes[44] = new Object[] { "CoordinateSystem", "units", 43, 1 };
        classes[47] = new Object[] { "DatasetInfo", "rootLevel", -3, 0, "dimension", -3, 0, "resolutionNumerator", 0, 0,
            "resolutionDenominator", 0, 0, "longName", -15, 0, "classMaxLevels", 42, 1 };
        // The class table (ClassInfo, -24): names, parents (none), members and their names, types and kinds, links (none).
        final StringBuilder names = new StringBuilder(), memberNames = new StringBuilder();
        final int[] nameEnds = new int[classes.length], memberEnds = new int[classes.length];
        final ArrayList<Integer> memberNameEnds = new ArrayList<>(), types = new ArrayList<>(), kinds = new ArrayList<>();
        for (int i = 0; i < classes.length; i++) {
            nameEnds[i] = names.append((String) classes[i][0]).length();
            for (int k = 1; k < classes[i].length; k += 3) {
                memberNameEnds.add(memberNames.append((String) classes[i][k]).length());
                types.add((Integer) classes[i][k + 1]);
                kinds.add((Integer) classes[i][k + 2]);
            }
            memberEnds[i] = types.size();
        }
        final ArrayList<int[]> links = new ArrayList<>(Arrays.asList(linkColumns));
        links.addAll(2, Arrays.asList(new int[linkColumns[0].length], new int[0], new int[0]));
        final IntEncoder[] tables = { encode(nameEnds, ints(names.toString()), new int[classes.length], memberEnds, ints(memberNameEnds),
                ints(memberNames.toString()), ints(types), ints(kinds), new int[classes.length], new int[0], new int[0]),
            encode(new int[] { 0 }, new int[] { 2 }, new int[] { 1 }, new int[] { 1 }, new int[] { 100000 }, new int[] { 100000 },
                new int[] { 4 }, ints(dataset), new int[] { 0 }, new int[0], new int[0]),
            encode(new int[] { 1 }, new int[] { 4 }, ints("9102")), encode(new int[nodeX.length], nodeX, nodeY), encode(links.toArray(new int[0][])) };
        final int[] sizes = new int[tables.length];
        for (int i = 0; i < tables.length; i++)
            sizes[i] = tables[i].sizeInBytes();
        final IntEncoder preamble = new IntEncoder(), header = new IntEncoder(), index = encode(new int[] { -24, 47, 44, 1, 3 }, sizes);
        preamble.writeRaw(0x65766172, 32); // "rave", no flags, format version 2.0
        preamble.writeRaw(0, 32);
        preamble.writeRaw(2 << 16, 32);
        header.writeRaw(index.sizeInBytes(), 32); // the cluster header: index size in the middle of three 16-bit fields
        header.writeRaw(0, 16);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            ServerUtils.writeBitBuffer(preamble, out);
            ServerUtils.writeBitBuffer(header, out);
            ServerUtils.writeBitBuffer(index, out);
            for (final IntEncoder table : tables)
                ServerUtils.writeBitBuffer(table, out);
        }
        final File file = new File(db, dataset + "/1.rlib");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes.toByteArray());
    }

    @Test
    public void route2RoutesAlongTheLinkTheOriginAndDestinationShare() throws Exception {
        // One 1112 m link from (0, 0) to (0.01, 0); the origin a quarter along it, the destination halfway.
        final File graph = home.newFolder("graph");
        Files.write(new File(graph, "nodes.txt").toPath(), "0.00\t0.00\t0\n0.01\t0.00\t0\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(graph, "links.txt").toPath(), "0\t1\t1112\t20\t17\t3\n".getBytes(StandardCharsets.US_ASCII));
        writeRlib(new File(graph, "Roads"), "T0Nav", "Road", new Object[] { "id", -1, 0 }, new int[] { 0, 1000, -1000, 2000 },
            new int[] { 0, 0, -1000, 1000 }, new int[] { 1 }, new int[] { 2 }, new int[] { 0 });
        final File service = new File(graph, "Route.xml");
        Files.write(service.toPath(), "<RouteService path=\".\"><Transportation name=\"car\" code=\"1\" maxSpeed=\"30\"/></RouteService>"
            .getBytes(StandardCharsets.UTF_8));
        final File services = new File(home.getRoot(), "config/data/Services.xml");
        services.getParentFile().mkdirs();
        Files.write(services.toPath(), ("<PriroTorServices><Service module=\"route2\" service=\"route\" name=\"default\" file=\""
            + service.getAbsolutePath() + "\" enabled=\"true\"/></PriroTorServices>").getBytes(StandardCharsets.UTF_8));
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            assertTrue(s.startModule(Route2Module.class, ConfigBuilder.create("License").getNode()).started);
            s.server.getAccessServices().updateServices("route2:route:default", false);
            final String[] reply = s.get("route2/route?origin=0,0.0025&destination=0,0.005&criteria=shortest&transportation=car");
            assertEquals(reply[1], "200", reply[0]);
            assertTrue(reply[1], reply[1].contains("\"length\":278"));
            // The distance matrix costs such a pair the same, whichever way along the link it goes.
            final String matrix = s.get("route2/distanceMatrix?origins=a:0,0.0025;b:0,0.005&destinations=e:0,0.005;f:0,0.0025"
                + "&criteria=shortest&transportation=car")[1];
            assertTrue(matrix, matrix.matches("(?s).*\"destinationId\":\"e\"[^}]*\"duration\":14,\"length\":278,\"originId\":\"a\".*")
                && matrix.matches("(?s).*\"destinationId\":\"f\"[^}]*\"duration\":14,\"length\":278,\"originId\":\"b\".*"));
        }
    }

    /**
     * Route module 1 with a scheme "s" on a one-tile rlib road network: two 1112 m links in a row,
     * (0, 0) to (0.01, 0) to (0.02, 0), at 50 km/h both ways.
     */
    private ModuleTestServer route1Server() throws Exception {
        return route1Server(" numberAttribute=\"name\"");
    }

    /** The same with the given route number attribute setting on the scheme. */
    private ModuleTestServer route1Server(final String numberAttribute) throws Exception {
        final File db = home.newFolder("db");
        writeRlib(db, "Roads", "Link", new Object[] { "link", 2, 0, "name", -15, 0, "id", -1, 0, "z0", -5, 0, "z1", -5, 0, "speed", -1, 0,
            "flags", -1, 0 }, new int[] { 0, 1000, 2000, -1000, 3000 }, new int[] { 0, 0, 0, -1000, 1000 }, new int[] { 1, 2 },
            new int[] { 2, 3 }, new int[] { 1, 2 }, new int[2], new int[] { 5, 11 }, ints("firstsecond"), new int[] { 1, 2 }, new int[2],
            new int[2], new int[] { 50, 50 }, new int[2]);
        final File config = new File(home.getRoot(), "modules/route1/config/RouteModule.xml");
        config.getParentFile().mkdirs();
        final StringBuilder mappers = new StringBuilder("<speed attribute=\"speed\"/><dirTravel attribute=\"flags\"><map value=\"0\" to=\"2\"/></dirTravel>");
        for (final String mapper : new String[] { "funcClass", "ramp", "roundabout", "ferry", "libBorderStart", "libBorderEnd" })
            mappers.append('<').append(mapper).append(" attribute=\"flags\"/>");
        Files.write(config.toPath(), ("<RouteModule routeLifetime=\"8\"><RoutingScheme name=\"s\" database=\"" + db.getAbsolutePath()
            + "\" dataset=\"Roads\" class=\"Link\" nLevels=\"1\" nameAttribute=\"name\"" + numberAttribute + " idAttribute=\"id\" "
            + "zStartAttribute=\"z0\" zEndAttribute=\"z1\">" + mappers + "<TransportationType name=\"car\"><access attribute=\"speed\" "
            + "bitmask=\"255\"/></TransportationType></RoutingScheme></RouteModule>").getBytes(StandardCharsets.UTF_8));
        final ModuleTestServer s = new ModuleTestServer(home.getRoot());
        assertTrue(s.startModule(RouteModule1.class, ConfigBuilder.create("License").getNode()).started);
        return s;
    }

    @Test
    public void routeModuleGeneratesARouteWhenTheSearchRunsOutOfOpenLinks() throws Exception {
        try (ModuleTestServer s = route1Server()) {
            final String[] reply = s.get("route1/GenerateRoute?scheme=s&startPoint=0.001;0&endPoint=0.019;0");
            assertEquals("200", reply[0]);
            assertTrue(reply[1], reply[1].matches("R\\d+[A-Y]\\s*"));
            assertEquals("200", s.get("route1/GetRoute?id=" + reply[1].trim() + "&seqno=0")[0]);
        }
    }

    @Test
    public void routeModuleRoutesOnASchemeWithoutANumberAttribute() throws Exception {
        try (ModuleTestServer s = route1Server("")) {
            final String[] reply = s.get("route1/GenerateRoute?scheme=s&startPoint=0.001;0&endPoint=0.019;0&outputFormat=xml&outputExtent=L");
            assertEquals(reply[1], "200", reply[0]);
            assertTrue(reply[1], reply[1].contains("<RouteSegment length=\"999\" time=\"71\" roadName=\"first\""));
        }
    }

    @Test
    public void generatedRouteGivesItsLengthAndTime() throws Exception {
        try (ModuleTestServer s = route1Server()) {
            // From 0.001 to 0.019 at 50 km/h: about 2000 m in 142 s.
            final String[] reply = s.get("route1/GenerateRoute?scheme=s&startPoint=0.001;0&endPoint=0.019;0&outputFormat=xml&outputExtent=L");
            assertTrue(reply[1], reply[1].contains("length=\"1996\" time=\"142\""));
            // its segments, read back from the route file that RouteBuilder wrote
            assertTrue(reply[1], reply[1].contains("<RouteSegment length=\"999\" time=\"71\" roadName=\"first\""));
            assertTrue(reply[1], reply[1].contains("roadName=\"second\" roadType=\"0\" turnType=\"\" turnAngle=\"0\" endDirection=\"90\" posList=\"0.01 0 0.01898 0 \""));
        }
    }

    @Test
    public void repeatingIteratorPassesOneManPerRepeat() throws Exception {
        try (ModuleTestServer s = route1Server()) {
            final String id = s.get("route1/GenerateRoute?scheme=s&startPoint=0.001;0&endPoint=0.019;0")[1].trim();
            final RouteModule1 module = (RouteModule1) s.server.moduleManager.getModule(RouteModule1.class.getCanonicalName()).module;
            // the route read back as RouteResponder reads it: "first", then at the name change "second" to the end
            final Url folder = Url.parse("file:///" + module.routeDirectory.getAbsolutePath()).resolve(ServerUtils.extractId(id) + "/");
            final prirotor.Route route = new prirotor.Route(id, 1e-5, 1e-5, ByteLoader.fromSource(EnvelopeSourceB.fetchFrom(folder, id, -1))
                .readBytes(), module.sharedResources.runService_, new EnvelopeSourceB(folder));
            for (int count = 1; count <= 2; count++) {
                final RouteTracker tracker = new RouteTracker(route);
                final RepeatingIterator passes = new RepeatingIterator(tracker, count);
                for (int tries = 0; !passes.update() && tries < 100; tries++)
                    Thread.sleep(50);
                assertEquals(count == 2, tracker.position.isAtEnd());
                assertEquals("second", tracker.position.currentName());
            }
            route.close();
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
