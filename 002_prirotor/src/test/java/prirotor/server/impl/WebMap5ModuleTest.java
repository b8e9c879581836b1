/*
 * Integration tests that start the web map module in a test server rooted at a temporary folder
 * and check its HTTP answers, plus one unit check of string quoting. Tests that need a service
 * write Services.xml and that service's file under config/data before the server is built. They
 * then open the service to keyless callers through updateServices before requesting it. Each s.get
 * reply holds the status code at index 0 and the body at index 1.
 */
package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prirotor.server.webmap5module.WebMap5Module;

public class WebMap5ModuleTest {
    /**
     * A fresh folder per test keeps config files and the Derby database from leaking between
     * tests.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void startedModuleServesTheLoaderToAKeyWithTheLogin() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            assertTrue(s.startModule(WebMap5Module.class, ConfigBuilder.create("License").getNode()).started);
            // The key expires 86400000 ms (one day) from now and carries the module's login key,
            // so requests naming k1 pass the key check.
            s.server.getAccessServices().keyCache.next().addKey("tester", "k1",
                    new Date(System.currentTimeMillis() + 86400000L), null, null, false, WebMap5Module.loginKey);

            final String[] reply = s.get("webmap5/script/webmap.js?key=k1");
            assertEquals("200", reply[0]);
            assertTrue(reply[1], reply[1].contains("cfg.MapConfiguration"));
            assertTrue(reply[1], reply[1].contains("c.status=\"LOADING\";c.session="));
            assertTrue(reply[1], reply[1].contains("c.key=\"k1\""));

            // Only the body is checked here: an unknown key still yields a loader script, one that
            // reports FAILED with a message.
            final String[] refused = s.get("webmap5/script/webmap.js?key=nosuch");
            assertTrue(refused[1], refused[1].contains("c.status=\"FAILED\";c.message=\"Invalid key.\""));
        }
    }

    @Test
    public void mapListedInTheServersServicesIsFoundByName() throws Exception {
        final File services = new File(home.getRoot(), "config/data");
        services.mkdirs();
        // Module, service type and name (webmap5, map, m5) are joined by colons to form the id
        // that updateServices opens below.
        Files.write(new File(services, "Services.xml").toPath(), ("<PriroTorServices><Service module=\"webmap5\" service=\"map\""
                + " name=\"m5\" file=\"m5.xml\" enabled=\"true\"/></PriroTorServices>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(services, "m5.xml").toPath(), "<WebMapConfig name=\"m5\"/>".getBytes(StandardCharsets.UTF_8));
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            assertTrue(s.startModule(WebMap5Module.class, ConfigBuilder.create("License").getNode()).started);
            // The administrator opens the map to callers without a key.
            s.server.getAccessServices().updateServices("webmap5:map:m5", false);
            final String[] map = s.get("webmap5/maps?map=m5");
            assertEquals(map[1], "200", map[0]);
        }
    }

    @Test
    public void pointLookupGivesTheBestPriorityRowOfAName() throws Exception {
        final File services = new File(home.getRoot(), "config/data");
        services.mkdirs();
        final String db = new File(home.getRoot(), "names").getAbsolutePath();
        // This keeps Derby's log file inside the temporary folder.
        System.setProperty("derby.stream.error.file", new File(home.getRoot(), "derby.log").getAbsolutePath());
        // create=true builds the embedded database on first connect, and try-with-resources closes
        // this connection before the server opens its own.
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + db + ";create=true"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE names (id VARCHAR(10), name VARCHAR(40), type VARCHAR(10), country VARCHAR(10),"
                    + " admin1 VARCHAR(10), admin2 VARCHAR(10), prio INT, latitude DOUBLE, longitude DOUBLE)");
            // Two places share the name; the one of priority 1 is the preferred one.
            st.executeUpdate("INSERT INTO names VALUES ('1', 'springfield', 'PPL', 'US', NULL, NULL, 1, 10.0, 20.0)");
            // Same name and type as row 1, but priority 5 and other coordinates, so the lookup has
            // to choose between them.
            st.executeUpdate("INSERT INTO names VALUES ('2', 'springfield', 'PPL', 'US', NULL, NULL, 5, 30.0, 40.0)");
        }
        Files.write(new File(services, "Services.xml").toPath(), ("<PriroTorServices><Service module=\"webmap5\" service=\"geometry\""
                + " name=\"g\" file=\"g.xml\" enabled=\"true\"/></PriroTorServices>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(services, "g.xml").toPath(), ("<GeometryService driver=\"org.apache.derby.jdbc.EmbeddedDriver\""
                + " connection=\"jdbc:derby:" + db + "\"/>").getBytes(StandardCharsets.UTF_8));
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            assertTrue(s.startModule(WebMap5Module.class, ConfigBuilder.create("License").getNode()).started);
            s.server.getAccessServices().updateServices("webmap5:geometry:g", false);
            // The query decodes to ['Springfield']. It is capitalised while the rows hold it in
            // lower case, so the expected match depends on the lookup ignoring case.
            final String[] reply = s.get("webmap5/pointgeom/g?names=%5B%27Springfield%27%5D");
            assertEquals(reply[1], "200", reply[0]);
            // The expected row has id and prio both 1 and coordinates 10.0 and 20.0, not the
            // priority-5 row at 30.0 and 40.0.
            assertTrue(reply[1], reply[1].contains("[1,10.0,20.0"));
        }
    }

    @Test
    public void vectorTileOfAnUnknownDatabaseAnswersWithAnError() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            assertTrue(s.startModule(WebMap5Module.class, ConfigBuilder.create("License").getNode()).started);
            // No vectortile service named nosuch is configured, so opening its id still leaves the
            // request with no database behind it.
            s.server.getAccessServices().updateServices("webmap5:vectortile:nosuch", false);
            final String[] reply = s.get("webmap5/vtiles/nosuch.roads/be/1/2");
            assertEquals(reply[1], "400", reply[0]);
        }
    }

    @Test
    public void textQuotedIntoTheMapScriptStaysOneString() {
        // a style value with an apostrophe, a backslash and a line break, as the map script quotes it
        final String text = "O'Brien\\\n";
        // Each special character becomes a JavaScript escape: the apostrophe becomes \', the
        // backslash \\ and the newline \n, all inside single quotes.
        assertEquals("'O\\'Brien\\\\\\n'", new RawJsCodeBuilder().quoteString(text));
        final String quoted = new JsCodeBuilder().quoteString(text);
        // Only the prefix is compared, because this builder's output may carry more text after the
        // quoted string.
        assertTrue(quoted, quoted.startsWith("'O\\'Brien\\\\\\n'"));
    }
}
