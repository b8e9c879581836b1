/*
 * Converts distances between meters and a unit chosen by an index into a factor table, and tests
 * points and boxes for overlap. Unit 0 is treated as geographic: there latitudeCosine scales
 * east-west spans by the cosine of the latitude, while every other unit returns 1.
 */
package prirotor.server.impl;

public final class GeoMath {
	/**
	 * Each factor is meters per unit, as toMeters shows; the unit code indexes this table
	 * directly.
	 */
	private static final double[] unitFactors = new double[] { 
		111195.08372419141, 1 , 0.3048
	};
	final double scale;
	final int unitIndex; 
	private final boolean geographic; 

	private GeoMath(boolean geographic, int unitCode) {
		this.unitIndex = unitCode;
		this.geographic = geographic;
		this.scale = unitFactors[unitCode];
	}

	public GeoMath(int unitCode) {
		this(unitCode == 0, unitCode);
	}

	public static double metersToUnit(double distance, int unitCode) {
		return distance / unitFactors[unitCode];
	}

	public static double unitToMeters(double distance, int unitCode) {
		return distance * unitFactors[unitCode];
	}
	
	public final double latitudeCosine(double middleLatitude) {
		if (geographic) return Math.cos(Math.PI * middleLatitude/180);
		return 1.0d;
	}
	
	public final double fromMeters(double distanceInMeters) {
		return distanceInMeters / unitFactors[unitIndex];
	}

	public final double toMeters(double distanceInUnit) {
		return distanceInUnit * unitFactors[unitIndex];
	}
	
	public static boolean intersects(double px, double py,
			double xMin, double yMin, double xMax, double yMax) {
		// Bounds are inclusive, so a point on an edge counts.
		if (px < xMin || px > xMax || py < yMin || py > yMax) return false;
		return true;
	}

	public static boolean intersectsBox(double[] a, double[] b) {
		// Boxes are laid out as [xMin, yMin, xMax, yMax]; boxes that only share an edge do not
		// intersect.
		if (a[0] >= b[2] || a[2] <= b[0] || a[1] >= b[3] || a[3] <= b[1]) return false;
		return true;
	}
}
