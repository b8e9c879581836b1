/*
 * Tests the geoanalytics data layer. Readers for GeoJSON, DXF, GML, zipped shapefiles and a Derby
 * table each build a DataSet from a parameter map that holds a file or URL. OperationService runs
 * or evaluates text queries whose data sources are INLINE tables, and writes tab-separated tables
 * in reply. geofile builds the parameter map for a GEOFILE source, and run feeds a query to
 * executeQuery or evaluateQuery and returns the reply as UTF-8. ALLOW_ALL lets every policy check
 * pass; the last test uses a proxy policy that limits canExport to one URL prefix, to show that
 * redirects are checked against it.
 */
package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Geometry;

/** Data sets read from geo files, and a query run on inline data. */
public class GeoAnalyticsDataTest {
    /**
     * Each test gets its own folder for the files it writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Allows every operation, data source and service. */
    private static final AccessPolicy ALLOW_ALL = new AccessPolicy() {
        public boolean canRead(String name, DatasetDescriptor descriptor) { return true; }
        public boolean canWrite(String name, DatasetDescriptor descriptor) { return true; }
        public boolean canCreate(String name, DatasetDescriptor descriptor) { return true; }
        public boolean canUpdate(String name, DatasetDescriptor descriptor) { return true; }
        public boolean canDelete(String name, DatasetDescriptor descriptor) { return true; }
        public boolean canLoad(DatasetDescriptor descriptor) { return true; }
        public boolean canSave(DatasetDescriptor descriptor) { return true; }
        public boolean canExport(String exportType, DatasetDescriptor descriptor) { return true; }
        public void noteUsage(String userName, DatasetDescriptor descriptor, int operationCount) { }
    };

    /**
     * The _datasetName value prefixes the geometry column: "roads" gives "roads_Geometry".
     */
    private static Map<String, String> geofile(String name, String url) {
        final Map<String, String> params = new HashMap<>();
        params.put("_mainType", "GEOFILE");
        params.put("_datasetName", name);
        params.put("url", url);
        return params;
    }

    @Test
    public void geoJsonAndDxfFilesGiveTheSameLine() throws Exception {
        final File json = folder.newFile("roads.geojson");
        // One open line with three vertices: (10, 20), (11, 21.5) and (12, 20).
        Files.write(json.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
                + "\"properties\":{\"name\":\"a\"},\"geometry\":{\"type\":\"LineString\","
                + "\"coordinates\":[[10,20],[11,21.5],[12,20]]}}]}").getBytes(StandardCharsets.UTF_8));
        final File dxf = folder.newFile("roads.dxf");
        // DXF group code pairs: 90 gives a vertex count of 3, 70 gives flags 0 (an open polyline),
        // and each 10/20 pair is one x/y vertex, the same three as the GeoJSON line.
        Files.write(dxf.toPath(), ("0\nSECTION\n2\nENTITIES\n0\nLWPOLYLINE\n8\nroads\n90\n3\n70\n0\n"
                + "10\n10\n20\n20\n10\n11\n20\n21.5\n10\n12\n20\n20\n0\nENDSEC\n0\nEOF\n").getBytes(StandardCharsets.US_ASCII));

        final Map<String, String> jsonParams = geofile("roads", "file://" + json.getAbsolutePath());
        final Map<String, String> dxfParams = geofile("roads", "file://" + dxf.getAbsolutePath());
        // canHandle decides from the parameter map alone, before any file is read.
        assertTrue(DxfDataSetReader.canHandle(dxfParams));
        final DataSet fromJson = new GeoJsonDataSource(jsonParams, DataSourceContext.DEFAULT).read();
        final DataSet fromDxf = new DxfDataSetReader(dxfParams, DataSourceContext.DEFAULT).read();

        final Geometry line = fromJson.getGeometries()[0];
        assertEquals("roads_Geometry", fromJson.columnNames[fromJson.geometryIndex]);
        assertEquals("roads_Geometry", fromDxf.columnNames[fromDxf.geometryIndex]);
        assertEquals(1, fromDxf.rowCount());
        // equalsExact compares the coordinates in order, so both readers must keep the same
        // vertices in the same order.
        assertTrue(line + " / " + fromDxf.getGeometries()[0], line.equalsExact(fromDxf.getGeometries()[0]));
    }

    @Test
    public void gmlPolygonKeepsItsInteriorRingAsAHole() throws Exception {
        final File gml = folder.newFile("parks.gml");
        // The exterior ring is 10 by 10, with an area of 100; the interior ring is 2 by 2, with an
        // area of 4. An area of 96 in one polygon shows that the interior ring was kept as a hole.
        Files.write(gml.toPath(), ("<?xml version=\"1.0\"?>\n"
                + "<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\""
                + " xmlns:app=\"http://example.com/app\"><gml:featureMember><app:park><app:name>p</app:name><app:geom>"
                + "<gml:Polygon srsName=\"EPSG:4326\">"
                + "<gml:exterior><gml:LinearRing><gml:posList>0 0 10 0 10 10 0 10 0 0</gml:posList></gml:LinearRing></gml:exterior>"
                + "<gml:interior><gml:LinearRing><gml:posList>2 2 4 2 4 4 2 4 2 2</gml:posList></gml:LinearRing></gml:interior>"
                + "</gml:Polygon></app:geom></app:park></gml:featureMember></wfs:FeatureCollection>\n").getBytes(StandardCharsets.UTF_8));

        final DataSet parks = new GmlReader(geofile("parks", "file://" + gml.getAbsolutePath()), DataSourceContext.DEFAULT).read();

        final Geometry park = parks.getGeometries()[0];
        assertEquals(park.toString(), 1, park.getNumGeometries());
        assertEquals(park.toString(), 96.0, park.getArea(), 1e-9);
    }

    @Test
    public void shapeFileKeepsALongKeyAsItsDigits() throws Exception {
        // one point and its dBase row, whose key field "Id" is a 12 wide N field holding 12345678901
        final ByteBuffer shp = ByteBuffer.allocate(128);
        // The shapefile header takes the first 100 bytes.
        shp.position(100);
        // The big-endian record header holds record number 1 and a content length of 10
        // sixteen-bit words (20 bytes). The content is little-endian: shape type 1 (a point), then
        // x = 10 and y = 20. That ends at byte 128, the full buffer.
        shp.putInt(1).putInt(10).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(10).putDouble(20);
        // 79 bytes: 32 for the header, 32 for one field descriptor, 1 for the terminator, 13 for
        // the record and 1 for the end-of-file marker.
        final ByteBuffer dbf = ByteBuffer.allocate(79).order(ByteOrder.LITTLE_ENDIAN);
        dbf.put((byte) 3).position(4);
        // Record count 1, header length 65 (32 + 32 + 1), and record length 13 (a 1-byte deletion
        // flag plus the 12-byte field).
        dbf.putInt(1).putShort((short) 65).putShort((short) 13).position(32);
        dbf.put("Id".getBytes(StandardCharsets.US_ASCII)).position(43);
        // The descriptor starts at byte 32: the name sits at the start, the type at offset 11
        // (byte 43) and the length at offset 16 (byte 48).
        dbf.put((byte) 'N').position(48);
        dbf.put((byte) 12).position(64);
        // The first space is the deletion flag; the remaining 12 characters hold the field,
        // right-aligned. 12345678901 is larger than the int range.
        dbf.put((byte) 0x0d).put("  12345678901".getBytes(StandardCharsets.US_ASCII)).put((byte) 0x1a);
        final File zip = folder.newFile("towns.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("towns.shp"));
            out.write(shp.array());
            out.putNextEntry(new ZipEntry("towns.dbf"));
            out.write(dbf.array());
        }
        final Map<String, String> params = geofile("towns", "file://" + zip.getAbsolutePath());
        params.put("keyField", "Id");
        final DataSet towns = new ZippedShapeDataSource(params, 1 << 20, DataSourceContext.DEFAULT).read();
        // The key comes back as its 11 digits, with no decimal point or exponent.
        assertEquals("12345678901", towns.getIndexValues()[0]);
    }

    @Test
    public void geoJsonFeaturesWithNullPropertiesGiveTheirRows() throws Exception {
        final File json = folder.newFile("stops.geojson");
        // Both features have "properties":null; each must still give one row.
        Files.write(json.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":null,\"geometry\":{\"type\":\"Point\",\"coordinates\":[10,20]}},"
                + "{\"type\":\"Feature\",\"properties\":null,\"geometry\":{\"type\":\"Point\",\"coordinates\":[11,21]}}]}")
                .getBytes(StandardCharsets.UTF_8));
        final DataSet stops = new GeoJsonDataSource(geofile("stops", "file://" + json.getAbsolutePath()), DataSourceContext.DEFAULT).read();
        assertEquals(2, stops.rowCount());
        // The second feature keeps its place and coordinates.
        assertEquals("POINT (11 21)", stops.getGeometries()[1].toText());
    }

    @Test
    public void dxfBulgeOverHalfACircleGivesTheMajorArc() throws Exception {
        // From (0, 0) to (2, 0) with bulge tan(270/4): a 270 degree arc around (1, -1), reaching down to y = -1 - sqrt(2).
        final File dxf = folder.newFile("arc.dxf");
        // Group code 42 on the first vertex is its bulge: 2.414213562373095 = tan(67.5°) = 1 + √2.
        // The chord is 2 and the radius is 2 / (2 sin 135°) = √2.
        Files.write(dxf.toPath(), ("0\nSECTION\n2\nENTITIES\n0\nLWPOLYLINE\n8\narcs\n90\n2\n70\n0\n"
                + "10\n0\n20\n0\n42\n2.414213562373095\n10\n2\n20\n0\n0\nENDSEC\n0\nEOF\n").getBytes(StandardCharsets.US_ASCII));
        final Geometry arc = new DxfDataSetReader(geofile("arc", "file://" + dxf.getAbsolutePath()), DataSourceContext.DEFAULT).read()
                .getGeometries()[0];
        assertEquals(-1 - Math.sqrt(2), arc.getEnvelopeInternal().getMinY(), 1e-6);
        // The lowest x of the circle is 1 - √2; the looser delta allows for the arc being made of
        // straight segments.
        assertEquals(1 - Math.sqrt(2), arc.getEnvelopeInternal().getMinX(), 0.05);
    }

    /**
     * The same fixed descriptor is used for every query; execute selects executeQuery, which
     * returns rows, over evaluateQuery.
     */
    private static String run(OperationService service, String query, boolean execute) throws Exception {
        final DatasetDescriptor descriptor = new DatasetDescriptor("key", "geoanalytics", null, "127.0.0.1", "1.3", true);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8));
        if (execute)
            service.executeQuery(in, out, descriptor);
        else
            service.evaluateQuery(in, out, descriptor);
        return out.toString("UTF-8");
    }

    /**
     * p1 (1, 1) and p3 (1.5, 0.5) lie inside the square a1 from 0 to 2; p2 (5, 5) lies outside.
     */
    private static final String WITHIN = "SELECT * FROM Within(enclosed='Points', enclosing='Areas')\n"
            + "DATASOURCE Points INLINE tableFields='Id,Point', geometryType='POINT' {Id\tPoint\n"
            + "p1\t[1,1]\np2\t[5,5]\np3\t[1.5,0.5]}\n"
            + "DATASOURCE Areas INLINE tableFields='Id,Area', geometryType='POLYGON' {Id\tArea\n"
            + "a1\t[[[0,0],[2,0],[2,2],[0,2],[0,0]]]}\n";

    @Test
    public void withinPairsTheInlinePointsWithTheAreaAroundThem() throws Exception {
        final OperationService service = new OperationService(ALLOW_ALL, null);
        final String reply = run(service, WITHIN, true);
        // Relation ids 0 and 1 follow the order of the points, and each column name carries its
        // type.
        assertTrue(reply, reply.contains("Points_Areas_RelationId:STRING\tPoints.Id:STRING\tAreas.Id:STRING\n0\tp1\ta1\n1\tp3\ta1"));
        assertTrue(reply, !reply.contains("p2"));

        // evaluate gives the same table without its rows
        final String header = run(service, WITHIN, false);
        // The 0 after the table name is its row count.
        assertTrue(header, header.contains("WithinAssociations\t0\t"));
        assertTrue(header, !header.contains("p1"));
    }

    @Test
    public void simplifyOfLinesDeclaresTheLineColumnItReturns() throws Exception {
        // r1 bends by only 0.001; r2 is already straight.
        final String query = "SELECT * FROM Simplify(dataset='Roads')\n"
                + "DATASOURCE Roads INLINE tableFields='Id,Line', geometryType='LINE' {Id\tLine\n"
                + "r1\t[[[0,0],[1,0.001],[2,0]]]\nr2\t[[[0,1],[2,1]]]}\n";
        final OperationService service = new OperationService(ALLOW_ALL, null);
        final String reply = run(service, query, true);
        final String header = run(service, query, false);
        // execute and evaluate must declare the same LINE type for the simplified column.
        assertTrue(reply, reply.contains("Roads_Simplified_Geometry:LINE"));
        assertTrue(header, header.contains("Roads_Simplified_Geometry:LINE"));
    }

    @Test
    public void binningEvaluateGivesItsCellsTableWithoutRows() throws Exception {
        // as OperationService.evaluateQuery parses the query and builds the operation's result
        final OperationService service = new OperationService(ALLOW_ALL, null);
        final DatasetDescriptor descriptor = new DatasetDescriptor("key", "geoanalytics", null, "127.0.0.1", "1.3", true);
        // reader and checker are the service's own fields, so the test runs the same parse and
        // build steps without running the query.
        final OperationRequest request = service.reader.parse(new ByteArrayInputStream(("SELECT * FROM Binning(dataset='Towns', gridSize='1')\n"
                + "DATASOURCE Towns INLINE tableFields='Id,Point', geometryType='POINT' {Id\tPoint\n"
                + "a\t[0.5,0.5]\nb\t[3.5,0.5]}\n").getBytes(StandardCharsets.UTF_8)), descriptor, true);
        // buildResult is called without the operation being run, so the cells table has its
        // columns but no rows.
        final DataSet cells = service.checker.createOperation(request, descriptor).buildResult().dataSets.get(0);
        assertEquals(0, cells.rowCount());
    }

    @Test
    public void tileProcessorRunMakesEveryTile() throws Exception {
        // 200 by 100 in tiles of 100: two columns in one row
        final TileProcessor processor = new TileProcessor(ConfigBuilder.create("TileProcessor").setProperty("name", "t").setProperty("xmin", "0")
            .setProperty("ymin", "0").setProperty("xmax", "200").setProperty("ymax", "100").setProperty("resolution", "1")
            .setProperty("tileSize", "100").getNode());
        final StringBuilder tiles = new StringBuilder();
        // The tile store only records each identifier it is asked for, then returns null.
        processor.tileStore = new BaseReader("store", null) {
            public prirotor.map.TextAccessors createAccessors(Envelope2 box, int width, int height, String identifier) {
                tiles.append(identifier).append(' ');
                return null;
            }
        };
        processor.run();
        // Identifiers take the form name-column-row, with columns counted first; the trailing
        // space comes from the append.
        assertEquals("t-0-0 t-1-0 ", tiles.toString());
    }

    @Test
    public void closestWithinOneDatasetFindsANeighbourBeyondTheFirstSearchBox() throws Exception {
        // b is 556.6 km from a, c 55.7 km from b: the first boxes around a hold a alone.
        final String reply = run(new OperationService(ALLOW_ALL, null),
                "SELECT * FROM Closest(dataset1='Towns', distance='1000', costUnit='Kilometers')\n"
                + "DATASOURCE Towns INLINE tableFields='Id,Point', geometryType='POINT' {Id\tPoint\n"
                + "a\t[0,0]\nb\t[5,0]\nc\t[5.5,0]}\n", true);
        assertTrue(reply, reply.contains("Other_Id:STRING\tTowns_Other_Towns_Distance:NUMBER\n0\ta\tb\t556.6\n1\tb\tc\t55.66\n2\tc\tb\t55.66\n"));
    }

    @Test
    public void closerKeysItsRowsOnTheRelationKey() throws Exception {
        // town a lies within the distance of two shops, so its id appears in two rows
        final String reply = run(new OperationService(ALLOW_ALL, null),
                "SELECT * FROM Closer(dataset1='Towns', dataset2='Shops', distance='200000')\n"
                + "DATASOURCE Towns INLINE tableFields='Id,Point', geometryType='POINT' {Id\tPoint\n"
                + "a\t[0,0]\nb\t[10,0]}\n"
                + "DATASOURCE Shops INLINE tableFields='Id,Point', geometryType='POINT' {Id\tPoint\n"
                + "s1\t[1,0]\ns2\t[0,1]\ns3\t[10,1]}\n", true);
        assertTrue(reply, reply.contains("CloserAssociations\t3\t1\t4\tTownsToShopsRelationKey:primarykey;\n"));
    }

    @Test
    public void loadWritesAMultiPolygonEndingInAnEmptyPolygonAsValidCoordinates() throws Exception {
        final String reply = run(new OperationService(ALLOW_ALL, null),
                "SELECT * FROM Load(dataset='Areas')\n"
                + "DATASOURCE Areas INLINE tableFields='Id,Area', geometryType='WKT' {Id\tArea\n"
                + "a1\tMULTIPOLYGON (((0 0, 2 0, 2 2, 0 0)), EMPTY)}\n", true);
        // The empty second polygon adds no empty bracket; only the first polygon's ring is
        // written.
        assertTrue(reply, reply.contains("a1\t[[[[0.0,0.0],[2.0,0.0],[2.0,2.0],[0.0,0.0]]]]"));
    }

    @Test
    public void queryErrorsAreReportedAsBadRequests() throws Exception {
        final OperationService service = new OperationService(ALLOW_ALL, null);
        try {
            // The two parameters have no comma between them.
            run(service, "SELECT * FROM Within(enclosed='Points' enclosing='Areas')", true);
            fail();
        } catch (ServerException e) {
            // Parse errors carry status 470.
            assertEquals(470, e.getStatusCode());
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not parse line 1:"));
            assertTrue(e.getMessage(), e.getMessage().contains("Please check your commas."));
        }
        try {
            // The query parses, but the operation name is unknown.
            run(service, WITHIN.replace("Within", "Nothing"), true);
            fail();
        } catch (ServerException e) {
            assertEquals("Unknown operation: Nothing", e.getMessage());
        }
    }

    @Test
    public void databaseRowWithAnUnreadableGeometryFailsTheLoad() throws Exception {
        // Sends Derby's log to the temporary folder.
        System.setProperty("derby.stream.error.file", new File(folder.getRoot(), "derby.log").getPath());
        // nanoTime gives each run its own in-memory database.
        final String db = "jdbc:derby:memory:places" + System.nanoTime();
        try (Connection c = DriverManager.getConnection(db + ";create=true"); Statement st = c.createStatement()) {
            st.execute("create table places (name varchar(8), geom varchar(20))");
            // Row b holds a cut-off geometry, which the reader cannot parse.
            st.execute("insert into places values ('a', '[1,2]'), ('b', '[1,')");
        }
        final Map<String, String> params = new HashMap<>();
        params.put("url", db);
        params.put("tableField", "places");
        // Derby stores unquoted identifiers in upper case, so the column is named GEOM.
        params.put("geometryField", "GEOM");
        params.put("geometryType", "POINT");
        params.put("_datasetName", "places");
        try {
            final DataSet dataSet = new SqlDataSource(params, null, DataSourceContext.DEFAULT, false, null).read();
            // If read does not throw, the failure message shows how many rows it loaded.
            fail(dataSet.rowCount() + " rows");
        } catch (DataSetException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not load dataset places"));
        }
    }

    @Test
    public void geoJsonSourceFollowsItsMovesOnlyWithinTheAllowedUrls() throws Exception {
        final byte[] json = ("{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Point\",\"coordinates\":[10,20]}}]}")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port on the loopback address.
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // One data set of the open folder moved within it, another moved out of it.
            final String moved = path.equals("/open/old.geojson") ? "new.geojson"
                    : path.equals("/open/gone.geojson") ? "/closed/stops.geojson" : null;
            if (moved != null) exchange.getResponseHeaders().set("Location", moved);
            // A length of -1 sends no body with the 301 reply.
            exchange.sendResponseHeaders(moved != null ? 301 : 200, moved != null ? -1 : json.length);
            if (moved == null) exchange.getResponseBody().write(json);
            exchange.close();
        });
        http.start();
        try {
            final String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
            // The administrator allows the data sets in the open folder only (every other check passes).
            final AccessPolicy openFolder = (AccessPolicy) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { AccessPolicy.class }, (proxy, method, args) -> method.getName().equals("noteUsage") ? null
                            : !method.getName().equals("canExport") || ((String) args[0]).startsWith(base + "/open/"));
            final DataSourceContext context = new DataSourceContext(openFolder, null);
            // The redirect to /open/new.geojson is followed and gives the one feature.
            assertEquals(1, new GeoJsonDataSource(geofile("stops", base + "/open/old.geojson"), context).read().rowCount());
            try {
                // The redirect to /closed/ must fail the read, even though the first URL was
                // allowed.
                new GeoJsonDataSource(geofile("stops", base + "/open/gone.geojson"), context).read();
                fail();
            } catch (ServerException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("not allowed"));
            }
        } finally {
            // Stops the HTTP server even when an assertion fails.
            http.stop(0);
        }
    }
}
