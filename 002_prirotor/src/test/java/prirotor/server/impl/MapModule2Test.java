/*
 * End-to-end and unit tests for the map module: each server test writes a MapModule.xml into a
 * fresh temporary home, starts a test server with the module, and fetches images over HTTP to
 * check pixel colours. The start helper writes the config and starts the module, port gives the
 * server's HTTP port, and image fetches a path and decodes it. The remaining tests build single
 * parts by hand and check their output: the coordinate transformer, the symbol placer, the line
 * label placer and label layer properties.
 */
package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;

import prirotor.PointArray;
import prirotor.map.geoobjects.CustomSymbol;
import prirotor.server.mapmodule.MapModule2;
import sun.reflect.ReflectionFactory;

public class MapModule2Test {
    /**
     * A new folder for each test serves as the server's home, so configs, databases and tiles from
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void startedModuleDrawsASmallMap() throws Exception {
        final File config = new File(home.getRoot(), "modules/map2/config/MapModule.xml");
        config.getParentFile().mkdirs();
        // The background "0 255 0" is pure green, which is why pixels below are compared with
        // 0x00ff00.
        Files.write(config.toPath(), ("<MapModule>"
                + "<MapProducer name=\"small\" background=\"0 255 0\"><GeoMap/></MapProducer>"
                + "</MapModule>").getBytes(StandardCharsets.UTF_8));

        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            assertTrue(s.startModule(MapModule2.class, ConfigBuilder.create("License").getNode()).started);
            // The administrator opens the map to callers without a key.
            s.server.getAccessServices().updateServices("map2:map:small", false);

            // The port is read from the first Jetty connector, so the request goes to the port the
            // server actually bound.
            final int port = ((ServerConnector) s.jetty.getConnectors()[0]).getLocalPort();
            final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                    + "/prirotor/map2/GetMap?name=small&geox=0&geoy=0&geow=1000&width=20&height=10").openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals("image/png", c.getContentType());
            final BufferedImage image;
            try (InputStream in = c.getInputStream()) {
                image = ImageIO.read(in);
            }
            assertEquals(20, image.getWidth());
            assertEquals(10, image.getHeight());
            // Masking with 0xffffff drops the alpha byte that getRGB returns, so only the colour
            // is compared.
            assertEquals(0x00ff00, image.getRGB(5, 5) & 0xffffff);

            // Element 0 of the get result is compared as the status code: a producer name that the
            // config does not define must give 400, not an image.
            assertEquals("400", s.get("map2/GetMap?name=nosuch&geox=0&geoy=0&geow=1000&width=20&height=10")[0]);
        }
    }

    /** Starts the server, then the module (licensed for WMS and tiling) on the map module config given. */
    private ModuleTestServer start(final String producers) throws Exception {
        final ModuleTestServer s = new ModuleTestServer(home.getRoot());
        final File config = new File(home.getRoot(), "modules/map2/config/MapModule.xml");
        config.getParentFile().mkdirs();
        // Every "PORT" in the producers text becomes the server's own port, so a WMSLayer URL in
        // the config can point back at this same server.
        Files.write(config.toPath(), ("<MapModule>" + producers.replace("PORT", String.valueOf(port(s))) + "</MapModule>")
                .getBytes(StandardCharsets.UTF_8));
        // Both license flags are set, so WMS and tile producers in the config can start.
        assertTrue(s.startModule(MapModule2.class, ConfigBuilder.create("License").setProperty("allowWms", "true")
                .setProperty("allowTiling", "true").getNode()).started);
        return s;
    }

    private static int port(final ModuleTestServer s) {
        return ((ServerConnector) s.jetty.getConnectors()[0]).getLocalPort();
    }

    private static BufferedImage image(final ModuleTestServer s, final String path) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port(s) + "/prirotor/" + path).openConnection();
        // The path is the assertion message, so a failure shows which request did not return 200.
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return ImageIO.read(in);
        }
    }

    @Test
    public void getMapWithoutRotationIsNotRotated() throws Exception {
        // A red image covers the western half of the map, whose background is green.
        final BufferedImage red = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        // All four pixels are set to red, so any sample taken from the image is red.
        red.setRGB(0, 0, 2, 2, new int[] { 0xff0000, 0xff0000, 0xff0000, 0xff0000 }, 0, 2);
        new File(home.getRoot(), "modules/map2/config").mkdirs();
        ImageIO.write(red, "png", new File(home.getRoot(), "modules/map2/config/west.png"));
        // The file covers x from -500 to 0 on a 1000-unit map, so its western half is red and the
        // rest shows the green background.
        try (ModuleTestServer s = start("<MapProducer name=\"m\" background=\"0 255 0\"><GeoMap><RasterLayer><RasterFileIndex>"
                + "<File name=\"west.png\" minPoint=\"-500 -500\" maxPoint=\"0 500\"/></RasterFileIndex></RasterLayer></GeoMap></MapProducer>")) {
            s.server.getAccessServices().updateServices("map2:map:m", false);
            final String map = "map2/GetMap?name=m&geox=0&geoy=0&geow=1000&geoh=1000&width=20&height=20";
            // Turned a quarter, the red half lies in the south; the next map without rotation is upright.
            assertEquals(0xff0000, image(s, map).getRGB(2, 2) & 0xffffff);
            // Turned 90 degrees, the top-left corner falls outside the red part, so it shows
            // green.
            assertEquals(0x00ff00, image(s, map + "&rotation=90").getRGB(2, 2) & 0xffffff);
            // The same request as the first one must again give red, which shows the rotation of
            // the earlier request did not carry over.
            assertEquals(0xff0000, image(s, map).getRGB(2, 2) & 0xffffff);
        }
    }

    @Test
    public void mapParametersChildSetsTheMapBackground() throws Exception {
        // The MapProducer has no background attribute, so the red can only come from the
        // MapParameters child.
        try (ModuleTestServer s = start("<MapProducer name=\"m\"><GeoMap><MapParameters background=\"255 0 0\"/></GeoMap></MapProducer>")) {
            s.server.getAccessServices().updateServices("map2:map:m", false);
            assertEquals(0xff0000, image(s, "map2/GetMap?name=m&geox=0&geoy=0&geow=1000&geoh=1000&width=20&height=20").getRGB(5, 5) & 0xffffff);
        }
    }

    @Test
    public void labelerGivenByItsFullClassNameIsLoaded() throws Exception {
        // Only the green background is checked: the map still drawing shows the labeler class was
        // found and loaded.
        try (ModuleTestServer s = start("<MapProducer name=\"m\" background=\"0 255 0\"><GeoMap>"
                + "<Labeler class=\"prirotor.labeler.QuickLabeler\"/></GeoMap></MapProducer>")) {
            s.server.getAccessServices().updateServices("map2:map:m", false);
            assertEquals(0x00ff00, image(s, "map2/GetMap?name=m&geox=0&geoy=0&geow=1000&geoh=1000&width=20&height=20").getRGB(5, 5) & 0xffffff);
        }
    }

    @Test
    public void geoDatabaseWithASizeLimitOpens() throws Exception {
        // The database folder is created first, so the "db" path with its size suffix points at an
        // existing directory.
        new File(home.getRoot(), "modules/map2/config/db").mkdirs();
        // The size limit in kilobytes follows the path as "[n".
        try (ModuleTestServer s = start("<MapProducer name=\"m\" background=\"0 255 0\"><GeoMap>"
                + "<GeoDatabase database=\"db[64\"/></GeoMap></MapProducer>")) {
            s.server.getAccessServices().updateServices("map2:map:m", false);
            assertEquals(0x00ff00, image(s, "map2/GetMap?name=m&geox=0&geoy=0&geow=1000&geoh=1000&width=20&height=20").getRGB(5, 5) & 0xffffff);
        }
    }

    @Test
    public void wmsListsTheFormatsItServesAndAWmsLayerDrawsFromIt() throws Exception {
        new File(home.getRoot(), "modules/map2/config").mkdirs();
        Files.write(new File(home.getRoot(), "modules/map2/config/w.xml").toPath(),
                "<WmsProducer name=\"w\"><GeoMap background=\"0 255 0\"/></WmsProducer>".getBytes(StandardCharsets.UTF_8));
        // Producer m has a blue background, but its WMSLayer draws the green map of w over it, so
        // green at the centre shows the layer drew.
        try (ModuleTestServer s = start("<WmsProducer configuration=\"w.xml\"/>"
                + "<MapProducer name=\"m\" background=\"0 0 255\"><GeoMap crs=\"EPSG:3857\">"
                + "<WMSLayer crs=\"EPSG:3857\" url=\"http://127.0.0.1:PORT/prirotor/map2/WMS?name=w\" layers=\"_All_\"/></GeoMap></MapProducer>"
                + "<MapProducer name=\"n\"><GeoMap crs=\"EPSG:3857\"><WMSLayer url=\"http://127.0.0.1:PORT/prirotor/map2/WMS?name=w\" layers=\"_All_\"/>"
                + "</GeoMap></MapProducer>")) {
            s.server.getAccessServices().updateServices("map2:wms:w", false);
            s.server.getAccessServices().updateServices("map2:map:m", false);
            s.server.getAccessServices().updateServices("map2:map:n", false);
            final String capabilities = s.get("map2/WMS?name=w&SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.1.1")[1];
            // Every format the capabilities list is served; a map producer's WMSLayer draws from the WMS.
            final Matcher format = Pattern.compile("<Format>(image/[^<]+)</Format>").matcher(capabilities);
            int formats = 0;
            for (; format.find(); formats++) {
                // Masking with 0xf0f0f0 keeps only the high four bits of each channel, so lossy
                // formats such as JPEG still match green (0x00f000).
                assertEquals(format.group(1), 0x00f000, image(s, "map2/WMS?name=w&SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=_All_"
                        + "&SRS=EPSG:3857&BBOX=-100,-100,100,100&WIDTH=10&HEIGHT=10&FORMAT=" + format.group(1)).getRGB(5, 5) & 0xf0f0f0);
            }
            // The check requires more than one format and that image/jpg is among them.
            assertTrue(capabilities, formats > 1 && capabilities.contains("<Format>image/jpg</Format>"));

            // No geoh is given, so only geow and the 10 by 10 image size describe the area.
            assertEquals(0x00ff00, image(s, "map2/GetMap?name=m&geox=0&geoy=0&geow=200&width=10&height=10").getRGB(5, 5) & 0xffffff);
            // A WMSLayer without a crs of its own takes its map's.
            assertEquals(0x00ff00, image(s, "map2/GetMap?name=n&geox=0&geoy=0&geow=200&width=10&height=10").getRGB(5, 5) & 0xffffff);
        }
    }

    @Test
    public void backgroundWorkerSeedsTheTilesOfItsArea() throws Exception {
        // The tiles start at -500. At zoom 0 (500 units) the area from -400 to 300 covers tiles 0
        // and 1; at zoom 1 (250 units) -400 lies in tile 0 and 300 in tile 3.
        try (ModuleTestServer s = start("<TileProducer name=\"p\" imageFormat=\"png\" originX=\"-500\" originY=\"-500\" tileWidthPix=\"4\""
                + " tileHeightPix=\"4\" nX=\"1\" nY=\"1\" borderWidth=\"0\" borderHeight=\"0\"><ZoomStep tileWidthGeo=\"500\" tileHeightGeo=\"500\"/>"
                + "<ZoomStep tileWidthGeo=\"250\" tileHeightGeo=\"250\"/><GeoMap/></TileProducer>"
                + "<TileCacher name=\"c\" producerName=\"p\" storageEngine=\"filesystem\" backgroundWorkers=\"1\"><IncludeArea>"
                + "<Rectangle minX=\"-400\" minY=\"-400\" maxX=\"300\" maxY=\"300\"/></IncludeArea></TileCacher>")) {
            // The cacher named "c" is taken from the running module's tile generator, so the test
            // can reach its worker and its store.
            final TileCacherInfo cacher = ((MapModule2) s.server.moduleManager.getModule(MapModule2.class.getCanonicalName()).module)
                    .tiling.tileGenerator.cachers.get("c");
            // The administrator presses Restart in the background worker window: the first press starts
            // the worker, a press after its pass starts it again.
            final Button restart = (Button) ((AbstractOrderedLayout) new ControlPanel(cacher.worker, () -> { })
                    .getComponentIterator().next()).getComponent(2);
            for (int pass = 0; pass < 2; pass++) {
                restart.click();
                // The test waits up to 60 seconds for the worker thread to finish its pass before
                // checking the tiles.
                cacher.worker.threads[0].join(60000);
                for (int zoom = 0; zoom < 2; zoom++) {
                    // The value 1 for zoom 0 and 3 for zoom 1 is the last tile index worked out
                    // above.
                    final int last = zoom == 0 ? 1 : 3;
                    // Going from -1 to last + 1 also checks one tile past each end, which must not
                    // exist; only tiles with x equal to y are tested.
                    for (int x = -1; x <= last + 1; x++) {
                        assertEquals(zoom + "/" + x, x >= 0 && x <= last, cacher.store.repository.exists3(new TileCoordinate(x, x, zoom)));
                    }
                }
                // The tile folder is emptied, so the second pass must write every tile again
                // rather than find the old ones.
                FileUtils.cleanDirectory(new File(home.getRoot(), "modules/map2/tiles/c"));
            }
        }
    }

    @Test
    public void aPointOnAMapWhoseEdgeLiesBetweenWholeUnitsIsDrawnWhereItLies() {
        // 200 pixels over 50 units, so 4 pixels a unit; the left edge lies at 35.25 - 25 = 10.25.
        final LinearCoordinateTransformer t = new LinearCoordinateTransformer();
        t.setTransform(35.25, 0, 50, 50, 200, 200, 1, 1, 0, 90, 1);
        final int[] p = new int[2];
        // If the edge were rounded to 10, the result would be (35 - 10) * 4 = 100, so 99 shows the
        // fractional edge is kept.
        t.dataset2display(new int[] { 35, 0 }, p);
        // (35 - 10.25) * 4
        assertEquals(99, p[0]);
    }

    /**
     * The timeout makes a placement search that never ends fail the test instead of hanging the
     * build.
     */
    @Test(timeout = 20000)
    public void symbolPlacerStopsWhenEveryCellIsTaken() {
        // A 2 x 2 grid whose cells all hold a symbol: the symbol moved from cell (0, 0) finds no place.
        final SymbolPlacer placer = new SymbolPlacer();
        placer.offsetX = 0;
        placer.offsetY = 0;
        // The grid is 3 by 3, but only the cells with both indices 0 or 1 are filled.
        placer.symbolGrid = new CustomSymbol[3][3];
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++)
                placer.symbolGrid[i][j] = new CustomSymbol();
        final CustomSymbol symbol = new CustomSymbol();
        placer.placeSymbol(symbol, 0, 0, 2, 2, 10, 10);
        // assertNotSame checks that the new symbol did not replace any symbol already in a cell.
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++)
                assertNotSame(symbol, placer.symbolGrid[i][j]);
    }

    @Test
    public void theBoxOfALabelOnASlopedLineLiesOverItsText() throws Exception {
        // A line label layer made without its config and dataset, which placing a label does not use,
        // showing its dataset one to one with y running up, as a map does.
        final LineLabelLayer layer = (LineLabelLayer) ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(LineLabelLayer.class, Object.class.getDeclaredConstructor()).newInstance();
        layer.transformer = new LinearCoordinateTransformer();
        // The centre is (100, 100) and both the data and the screen sizes are 200, which gives the
        // one-to-one mapping.
        layer.transformer.setTransform(100, 100, 200, 200, 200, 200, 1, 1, 0, 90, 1);
        // a street going up to the right on the screen, and one going down to the left
        for (final int[] line : new int[][] { { 40, 40, 160, 160 }, { 160, 160, 40, 40 } }) {
            final BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = image.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, 200, 200);
            g.setColor(Color.black);
            final LabelPlacer2 placer = new LabelPlacer2(new NamedFont("SansSerif-PLAIN-20", new Font("SansSerif", Font.PLAIN, 20)), 7, 4);
            placer.init(g);
            final PointArray street = new PointArray(2, 0);
            street.add(line[0], line[1]);
            street.add(line[2], line[3]);
            placer.placeMidLabel(street, layer);
            placer.drawStartAbove(g, "Main");

            // the middle of the text drawn
            long x = 0, y = 0, n = 0;
            // The text is black on white, so pixels with a blue channel below 128 are summed to
            // find the centre of the drawn text.
            for (int i = 0; i < 200; i++)
                for (int j = 0; j < 200; j++)
                    if ((image.getRGB(i, j) & 0xff) < 128) {
                        x += i;
                        y += j;
                        n++;
                    }
            assertTrue("no text drawn", n > 0);
            // The first placed box is read as corners at indices 0, 1 and 2, 3, and its midpoint
            // is compared with the text centre.
            final int[] box = (int[]) placer.placedBoxes.get(0);
            // x / n and y / n are long divisions, so the text centre is truncated to whole pixels.
            final double dx = (box[0] + box[2]) / 2.0 - x / n, dy = (box[1] + box[3]) / 2.0 - y / n;
            // The box centre may differ from the text centre by less than half the font's line
            // height.
            assertTrue("text at " + x / n + "," + y / n + ", box " + box[0] + "," + box[1] + " to " + box[2] + "," + box[3],
                    Math.sqrt(dx * dx + dy * dy) < placer.metrics.getHeight() / 2);
        }
    }

    @Test
    public void labelLayerKeepsItsLineBreakingWhenAnotherPropertyIsSet() throws Exception {
        // A label layer made without its config and dataset, which setting its properties does not use,
        // holding the placement its constructor starts from.
        final HersheyLabelLayer layer = (HersheyLabelLayer) ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(HersheyLabelLayer.class, Object.class.getDeclaredConstructor()).newInstance();
        // The placement field is private and the constructor never ran, so it is set through
        // reflection to CORNER.
        final java.lang.reflect.Field placement = AbstractLabelLayer.class.getDeclaredField("placement");
        placement.setAccessible(true);
        placement.set(layer, LabelPlacement.CORNER);
        layer.setProperty("breakLineAt", 12);
        layer.setProperty("rotateReadable", false);
        // Setting priority last checks that setting another property leaves the two earlier values
        // unchanged.
        layer.setProperty("priority", 5);
        // getProperty is expected to return values as strings, so 12 comes back as "12" and false
        // as "false".
        assertEquals("12", layer.getProperty("breakLineAt"));
        assertEquals("false", layer.getProperty("rotateReadable"));
    }
}
