/*
 * Holds one projection's CRS and extents as strings, read from a config node, and exposes them as
 * a template model. Besides minX, minY, maxX and maxY, it derives minCoord1/2 and maxCoord1/2,
 * which are the same values in the axis order the CRS uses, so templates can emit either form.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.crs.CrsManager;
import prirotor.misc.ConfigNode;

public final class ProjectionBounds {

	/**
	 * Fetched on the first construction from config and then shared by every instance; the
	 * no-argument constructor does not use it.
	 */
	private static CrsManager crsManager;
	final String crs;
	private String minX;
	private String minY;
	private String maxX;
	private String maxY;
	private String minCoord1;
	private String minCoord2;
	private String maxCoord1;
	private String maxCoord2;

	public ProjectionBounds(@NonNull ConfigNode projConfig) throws ConfigException2, RaveException {
		if (crsManager == null) {
			crsManager = CrsManager.getInstance();
		}
		crs = projConfig.getValue("crs");
		minX = projConfig.getValue("minX");
		minY = projConfig.getValue("minY");
		maxX = projConfig.getValue("maxX");
		maxY = projConfig.getValue("maxY");
		// Example: for a reversed-axis CRS with minX "-180" and minY "-90", minCoord1 becomes
		// "-90" and minCoord2 becomes "-180".
		if (crsManager.isAxesOrderReversed(crs)) {
			minCoord1 = minY;
			minCoord2 = minX;
			maxCoord1 = maxY;
			maxCoord2 = maxX;
		} else {
			minCoord1 = minX;
			minCoord2 = minY;
			maxCoord1 = maxX;
			maxCoord2 = maxY;
		}
	}

	/**
	 * Creates default map projection
	 */
	ProjectionBounds() {
		// The coord fields are set directly in reversed order, with coord1 taking the Y range, and
		// CrsManager is not consulted.
		crs = "EPSG:4326";
		minY = minCoord1 = "-90";
		maxY = maxCoord1 = "90";
		minX = minCoord2 = "-180";
		maxX = maxCoord2 = "180";
	}

	public final @NonNull Map<String,Object> toModel() {
		Map<String, Object> result = new HashMap<>();
		result.put("crs", crs);
		result.put("minX", minX);
		result.put("minY", minY);
		result.put("maxX", maxX);
		result.put("maxY", maxY);
		result.put("minCoord1", minCoord1);
		result.put("minCoord2", minCoord2);
		result.put("maxCoord1", maxCoord1);
		result.put("maxCoord2", maxCoord2);
		return result;
	}
}
