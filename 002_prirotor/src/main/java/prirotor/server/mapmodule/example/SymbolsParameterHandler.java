/*
 * Adds one image symbol to a map layer for each indexed group of request parameters, prefixing
 * each image path with the configured "symbolsUrlPrefix" (empty when unset). initMap creates and
 * registers the layer, readParameters fills it for a request, and unprepareMap empties it, so
 * symbols from one request are gone before the next is read. The layer and prefix are instance
 * state set by initMap, which must run first.
 */
package prirotor.server.mapmodule.example;

import java.awt.Image;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import prirotor.RaveException;
import prirotor.map.CustomLayer;
import prirotor.map.GeoMap;
import prirotor.map.geoobjects.CustomSymbol;
import prirotor.server.mapmodule.ParameterHandler;

/**
 * Draws a number of images at specified coordinates. Can be configured with the
 * "symbolsUrlPrefix" parameter.
 */
public final class SymbolsParameterHandler implements ParameterHandler {

	private CustomLayer layer;
	private String symbolsUrlPrefix;

	@Override
	public final void initMap(final GeoMap map, final Properties configuration) {
		this.layer = new CustomLayer();
		map.addLayer(this.layer);

		final String urlPrefix = configuration.getProperty("symbolsUrlPrefix");
		if (urlPrefix != null) {
			this.symbolsUrlPrefix = urlPrefix;
		} else {
			this.symbolsUrlPrefix = "";
		}
	}

	private static String getRequiredParameter(final String name, final HttpServletRequest request)
			throws IllegalArgumentException {
		final String value = request.getParameter(name);
		if (value == null) {
			throw new IllegalArgumentException("Missing parameter: " + name);
		}
		return value;
	}

	/**
	 * Lowercases the path, turns encoded dots, slashes and backslashes into plain ones, then looks
	 * for a ".." segment; for example "a/%2E%2E\b" becomes "a/../b", which splits into a, .., b
	 * and returns true.
	 */
	private static boolean hasParentSegment(final String path) {
		final String normalized = path.toLowerCase().replace("%2e", ".").replace("%2f", "/")
				.replace("%5c", "/").replace('\\', '/');
		for (final String segment : normalized.split("/")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void readParameters(final HttpServletRequest req) throws IllegalArgumentException {
		int index = 0;
		String path;
		// Reading stops at the first index with no symbolN_path, so symbol0, symbol1 and symbol3
		// give only two symbols; _x and _y are required for each index found, and _text may be
		// null.
		while ((path = req.getParameter("symbol" + index + "_path")) != null) {
			try {
				final double x = Double
						.parseDouble(getRequiredParameter("symbol" + index + "_x", req));
				final double y = Double
						.parseDouble(getRequiredParameter("symbol" + index + "_y", req));

				final String text = req.getParameter("symbol" + index + "_text");

				// A path with a parent segment is rejected before the prefix is prepended to it.
				if (hasParentSegment(path)) {
					throw new IllegalArgumentException("Invalid parameter: symbol" + index + "_path");
				}

				final CustomSymbol symbol = new CustomSymbol(text, this.symbolsUrlPrefix + path);
				final Image img = symbol.getImage();
				symbol.setPosition(x, y);
				// Centers the image on (x, y) by using half its size, so a 32x20 image gets center
				// (16, 10); without an image the default center stays.
				if (img != null) {
					symbol.setImageCenter((short) (img.getWidth(null) / 2),
							(short) (img.getHeight(null) / 2));
				}

				this.layer.add(symbol);
				++index;
			} catch (final Throwable e) {
				throw new IllegalArgumentException(e.getMessage());
			}
		}
	}

	@Override
	public final void prepareMap(final GeoMap map) throws RaveException {
		// do nothing - can't be configured
	}

	@Override
	public final void unprepareMap(final GeoMap map) {
		this.layer.clear();
	}
}
