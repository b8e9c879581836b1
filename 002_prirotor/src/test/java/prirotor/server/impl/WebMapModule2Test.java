package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prirotor.server.webmapmodule.WebMapModule2;

public class WebMapModule2Test {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void startedModuleServesTheAppletMapConfigAndItsResources() throws Exception {
        // The module reads WebMapModule.xml, and the files it names, from modules/webmap2/config
        // under the server home.
        final File config = new File(home.getRoot(), "modules/webmap2/config");
        config.mkdirs();
        Files.write(new File(config, "WebMapModule.xml").toPath(), ("<WebMapModule><WebMaps><WebMap name=\"m1\">"
                + "<AppletMap><GeoMap><SymbolLayer image=\"sym.png\"/></GeoMap></AppletMap>"
                + "</WebMap></WebMaps></WebMapModule>").getBytes(StandardCharsets.UTF_8));
        // This is not a real image; only its bytes are compared when it is loaded back.
        Files.write(new File(config, "sym.png").toPath(), "png".getBytes(StandardCharsets.UTF_8));

        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            assertTrue(s.startModule(WebMapModule2.class, ConfigBuilder.create("License").getNode()).started);

            // The applet gets its GeoMap with the local image replaced by a resource id ...
            final String[] map = s.get("webmap2/GetWebMapConfig?name=m1");
            assertEquals("200", map[0]);
            // The local image path is replaced by a URL whose last part is a hex resource id.
            final Matcher image = Pattern.compile("<SymbolLayer image=\"(http://i\\.iii/[0-9a-f]+)\"").matcher(map[1]);
            assertTrue(map[1], image.find());
            // ... that it loads through GetWebMapResource.
            assertEquals("png", s.get("webmap2/GetWebMapResource?name=m1&url=" + image.group(1))[1]);
            // An unknown map name gives 400.
            assertEquals("400", s.get("webmap2/GetWebMapConfig?name=nosuch")[0]);
        }
    }

    @Test
    public void anEmptyPatternReachesTheAppletAsNoPattern() throws Exception {
        final File config = new File(home.getRoot(), "modules/webmap2/config");
        config.mkdirs();
        Files.write(new File(config, "WebMapModule.xml").toPath(), ("<WebMapModule><WebMaps><WebMap name=\"m1\">"
                + "<AppletMap><GeoMap><PolygonLayer pattern=\"\"/></GeoMap></AppletMap>"
                + "</WebMap></WebMaps></WebMapModule>").getBytes(StandardCharsets.UTF_8));

        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            assertTrue(s.startModule(WebMapModule2.class, ConfigBuilder.create("License").getNode()).started);
            // An empty pattern tells the applet's PolygonLayer to draw no pattern, so it stays empty.
            final String[] map = s.get("webmap2/GetWebMapConfig?name=m1");
            assertEquals(map[1], "200", map[0]);
            assertTrue(map[1], map[1].contains("<PolygonLayer pattern=\"\""));
        }
    }

    @Test
    public void everyHandleWorksPutIntoAQueryAsItIs() throws Exception {
        final File config = new File(home.getRoot(), "modules/webmap2/config");
        config.mkdirs();
        // The database folder named by the CustomLayer has to exist under the config folder.
        new File(config, "db").mkdir();
        Files.write(new File(config, "WebMapModule.xml").toPath(), ("<WebMapModule><WebMaps><WebMap name=\"m1\">"
                + "<AppletMap><GeoMap><CustomLayer database=\"db\"/></GeoMap></AppletMap>"
                + "</WebMap></WebMaps></WebMapModule>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(config, "AccessInfo.xml").toPath(), "<AccessInfoMap><AccessInfo name=\"m1\" allowNotReferred=\"true\"/></AccessInfoMap>"
                .getBytes(StandardCharsets.UTF_8));

        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            assertTrue(s.startModule(WebMapModule2.class, ConfigBuilder.create("License").getNode()).started);
            // The database attribute the applet receives is rewritten under geodata/.
            final Matcher db = Pattern.compile("database=\"geodata/([^\"]+)\"").matcher(s.get("webmap2/GetWebMapConfig?name=m1")[1]);
            assertTrue(db.find());
            // Handles differ from one opening to the next; the applet puts each into its queries as it is.
            for (int i = 0; i < 40; i++) {
                // The handle is the second line of the DatabaseOpen reply. It goes into the next
                // query unencoded, and forty openings try forty handles.
                final String handle = s.get("webmap2/PriroTorServer2_0/DatabaseOpen?db=" + db.group(1) + "&key=m1||")[1].split("\n")[1];
                final String reply = s.get("webmap2/PriroTorServer2_0/DatasetOpen?ds=nosuch&handle=" + handle)[1];
                // The handle is taken: the answer is 999997, no such dataset, not 999998, invalid handle.
                assertEquals(handle, 999997, reply.charAt(0) | reply.charAt(1) << 8 | reply.charAt(2) << 16);
            }
        }
    }
}
