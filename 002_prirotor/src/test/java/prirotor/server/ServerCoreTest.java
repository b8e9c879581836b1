/*
 * Starts a TestServer on a new temporary home for each test, sends it GET paths and checks the
 * reply text. The tests cover status, licence checks, stopping and starting modules, JSONP
 * callbacks, access keys, admin windows and log files. Some tests write config files before the
 * server is built, or log files while it runs, under config/, modules/access/config/ and logs/ of
 * that home. Error replies come back as text such as "HTTP 404" and are compared directly.
 */
package prirotor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server core started on a temporary home: status, licences, modules and access keys. */
public class ServerCoreTest {

	/**
	 * Used as the clazz parameter of the module commands, and looked for in the module list.
	 */
	private static final String ACCESS_MODULE = "prirotor.server.accessmodule.AccessModule";

	/**
	 * The rule gives each test an empty home and deletes it afterwards.
	 */
	@Rule
	public final TemporaryFolder home = new TemporaryFolder();

	@Test
	public void statusAnswersOk() throws Exception {
		// try-with-resources closes the server at the end of each test, even when an assertion
		// fails.
		try (TestServer server = new TestServer(home.getRoot())) {
			assertEquals("ok", server.get("status"));
		}
	}

	@Test
	public void licenceFailingItsChecksumIsRefused() throws Exception {
		// The file is written before the server is built, so it is already there when the server
		// starts.
		final File licences = new File(home.getRoot(), "config/MivalorLicenses.xml");
		licences.getParentFile().mkdirs();
		// The licence names this host and expires far in the future, so its checksum is the only
		// thing left to refuse it.
		Files.write(licences.toPath(), ("<MivalorLicenses><MivalorLicense id=\"tampered\">"
			+ "<License version=\"1\" checksum=\"AAAAAAAAAAAAAAAAAAAAAA==\">"
			+ "<PriroTorServerModuleLicense class=\"prirotor.server.mapmodule.MapModule2\" hostname=\""
			+ InetAddress.getLocalHost().getHostName() + "\" expires=\"Fri, 01 Jan 2100 00:00:00 GMT\""
			+ " generated=\"Mon, 01 Jan 2024 00:00:00 GMT\"><License/></PriroTorServerModuleLicense>"
			+ "</License></MivalorLicense></MivalorLicenses>").getBytes(StandardCharsets.UTF_8));
		try (TestServer server = new TestServer(home.getRoot())) {
			final String modules = server.get("admin/server/modules?command=list");
			assertTrue(modules, modules.contains(ACCESS_MODULE));
			// The refused licence keeps MapModule2 out of the list, while the unlicensed-by-file
			// access module is still listed.
			assertFalse(modules, modules.contains("MapModule2"));
		}
	}

	@Test
	public void moduleStopsStartsAndRestarts() throws Exception {
		try (TestServer server = new TestServer(home.getRoot())) {
			final String info = "admin/server/modules?command=info&clazz=" + ACCESS_MODULE;
			// (?s) lets .* cross line breaks, and the optional quote accepts the status as a
			// number or a string: 1 here, 0 after stop.
			assertTrue(server.get(info).matches("(?s).*\"status\"\\s*:\\s*\"?1.*"));
			server.get("admin/server/modules?command=stop&clazz=" + ACCESS_MODULE);
			assertTrue(server.get(info).matches("(?s).*\"status\"\\s*:\\s*\"?0.*"));
			// While the access module is stopped its paths are not served, so the reply is 404.
			assertEquals("HTTP 404", server.get("access/api/isAllowed?service=access:x:y"));
			server.get("admin/server/modules?command=start&clazz=" + ACCESS_MODULE);
			assertTrue(server.get(info).matches("(?s).*\"status\"\\s*:\\s*\"?1.*"));
			server.get("admin/server/modules?command=restart&clazz=" + ACCESS_MODULE);
			assertTrue(server.get(info).matches("(?s).*\"status\"\\s*:\\s*\"?1.*"));
			// After restart the API answers again: an unknown key now gets KEY_NOT_FOUND instead
			// of a 404.
			assertEquals("KEY_NOT_FOUND", server.get("access/api/isAllowed?service=access:x:y&key=none"));
		}
	}

	@Test
	public void jsonpTakesOnlyAScriptNameAsCallback() throws Exception {
		try (TestServer server = new TestServer(home.getRoot())) {
			final String list = "admin/server/modules?command=list&outputFormat=jsonp&callback=";
			// A dotted name is accepted and wraps the JSON array of modules.
			assertTrue(server.get(list + "maps.cb").startsWith("maps.cb([{"));
			// A callback with parentheses is refused with status 500.
			assertEquals("HTTP 500", server.get(list + "x(1)"));
		}
	}

	@Test
	public void accessKeyIsCreatedAndChecked() throws Exception {
		// The remote API creates keys over plain HTTP only when the module is set up as unsafe.
		final File config = new File(home.getRoot(), "modules/access/config/AccessModule.xml");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), "<AccessModule unsafe=\"true\"/>".getBytes(StandardCharsets.UTF_8));
		try (TestServer server = new TestServer(home.getRoot())) {
			// The greedy leading .* picks the last time attribute in the reply; if there is none,
			// replaceAll leaves the reply unchanged.
			final String time = server.get("access/api/getKeys").replaceAll("(?s).*time=\"(\\d+)\".*", "$1");
			final String key = server.get("access/api/createKey?user=tester&services=access:floatinglicense:maps");
			// A new key is 15 letters or digits.
			assertTrue(key, key.matches("[A-Za-z0-9]{15}"));
			assertEquals("OK", server.get("access/api/isAllowed?service=access:floatinglicense:maps&key=" + key));
			// The key was created for one service only, so another service of the same module is
			// refused.
			assertEquals("BAD_SERVICE", server.get("access/api/isAllowed?service=access:floatinglicense:other&key=" + key));
			assertEquals("KEY_NOT_FOUND", server.get("access/api/isAllowed?service=access:floatinglicense:maps&key=unknown"));
			// the new key moved the timestamp, so a server syncing keys from this one gets them (not 304)
			assertTrue(server.get("access/api/getKeys?timestamp=" + time).contains("time="));
		}
	}

	@Test
	public void adminWindowsAndLogFilesOpen() throws Exception {
		// Each pair is a window name and its page title; the spaces in the title are written as
		// &#32; entities.
		final String[][] windows = { { "license_info", "Licensed&#32;Modules" }, { "licenses", "License&#32;Administration" },
			{ "modules", "Module&#32;Administration" }, { "services", "Services" }, { "logs", "View&#32;Log" },
			{ "server_status", "Server&#32;Status" }, { "server_settings", "Server&#32;Settings" } };
		try (TestServer server = new TestServer(home.getRoot())) {
			for (final String[] window : windows) {
				assertTrue(window[0], server.get("admin/vaadin/admin__" + window[0]).contains("<title>" + window[1] + "</title>"));
			}
			// Files.write creates no folders, so the logs folder must already exist once the
			// server is running.
			Files.write(new File(home.getRoot(), "logs/old.log").toPath(), "first\nsecond\n".getBytes(StandardCharsets.UTF_8));
			assertTrue(server.get("admin/server/logfiles").contains("\"old.log\""));
			// Each line of the file ends in <br/> in the reply.
			assertEquals("first<br/>second<br/>", server.get("admin/server/logfile?file=old.log"));
			// only plain file names inside the log folder are served
			assertEquals("HTTP 500", server.get("admin/server/logfile?file=../config/ServerSettings.xml"));
		}
	}

	@Test
	public void logLinesQuotingConfigElementsShowAsText() throws Exception {
		try (TestServer server = new TestServer(home.getRoot())) {
			Files.write(new File(home.getRoot(), "logs/config.log").toPath(),
				"Unknown element <GeoMap> in MapModule.xml\n".getBytes(StandardCharsets.UTF_8));
			// Angle brackets in a log line come back as entities, so a quoted element is shown as
			// text.
			assertEquals("Unknown element &lt;GeoMap&gt; in MapModule.xml<br/>", server.get("admin/server/logfile?file=config.log"));
		}
	}
}
