package prirotor.server.mapmodule.example;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import prirotor.RaveException;
import prirotor.map.CustomLayer;
import prirotor.map.GeoMap;
import prirotor.map.MapComponent;
import prirotor.server.mapmodule.ParameterHandler;

/**
 * The parameter handler that draws a simple cross symbol in the center of the
 * map. The color of the cross is derived from the "color" config parameter.
 */
public final class CenterCrossParameterHandler implements ParameterHandler {

	/**
	 * Layer that strokes a small cross at the map centre, recomputing the centre on every prepare
	 * so a resized map stays centred.
	 */
	static final class CrossLayer extends CustomLayer {

		private int centerX;
		private int centerY;
		private final Color color;

		public CrossLayer(final Color color) {
			this.color = color;
		}

		@Override
		public final void prepare(final boolean initial, final boolean drawing,
				final MapComponent component) throws Exception {
			super.prepare(initial, drawing, component);
			// Integer division rounds down, so a 101 by 75 map gives a centre of (50, 37).
			this.centerX = getTransformer().getWidth() / 2;
			this.centerY = getTransformer().getHeight() / 2;
		}

		@Override
		public final void draw(final Graphics g) {
			g.setColor(this.color);
			// Each arm spans offsets 1 to 3 from the centre, leaving the centre pixel itself
			// unpainted, so the cross has a one-pixel gap in the middle.
			g.drawLine(this.centerX - 3, this.centerY, this.centerX - 1, this.centerY);
			g.drawLine(this.centerX + 1, this.centerY, this.centerX + 3, this.centerY);
			g.drawLine(this.centerX, this.centerY - 3, this.centerX, this.centerY - 1);
			g.drawLine(this.centerX, this.centerY + 1, this.centerX, this.centerY + 3);
		}
	}

	public CenterCrossParameterHandler() {
	}

	@Override
	public final void initMap(final GeoMap map, final Properties configuration) {
		final String colorStr = configuration.getProperty("color");
		// Color.decode accepts forms like "#FF0000" or "0xFF0000"; an unparseable value throws
		// NumberFormatException out of initMap.
		final Color color = colorStr == null ? Color.black : Color.decode(colorStr);
		map.addLayer(new CrossLayer(color));
	}

	@Override
	public final void readParameters(final HttpServletRequest req) throws IllegalArgumentException {
		// do nothing - can't be configured
	}

	@Override
	public final void prepareMap(final GeoMap map) throws RaveException {
		// do nothing - can't be configured
	}

	@Override
	public final void unprepareMap(final GeoMap map) {
		// do nothing - nothing to do
	}
}
