package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

/** Tile settings. */
public final class GridSettings {

	/** X-coordinate of the origin of top-level tiles. */
	public double originX;

	/** Y-coordinate of the origin of top-level tiles. */
	public double originY;

	/** Nominal to meter conversion factor. */
	public double nominalToMeter;

	/** Pixel width of a tile. */
	public int tileWidthPix;

	/** Pixel height of a tile. */
	public int tileHeightPix;

	/** Copyright text. */
	public @NonNull String copyright;

	/** Geographic width of tiles for each zoom step.*/
	public final @NonNull double[] tileWidthGeo;

	/** Geographic height of tiles for each zoom step.*/
	public final @NonNull double[] tileHeightGeo;

	/** GeoMap projection. */
	public @NonNull String projection;

	/** GeoMap CRS. */
	private @NonNull String crs;

	/** Creates grid settings parsing input from config node. */
	public GridSettings(@NonNull ConfigNode node, @NonNull double[] tileWidthGeo, @NonNull double[] tileHeightGeo) throws NumberFormatException, ConfigException2 {

		// The arrays are kept by reference, not copied; both are indexed by zoom step and should
		// have the same length.
		this.tileWidthGeo = tileWidthGeo;
		this.tileHeightGeo = tileHeightGeo;

		// Missing or malformed numeric values make parsing throw NumberFormatException.
		this.originX = Double.parseDouble(node.getValue("originX"));
		this.originY = Double.parseDouble(node.getValue("originY"));
		this.nominalToMeter = Double.parseDouble(node.getValue("nominalToMeter"));
		this.tileWidthPix = Integer.parseInt(node.getValue("tileWidthPix"));
		this.tileHeightPix = Integer.parseInt(node.getValue("tileHeightPix"));
		this.copyright = node.getValue("copyright", "");

		// An absent CRS yields an empty string, which maps to the "carre" projection.
		this.crs = ServerUtils.getValueOrDefault(node.getSubNode("GeoMap"), "crs", "");
		this.projection = projectionOf(crs);
	}

	/** Creates grid settings. */
	public GridSettings(double originX, double originY, double nominalToMeter, int tileWidthPix, int tileHeightPix,
			@NonNull double[] tileWidthGeo, @NonNull double[] tileHeightGeo, @NonNull String copyright, @NonNull String crs) throws NumberFormatException {

		this.originX = originX;
		this.originY = originY;

		this.nominalToMeter = nominalToMeter;
		this.tileWidthPix = tileWidthPix;
		this.tileHeightPix = tileHeightPix;

		this.tileWidthGeo = tileWidthGeo;
		this.tileHeightGeo = tileHeightGeo;

		this.copyright = copyright;
		this.crs = crs;
		this.projection = projectionOf(crs);
	}

	/** Returns projection name corresponding to CRS code. */
	private static @NonNull String projectionOf(@NonNull String crs) {

		// Only this exact CRS code selects "mercator"; every other value, including empty, gives
		// "carre".
		if ("EPSG:900913".equals(crs)) {
			return "mercator";
		}
		return "carre";
	}
}
