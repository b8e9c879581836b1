package prirotor.webmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import netscape.javascript.JSObject;

import prirotor.webmap.internal.MapView;
import sun.reflect.ReflectionFactory;

/**
 * The applet started as a page starts it, with its map from the test's map server, then driven
 * the way the page's script drives it.
 */
public class WebMapAppletTest {

	private static final String MAP = "<GeoMap name='test' width='400' height='300' geoCenterX='0' geoCenterY='0'"
			+ " geoWidth='400' geoHeight='300' lengthUnitCode='meter' copyright='test'/>";

	/** The layer's colors, which follow its options in newLayer. */
	private static final String COLORS = "6;808080" + "6;ffffff" + "6;000000" + "1;0;" + "6;000000" + "6;808080"
			+ "6;ffffff" + "6;ff0000";

	private HttpServer server;
	private WebMapApplet applet;
	/** The map config the server hands out. */
	private String map = MAP;
	/** The scripts the applet hands the page, when a test gives it a page window. */
	private final List<String> scripts = new CopyOnWriteArrayList<String>();
	/** The addresses the map server was asked for. */
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	@Before
	public void startMapServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			requests.add(exchange.getRequestURI().toString());
			boolean config = exchange.getRequestURI().toString().equals("/prirotor/webmap/GetWebMapConfig?name=test");
			byte[] body = config ? map.getBytes("UTF-8") : new byte[0];
			exchange.sendResponseHeaders(config ? 200 : 404, config ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() throws Exception {
		if (applet != null) {
			applet.destroy();
		}
		setPageWindow(null);
		server.stop(0);
	}

	/**
	 * java.applet.Applet refuses to be made in a headless JVM, so the applet is made with only its
	 * AWT container's constructor; a browser would then hand it its stub, as here.
	 */
	private WebMapApplet startApplet() throws Exception {
		Constructor<?> make = ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(WebMapApplet.class, Panel.class.getDeclaredConstructor());
		WebMapApplet applet = (WebMapApplet) make.newInstance();
		final URL page = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html");
		final Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("callbackId", "map1");
		parameters.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/prirotor/webmap/");
		parameters.put("map", "test");
		parameters.put("interactionDelay", "100");
		parameters.put("userAgent", "test");
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return page; }
			public URL getCodeBase() { return page; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("PriroTorWebMapInitiator")) {
				t.join(30000);
			}
		}
		return applet;
	}

	@Test
	public void geoObjectsAreAddedListedAndPicked() throws Exception {
		applet = startApplet();
		// the map has its configured center; a scale of 1 means the map read its config
		assertEquals(0, applet.getCenterX(), 0);
		assertNotNull(applet.getGeoBounds());

		// objects shown, no labels or scale limits, no mini symbol
		int layer = applet.newLayer("1;0;0;40;40;0;0;0;0;0;0;" + COLORS);
		// two symbols: type, id, x, y, image, then label, text, zoom limits and scale left out
		applet.addGeoObjects(layer, "s4;pin110;20;7;pin.png;;;;;s4;pin2-150;-100;7;pin.png;;;;;", false);

		assertEquals("[\"pin1\",\"pin2\"]", applet.getGeoObjectIds(layer, false));
		assertEquals("['pin1']", applet.pickGeoObjectIds(layer, 10, 20));
		assertEquals("['pin2']", applet.pickGeoObjectIds(layer, -150, -100));
		assertEquals("[]", applet.pickGeoObjectIds(layer, 100, 100));

		// an object sent again with its id replaces the old one, keeping what is left out
		applet.addGeoObjects(layer, "s4;pin1100;100;;;;;;;", false);
		assertEquals("[\"pin2\",\"pin1\"]", applet.getGeoObjectIds(layer, false));
		assertEquals("['pin1']", applet.pickGeoObjectIds(layer, 100, 100));
		assertEquals("[]", applet.pickGeoObjectIds(layer, 10, 20));
	}

	/** The text bubbles the map shows, after it has drawn its layers. */
	private static String bubbles(MapView host) throws Exception {
		host.core.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics(), false);
		String texts = "";
		for (Component c : host.getComponents()) {
			texts += c instanceof JTextPane && c.isVisible() ? ((JTextPane) c).getText() : "";
		}
		return texts;
	}

	@Test
	public void hoveredSymbolShowsItsText() throws Exception {
		applet = startApplet();
		// as above, but past the scale of mini symbols from scale 1 on
		int layer = applet.newLayer("1;0;0;40;40;0;0;0;0;1;0;" + COLORS);
		// two symbols with a text each, no label, zoom limits and scale left out
		applet.addGeoObjects(layer, "s4;pin110;20;7;pin.png;5;first;;;s4;pin2-150;-100;7;pin.png;6;second;;;", false);
		MapView host = (MapView) applet.getComponent(0);
		assertEquals("", bubbles(host));

		// the mouse moves over pin1
		moveMouseTo(host, 10, 20);
		String shown = bubbles(host);
		assertTrue(shown, shown.contains("first"));
		assertFalse(shown, shown.contains("second"));
	}

	/** Moves the mouse over the map's point (x, y). */
	private void moveMouseTo(MapView host, double x, double y) {
		String[] at = applet.geoToDisplay(x, y).replaceAll("[^-0-9,]", "").split(",");
		host.dispatchEvent(new MouseEvent(host, MouseEvent.MOUSE_MOVED, 0, 0,
				Integer.parseInt(at[0]), Integer.parseInt(at[1]), 0, false));
	}

	/**
	 * Hands the applet its page window, as a host doing the plug-in's part does. The tests run with
	 * the stand-in JSObject (stubs/), which has setWindow, but are compiled against the JDK's
	 * jdk.jsobject, hence the reflection and the members the stand-in does not have.
	 */
	private static void setPageWindow(JSObject window) throws Exception {
		JSObject.class.getMethod("setWindow", JSObject.class).invoke(null, window);
	}

	/** The page window, which keeps the scripts the applet hands the page. */
	private void givePageWindow() throws Exception {
		setPageWindow(new JSObject() {
			public Object eval(String script) {
				scripts.add(script);
				return null;
			}
			public Object call(String name, Object... args) { return null; }
			public Object getMember(String name) { return null; }
			public void setMember(String name, Object value) { }
			public void removeMember(String name) { }
			public Object getSlot(int index) { return null; }
			public void setSlot(int index, Object value) { }
		});
	}

	/** Waits up to 10 s for a script that contains the text. */
	private String awaitScript(String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (String script : scripts) {
				if (script.contains(text)) {
					return script;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * The script the page runs, read out of the setTimeout("...",0) string literal the applet hands
	 * it, as the page's JavaScript reads that literal.
	 */
	private static String scriptInLiteral(String script) {
		String start = "setTimeout(\"";
		assertTrue(script, script.startsWith(start));
		StringBuilder inner = new StringBuilder();
		int i = start.length();
		for (char c; (c = script.charAt(i)) != '"'; i++) {
			assertTrue("line break in the string literal: " + script, c != '\n' && c != '\r');
			if (c == '\\') {
				c = script.charAt(++i);
				c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
			}
			inner.append(c);
		}
		assertEquals("the literal ends early: " + script, ",0);", script.substring(i + 1));
		return inner.toString();
	}

	@Test
	public void aFailedInitIsReportedToThePage() throws Exception {
		// a config whose error message quotes the attribute and the config's address
		map = MAP.replace("width='400'", "width='wide'");
		givePageWindow();
		applet = startApplet();

		String script = awaitScript("_errorDuringInit");
		assertNotNull(scripts.toString(), script);
		String call = scriptInLiteral(script);
		assertTrue(call, call.startsWith("prirotor.AppletMap.appletMaps[\"map1\"][\"_errorDuringInit\"]"
				+ "('AppletInitializationFailure','Invalid value for attribute \"width\" in element \"GeoMap\""));
		assertTrue(call, call.endsWith("');"));
		assertFalse("line break in the message's string literal: " + call, call.contains("\n"));
	}

	@Test
	public void hoveredSymbolShowsItsTextBeforeItsPictureIsLoaded() throws Exception {
		applet = startApplet();
		int layer = applet.newLayer("1;0;0;40;40;0;0;0;0;1;0;" + COLORS);
		// the text of pin1 shows a picture, which the map has not loaded yet
		String text = "<img src='http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png'>first";
		applet.addGeoObjects(layer, "s4;pin110;20;7;pin.png;" + text.length() + ";" + text + ";;;", false);
		MapView host = (MapView) applet.getComponent(0);
		assertEquals("", bubbles(host));

		moveMouseTo(host, 10, 20);
		String shown = bubbles(host);
		assertTrue(shown, shown.contains("first"));
	}

	@Test(timeout = 20000)
	public void arrangedSymbolsFillingEveryCellAreDrawn() throws Exception {
		applet = startApplet();
		// arranged with symbols moved from the center (debug trace on), in cells of 200 x 200
		// pixels: the 400 x 300 map has a grid of 4 x 3 cells, plus two columns and rows
		int layer = applet.newLayer("1;0;0;200;200;0;1;0;0;0;0;" + COLORS);
		// as many symbols as the grid has cells, all at one point
		String objects = "";
		for (int i = 10; i < 26; i++) {
			objects += "s3;p" + i + "10;20;7;pin.png;;;;;";
		}
		applet.addGeoObjects(layer, objects, false);
		MapView host = (MapView) applet.getComponent(0);
		// the drawing ends, with the symbols that found no free cell left out
		assertEquals("", bubbles(host));
	}

	@Test
	public void movedEllipseSentAgainStaysWhereItWasMoved() throws Exception {
		applet = startApplet();
		int layer = applet.newLayer("1;0;0;40;40;0;0;0;0;0;0;" + COLORS);
		// an ellipse from (0, 0) to (10, 10), line width and color left out
		applet.addGeoObjects(layer, "e2;e10;0;10;10;;;", false);
		applet.moveGeoObject(layer, "e1", 100, 100);
		// sent again with only a new line width, it keeps its moved corners
		applet.addGeoObjects(layer, "e2;e1;;;;3;;", false);
		String ellipse = applet.getGeoObject(layer, "e1");
		assertTrue(ellipse, ellipse.startsWith("new prirotor.Ellipse(\"e1\",100.0,100.0,110.0,110.0,3,"));
	}

	@Test
	public void symbolWithAScaleIsHandedToThePageWithItsScaleLast() throws Exception {
		applet = startApplet();
		int layer = applet.newLayer("1;0;0;40;40;0;0;0;0;0;0;" + COLORS);
		// a symbol with no label, text or zoom limits, and a scale of 0.75
		applet.addGeoObjects(layer, "s4;pin110;20;7;pin.png;;;;0.75;", false);
		// the symbol's values in the order addGeoObjects reads them, the unset zoom limits as -1
		assertEquals("new prirotor.Symbol(\"pin1\",10.0,20.0,\"pin.png\",\"\",\"\",-1,-1,\"0.75\")",
				applet.getGeoObject(layer, "pin1"));
	}

	@Test
	public void hoveredSymbolsIdWithAQuoteReachesThePageAsOneString() throws Exception {
		givePageWindow();
		applet = startApplet();
		int layer = applet.newLayer("1;0;0;40;40;0;0;0;0;0;0;" + COLORS);
		// a symbol whose id holds a quote
		applet.addGeoObjects(layer, "s4;it's10;20;7;pin.png;;;;;", false);
		MapView host = (MapView) applet.getComponent(0);
		assertEquals("", bubbles(host));

		moveMouseTo(host, 10, 20);
		String script = awaitScript("_mouseMoved");
		assertNotNull(scripts.toString(), script);
		String call = scriptInLiteral(script);
		// the id is the call's last argument, one string literal
		assertTrue(call, call.endsWith(",'it\\'s');"));
	}

	@Test
	public void wmsLayerWithAPlainUrlAsksForItsMap() throws Exception {
		// a WMS layer whose url is the WMS's address without a query part
		map = MAP.replace("/>", "><WMSLayer url='http://127.0.0.1:" + server.getAddress().getPort()
				+ "/wms' layers='roads' crs='EPSG:4326'/></GeoMap>");
		applet = startApplet();
		// the map draws its layers that load their data themselves, as the raster layers do
		((MapView) applet.getComponent(0)).core.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics(), true);

		String asked = null;
		for (int i = 0; i < 100 && asked == null; i++) {
			for (String request : requests) {
				asked = request.contains("GetMap") ? request : asked;
			}
			Thread.sleep(100);
		}
		assertNotNull(requests.toString(), asked);
		assertTrue(asked, asked.startsWith("/wms?request=GetMap&"));
	}

	@Test
	public void wheelTurnedLessThanAStepLeavesTheMapAsItIs() throws Exception {
		applet = startApplet();
		MapView host = (MapView) applet.getComponent(0);
		int scale = applet.getScale();
		// a fine-grained wheel's event: a quarter of a notch, so no whole step to scroll
		host.dispatchEvent(new MouseWheelEvent(host, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 100, 100, 100, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 0, 0.25));
		// the map, shown at its size, draws the frames of whatever animation the wheel started
		host.setSize(400, 300);
		host.core.bufferImage = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		host.core.backImage = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 3; i++) {
			host.paintComponent(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
		}
		assertEquals(scale, applet.getScale());
		assertEquals(0, applet.getCenterX(), 0);
		assertEquals(0, applet.getCenterY(), 0);
	}
}
