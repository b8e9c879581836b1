/*
 * Map rendering job for WMS GetMap requests. readRequest parses layers, width and height, CRS,
 * bbox and background into fields. prepareMap2 applies those fields to a GeoMap: size, CRS, center
 * and extent from the bounds, and optionally a restricted set of visible layers. unprepareMap2
 * restores the visibility recorded by layerSelector. readRequest must run before prepareMap2,
 * which reads the fields it fills. The bounds parser, fixed by version at construction, decides
 * whether the CRS comes from SRS or CRS and whether the axes are swapped.
 */
package prirotor.server.impl;

import java.awt.Color;
import java.awt.Dimension;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.map.GeoMap;

public final class WmsGetMapJob extends MapJob {

	private final Logger LOGGER = LogManager.getLogger("prirotor.server.mapmodule.wms.WmsGetMapJob");
	private Dimension size;
	private DoubleBounds bounds;
	/**
	 * Inclusive upper limit in pixels, checked separately against width and height.
	 */
	private final int maxSize;
	private String crs;
	private String[] layers;
	private boolean allLayers;
	private final LayerState layerSelector = new LayerState();
	private final CrsBboxParserBase boundsParser;

	public WmsGetMapJob(@NonNull String id, @NonNull HttpServletRequest req, @NonNull String version, int maxImageSide) {
		super(id, req);
		boundsParser = CrsBboxParserBase.forVersion(version);
		this.maxSize = maxImageSide;
	}

	@Override
	public final void prepareMap2(@NonNull GeoMap geomap) throws RaveException {

		geomap.setWidth(size.width);
		geomap.setHeight(size.height);
		geomap.setCrs(crs);

		// Example: bounds from (10,20) to (30,60) give a center of (20,40) and an extent of 20 by
		// 40.
		Point2 geoCenter = new Point2(
				(bounds.maxPoint.x + bounds.minPoint.x) / 2,
				(bounds.maxPoint.y + bounds.minPoint.y) / 2);
		TileSize geoExtent = new TileSize(
				bounds.maxPoint.x - bounds.minPoint.x,
				bounds.maxPoint.y - bounds.minPoint.y);
		geomap.setAdaptiveProjection(false);
		geomap.setGeoCenter(geoCenter.x, geoCenter.y);
		geomap.setGeoSize(geoExtent.width, geoExtent.height);
		geomap.setUp(0);
		if (!allLayers) {
			try {
				layerSelector.showOnlyLayers(geomap, layers);
			} catch (RaveException e) {
				// Only the message of the RaveException is kept, so callers see a plain argument
				// error.
				throw new IllegalArgumentException(e.getMessage());
			}
		}

		// The guard skips building these strings and querying the geo bounds when trace logging is
		// off.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Map parameters: geoCenter = " + geoCenter + ", geoSize = " + geoExtent + ", crs = " + crs);
			double[] geoBounds = new double[4];
			geomap.getGeoBounds(geoBounds);
			LOGGER.trace("Map geo bounds: " + geoBounds[0] + "," + geoBounds[1] + "," +
					geoBounds[2] + "," + geoBounds[3]);
		}
	}

	@Override
	public final void readRequest(@NonNull HttpServletRequest req) throws IllegalArgumentException {

		String layerIds = req.getParameter("LAYERS");
		if (layerIds == null) {
			throw new IllegalArgumentException("Missing parameter: LAYERS");
		}
		layers = layerIds.split(",");
		// "_All_" anywhere in the list, as in "roads,_All_", selects all layers, and
		// showOnlyLayers is skipped.
		allLayers = containsAllLayers();

		String widthStr = req.getParameter("WIDTH");
		if (widthStr == null) {
			throw new IllegalArgumentException("Missing parameter: WIDTH");
		}
		String heightStr = req.getParameter("HEIGHT");
		if (heightStr == null) {
			throw new IllegalArgumentException("Missing parameter: HEIGHT");
		}
		try {
			// Non-numeric values are rejected here; the range is checked only after the bbox has
			// been parsed.
			size = new Dimension(Integer.parseInt(widthStr), Integer.parseInt(heightStr));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(e.getMessage());
		}

		// The parameter is "SRS" before 1.3.0 and "CRS" otherwise; the raw string is kept for
		// geomap.setCrs, while parseBounds reads the CRS itself.
		String paramName = boundsParser.axisParameterName;
		crs = req.getParameter(paramName);
		if (crs == null) {
			throw new IllegalArgumentException("Missing parameter: " + paramName);
		}

		bounds = boundsParser.parseBounds(req);
		LOGGER.trace("Bounds from parameters " + bounds);
		// Example: with maxSize 2048, a size of 2048 by 1 passes, while 2049 by 100 or 0 by 100 is
		// rejected; bbox errors surface before size errors.
		if (size.width <= maxSize && size.height <= maxSize && size.width > 0 && size.height > 0) {
			String isTransparent = req.getParameter("TRANSPARENT");
			// TRANSPARENT "TRUE" in any case, or "1", takes precedence over BGCOLOR and yields a
			// fully transparent color. Invalid BGCOLOR text makes Color.decode throw
			// NumberFormatException, which is a subclass of IllegalArgumentException.
			if (isTransparent != null && ("TRUE".equalsIgnoreCase(isTransparent) || "1".equals(isTransparent))) {
				this.setColor(PlatformFacade.makeColor(0, 0, 0, 0));
			} else {
				String rgb = req.getParameter("BGCOLOR");
				if (rgb != null) {
					this.setColor(Color.decode(rgb));
				}
			}
		} else {
			throw new IllegalArgumentException("Too large or negative size map requested");
		}
	}

	private boolean containsAllLayers() {
		for (String layer : layers) {
			if (layer.equals("_All_")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void unprepareMap2(@NonNull GeoMap geomap) {
		layerSelector.restore(geomap);
	}
}
