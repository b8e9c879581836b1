/*
 * Reads map configs from XML strings through XmlConfig into a GeoMap and checks what the
 * constructor builds: size, center, layers with their symbols, a define used as a color, and a
 * MapParameters child that overrides the root's values. It also checks that ColorFontUtil.getFont
 * falls back to its default, that malformed configs throw, and how ResourceUrl resolves a relative
 * path.
 */
package prirotor.webmap.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;

/**
 * A map config, as GetWebMapConfig hands it to the applet, read into a GeoMap with its layers.
 */
public class MapConfigTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own handle, which shutDown
	 * closes after it.
	 */
	private final ServiceHandle service = ServiceHandle.create("MapConfigTest");

	@After
	public void shutDown() {
		service.shutdown(false);
	}

	private GeoMap read(String xml) throws Exception {
		// The string is encoded as UTF-8 and parsed with GeoMap as the expected root name; a root
		// of another name makes the read throw ConfigException.
		XmlConfig config = new XmlConfig(new ByteArrayInputStream(xml.getBytes("UTF-8")), "GeoMap");
		return new GeoMap(config, null, new DatasetOpener(), service);
	}

	@Test
	public void configIsReadIntoLayers() throws Exception {
		GeoMap map = read("<GeoMap name='test' width='400' height='300' geoCenterX='10' geoCenterY='20'>"
				+ "<define name='RED' value='255 0 0'/>"
				+ "<CustomLayer name='shapes' visible='false'>"
				+ "  <CustomLine posList='0 0 10 10 20 0' color='@RED' width='3'/>"
				+ "  <CustomSymbol position='5 5' text='here'/>"
				+ "</CustomLayer>"
				+ "<ArrangingCustomLayer name='pins'/>"
				+ "<NoSuchLayer/>"
				+ "</GeoMap>");

		assertEquals(400, map.width);
		assertEquals(300, map.height);
		assertEquals(10, map.geoCenter[0], 0);
		assertEquals(20, map.geoCenter[1], 0);
		// the unknown element is skipped
		assertEquals(2, map.getLayerCount());

		SymbolLayer shapes = (SymbolLayer) map.getLayer(0);
		assertEquals("shapes", shapes.name);
		assertFalse(shapes.visible);
		// Both children of the layer count as symbols, kept in document order: the line at index 0
		// and the symbol at 1.
		assertEquals(2, shapes.symbolCount);
		CustomLine line = (CustomLine) shapes.symbols[0];
		// the color comes from the variable defined in the config
		assertEquals(Color.red, line.getColor());
		assertEquals(3, line.width);
		// The position '5 5' gives an x of 5.
		assertEquals(5, ((CustomSymbol) shapes.symbols[1]).getX(), 0);

		// An ArrangingCustomLayer element becomes an ArrangedSymbolLayer.
		assertTrue(map.getLayer(1) instanceof ArrangedSymbolLayer);
		assertEquals("pins", map.getLayer(1).name);
	}

	@Test
	public void mapParametersChildSetsTheMapParameters() throws Exception {
		GeoMap map = read("<GeoMap name='test' width='400' height='300'>"
				+ "<MapParameters width='640' height='480' geoCenterX='10' geoCenterY='20'/>"
				+ "</GeoMap>");

		// The child's 640 by 480 wins over the root's 400 by 300.
		assertEquals(640, map.width);
		assertEquals(480, map.height);
		assertEquals(10, map.geoCenter[0], 0);
		assertEquals(20, map.geoCenter[1], 0);
	}

	@Test
	public void aLayerWithoutAFontTakesTheGivenDefault() throws Exception {
		XmlConfig layer = new XmlConfig(new ByteArrayInputStream("<LabelLayer/>".getBytes("UTF-8")), "LabelLayer");
		Font font = new Font("Serif", Font.BOLD, 10);
		assertEquals(font, ColorFontUtil.getFont(layer, "font", font));
	}

	@Test
	public void badConfigsAreRefused() throws Exception {
		try {
			read("<Map/>");
			fail("a root other than GeoMap was read");
		}
		catch (ConfigException expected) {
		}
		try {
			read("<GeoMap><CustomLayer><CustomSymbol text='nowhere'/></CustomLayer></GeoMap>");
			fail("a symbol without position was read");
		}
		catch (WebMapException expected) {
			// The message must name the missing attribute.
			assertTrue(expected.getMessage(), expected.getMessage().contains("position"));
		}
	}

	@Test
	public void aRelativeUrlStartingWithDotSlashDotDotIsResolvedAboveThePagesFolder() throws Exception {
		// a map address given relative to the page, as the applet's url parameter may be
		ResourceUrl page = ResourceUrl.parse("http://localhost/maps/page.html");
		// From the page's folder /maps/, the ./ stays there and the ../ climbs to the root, giving
		// /prirotor/webmap/.
		assertEquals("http://localhost/prirotor/webmap/", page.resolve("./../prirotor/webmap/").toString());
	}
}
