/*
 * Turns the query parameters of one map-image request into a view of a shared GeoMap, and takes
 * that view away again afterwards. readRequest parses and checks the parameters into fields.
 * prepareMap2 writes those fields to the map in map units, and unprepareMap2 restores the layer
 * visibility and rotation that prepareMap2 changed. The layerFilter object links prepareMap2 to
 * unprepareMap2, so both must be called on the same map.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.map.GeoMap;

/**
 * Parses GetMap parameters and applies them to a shared GeoMap while rendering; unprepareMap2
 * undoes the layer filtering and the rotation.
 */
public final class GetMapRequest extends MapJob {
	private int width;

	private int height;

	private double geoCenterX;

	private double geoCenterY;

	/**
	 * Double.MAX_VALUE marks a geow or geoh that was not given; readRequest ensures that at least
	 * one of the two holds a real value.
	 */
	private double geoWidth;

	private double geoHeight;

	/**
	 * Integer.MAX_VALUE marks an absent rotation parameter, in which case prepareMap2 leaves the
	 * map's rotation alone.
	 */
	private int rotation;

	@Nullable
	private String[] layers;

	private final LayerState layerFilter = new LayerState();

	/**
	 * Request coordinates and sizes are divided by this factor to get map units.
	 */
	private final double coordFactor;

	private final int maxDimension;

	public GetMapRequest(@NonNull final MapProducerInfo info, @NonNull final HttpServletRequest request, final int maxDimension) {
		super(info.imageFormat, request);
		coordFactor = info.coordFactor;
		setColor(info.background);
		this.maxDimension = maxDimension;
	}

	@Override
	public final void prepareMap2(@NonNull final GeoMap map) throws RaveException {
		map.setWidth(width);
		map.setHeight(height);
		// Example: with coordFactor 1000, geox=5000 becomes a map center x of 5.0.
		map.setGeoCenterX(geoCenterX / coordFactor);
		map.setGeoCenterY(geoCenterY / coordFactor);

		// Both sizes given sets width and height together, and only one given sets that dimension
		// alone; readRequest already rejects the case where both are absent.
		if (geoWidth != Double.MAX_VALUE && geoHeight != Double.MAX_VALUE) {
			map.setGeoSize(geoWidth / coordFactor, geoHeight / coordFactor);
		} else if (geoWidth != Double.MAX_VALUE) {
			map.setGeoWidth(geoWidth / coordFactor);
		} else if (geoHeight != Double.MAX_VALUE) {
			map.setGeoHeight(geoHeight / coordFactor);
		} else {
			throw new RaveException("Missing parameter geow or geoh");
		}

		if (rotation != Integer.MAX_VALUE) {
			map.setUp(rotation);
		}

		if (layers != null) {
			layerFilter.showOnlyLayers(map, layers);
		}
	}

	@Override
	public final void readRequest(@NonNull final HttpServletRequest request) throws IllegalArgumentException {
		try {
			// These four are required; all absent ones are gathered first so that one error names
			// each of them, e.g. missing geox and width gives the message "geox, width".
			final String[] reqParams = new String[] { "geox", "geoy", "width", "height" };
			final Map<String, String> paramMap = new HashMap<>();
			StringBuilder missingParams = null;

			for (final String paramName : reqParams) {
				final String paramValue = request.getParameter(paramName);

				if (paramValue == null) {
					if (missingParams == null) {
						missingParams = new StringBuilder();
						missingParams.append(paramName);
					} else {
						missingParams.append(", ").append(paramName);
					}
				} else {
					paramMap.put(paramName, paramValue);
				}
			}

			if (missingParams != null) {
				throw new ServletException(missingParams.toString());
			}

			geoCenterX = Double.parseDouble(paramMap.get("geox"));
			geoCenterY = Double.parseDouble(paramMap.get("geoy"));
			width = Integer.parseInt(paramMap.get("width"));
			height = Integer.parseInt(paramMap.get("height"));
		} catch (final Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}

		final String rotationStr = request.getParameter("rotation");

		try {
			if (rotationStr == null) {
				rotation = Integer.MAX_VALUE;
			} else {
				rotation = Integer.parseInt(rotationStr);
			}
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException(e.getMessage());
		}

		final String geoWidthStr = request.getParameter("geow");
		final String geoHeightStr = request.getParameter("geoh");
		final String name = request.getParameter("format");

		if (name != null) {
			setName(name);
		}

		final String layersStr = request.getParameter("layers");

		// Checked after parsing so that width and height hold the request values; with
		// maxDimension 2048, width=3000 or height=0 is rejected.
		if (width > maxDimension || height > maxDimension || width <= 0 || height <= 0) {
			throw new IllegalArgumentException("Too large or negative size map requested");
		}

		if (geoWidthStr == null && geoHeightStr == null) {
			throw new IllegalArgumentException("Missing parameter geow or geoh");
		}

		try {
			// An absent size becomes the Double.MAX_VALUE sentinel that prepareMap2 tests for.
			geoWidth = geoWidthStr == null ? Double.MAX_VALUE : Double.parseDouble(geoWidthStr);
			geoHeight = geoHeightStr == null ? Double.MAX_VALUE : Double.parseDouble(geoHeightStr);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException(e.getMessage());
		}

		if (layersStr != null) {
			// Layer names are separated by semicolons, so "roads;water" gives two names; trailing
			// empty entries are dropped by split.
			layers = layersStr.split(";");
		}

		final String colorStr = request.getParameter("background");

		if (colorStr != null) {
			try {
				// A background parameter overrides the producer's default color set in the
				// constructor.
				setColor(StyleParser.parseColor(colorStr));
			} catch (final Exception e) {
				throw new IllegalArgumentException(e.getMessage());
			}
		}
	}

	@Override
	public final void unprepareMap2(@NonNull final GeoMap map) {
		// Must run after each render, or the layer filter and the rotation would carry over to later
		// requests on the same map.
		layerFilter.restore(map);
		map.setUp(0);
	}
}
