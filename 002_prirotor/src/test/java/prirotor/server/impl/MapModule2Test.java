package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prirotor.server.mapmodule.MapModule2;

public class MapModule2Test {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void startedModuleDrawsASmallMap() throws Exception {
        final File config = new File(home.getRoot(), "modules/map2/config/MapModule.xml");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("<MapModule>"
                + "<MapProducer name=\"small\" background=\"0 255 0\"><GeoMap/></MapProducer>"
                + "</MapModule>").getBytes(StandardCharsets.UTF_8));

        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            assertTrue(s.startModule(MapModule2.class, ConfigBuilder.create("License").getNode()).started);
            // The administrator opens the map to callers without a key.
            s.server.getAccessServices().updateServices("map2:map:small", false);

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
            assertEquals(0x00ff00, image.getRGB(5, 5) & 0xffffff);

            assertEquals("400", s.get("map2/GetMap?name=nosuch&geox=0&geoy=0&geow=1000&width=20&height=10")[0]);
        }
    }
}
