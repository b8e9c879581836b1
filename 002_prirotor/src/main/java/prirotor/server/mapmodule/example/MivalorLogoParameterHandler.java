/*
 * Places one symbol, made of a text label and an image, on its own map layer and moves it to the
 * coordinates sent with each request. initMap builds the symbol once from configuration,
 * readParameters stores the request's ix and iy values in fields, and prepareMap copies them onto
 * the symbol. The position fields are instance state shared between these calls, so initMap must
 * run before prepareMap, and readParameters before prepareMap on each request.
 */
package prirotor.server.mapmodule.example;

import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import prirotor.RaveException;
import prirotor.map.CustomLayer;
import prirotor.map.GeoMap;
import prirotor.map.geoobjects.CustomSymbol;
import prirotor.server.mapmodule.ParameterHandler;

/**
 * Draws a logo symbol at the specified location. Can be configured with the
 * "symbolUrl" config parameter.
 */
public final class MivalorLogoParameterHandler implements ParameterHandler {

	/**
	 * Fallback image for a missing or malformed "symbolUrl", resolved on the classpath relative to
	 * ParameterHandler; it is null if the resource cannot be found.
	 */
	private static final URL defaultSymbolUrl = ParameterHandler.class
			.getResource("/prirotor/res/i_small.gif");

	private double symbolX;
	private double symbolY;
	private CustomSymbol logoSymbol;

	@Override
	public final void initMap(final GeoMap map, final Properties configuration) {
		final CustomLayer layer = new CustomLayer();

		URL symbolUrl = null;
		final String symbolUrlStr = configuration.getProperty("symbolUrl");
		// A malformed URL is swallowed and leaves symbolUrl null, so it falls through to the
		// default below.
		if (symbolUrlStr != null) {
			try {
				symbolUrl = new URL(symbolUrlStr);
			} catch (@SuppressWarnings("unused") final MalformedURLException ignored) {
			}
		}
		if (symbolUrl == null) {
			symbolUrl = defaultSymbolUrl;
		}
		BufferedImage img;
		// Any failure while reading leaves img null, so the symbol is built with a null image
		// instead of initMap failing.
		try {
			img = ImageIO.read(symbolUrl);
		} catch (@SuppressWarnings("unused") final Throwable ignored) {
			img = null;
		}

		String text = configuration.getProperty("text");
		if (text == null) {
			text = "Hello!";
		}
		this.logoSymbol = new CustomSymbol(text, img);

		layer.add(this.logoSymbol);

		map.addLayer(layer);
	}

	private static String getRequiredParameter(final String name, final HttpServletRequest request)
			throws IllegalArgumentException {
		final String value = request.getParameter(name);
		if (value == null) {
			throw new IllegalArgumentException("Missing parameter: " + name);
		}
		return value;
	}

	@Override
	public final void readParameters(final HttpServletRequest req) throws IllegalArgumentException {
		// Both values are parsed before either field is written, so a bad request leaves the
		// previous position unchanged; any failure, such as a NumberFormatException for ix=abc, is
		// rethrown as IllegalArgumentException with the original message.
		try {
			final double x = Double.parseDouble(getRequiredParameter("ix", req));
			final double y = Double.parseDouble(getRequiredParameter("iy", req));
			this.symbolX = x;
			this.symbolY = y;
		} catch (final Throwable e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public final void prepareMap(final GeoMap map) throws RaveException {
		// Depends on logoSymbol having been created by initMap.
		this.logoSymbol.setPosition(this.symbolX, this.symbolY);
	}

	@Override
	public final void unprepareMap(final GeoMap map) {
		// do nothing - nothing to do
	}
}
