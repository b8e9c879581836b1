/*
 * Converts between integer dataset coordinates and display pixels through the GeoTools
 * MathTransform held in ProjectionParams. Going forward, values are scaled by xFactor_ and
 * yFactor_, axis-swapped if flagged, projected and swapped again if flagged. They are then offset
 * from the top-left geographic origin, scaled to width_ by height_ pixels and, when an up angle is
 * set, rotated about the display centre. The display2dataset methods undo these steps in reverse
 * order. reset derives the origin, extent and rotation from the inherited view state, so it must
 * run after that state changes.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import org.geotools.geometry.DirectPosition2D;
import org.opengis.geometry.DirectPosition;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.crs.CrsTransformer;
import prirotor.crs.impl.CrsManagerImpl;

public final class ProjectedCrsTransformer extends CrsTransformer {

	private static final Logger LOG =
			Logger.get("prirotor.crs.impl.CrsTransformerImpl");

	/**
	 * Top-left corner of the visible geographic area. reset sets x to the centre minus half the
	 * width and y to the centre plus half the height, because pixel rows grow downward.
	 */
	private double originX = 0;
	private double originY = 0;
	private double geoWidth2 = 1;
	private double geoHeight2 = 1;
	private boolean rotated = false;
	private double cosAngle = 1;
	private double sinAngle = 0;
	public final String fromCrs;
	public final String toCrs;

	/**
	 * Clamp limits for projected coordinates before inverse projection, set through
	 * setProjectionBounds; the defaults leave practically any value unchanged.
	 */
	private double minX = Double.NEGATIVE_INFINITY;
	private double minY = Double.NEGATIVE_INFINITY;
	private double maxX = Double.MAX_VALUE;
	private double maxY = Double.MAX_VALUE;

	private ProjectionParams params;

	public ProjectedCrsTransformer(String fromCrs, String toCrs,
			CrsManagerImpl crsManager) throws RaveException {
		this.fromCrs = fromCrs;
		this.toCrs = toCrs;
		params = crsManager.createTransform(fromCrs, toCrs);
	}

	@Override
	public final void setProjectionBounds(double minX, double minY, double maxX, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	@Override
	public final void dataset2display(int[] src, int[] dst) {
		double[] coords = new double[] {src[0] * xFactor_, src[1] * yFactor_};
		forward(coords, coords);

		double x = (coords[0] - originX) * width_ / geoWidth2;
		// With originY 100, projected y 90, height_ 200 and geoHeight2 20, the result is row 100.
		double y = (originY - coords[1]) * height_ / geoHeight2;

		// Rotation is about the display centre: shift the centre to the origin, rotate by the up
		// angle, round, then shift back.
		if (rotated) {
			x -= width_/2;
			y -= height_/2;
			double x2 = cosAngle * x + sinAngle * y;
			double y2 = -sinAngle * x + cosAngle * y;
			dst[0] = (int)(x2 + 0.5) + width_/2;
			dst[1] = (int)(y2 + 0.5) + height_/2;
		} else {
			dst[0] = (int) (x + 0.5);
			dst[1] = (int) (y + 0.5);
		}
	}

	@Override
	public final void dataset2display(PointArray points) {
		int len = points.size();
	 	double[] coords = new double[len*2];
		for (int i = 0; i < len; i++) {
			double x = points.getX(i) * xFactor_;
			double y = points.getY(i) * yFactor_;
			if (params.swapInput) {
				double tmp = x;
				x = y;
				y = tmp;
			}
			coords[i*2+0] = x;
			coords[i*2+1] = y;
		}
		try {
			params.transform.transform(coords, 0, coords, 0, len);
		} catch (Exception e) {
			LOG.error("Projection failed", e);
			return;
		}
		for (int i = 0; i < len; i++) {
			double x = coords[i*2+0];
			double y = coords[i*2+1];
			if (params.swapOutput) {
				double tmp = x;
				x = y;
				y = tmp;
			}
			x = (x - originX) * width_ / geoWidth2;
			y = (originY - y) * height_ / geoHeight2;
			if (rotated) {
				x -= width_/2;
				y -= height_/2;
				double x2 = cosAngle * x + sinAngle * y;
				double y2 = -sinAngle * x + cosAngle * y;
				points.setX(i, (int) (x2 + 0.5) + width_/2);
				points.setY(i, (int) (y2 + 0.5) + height_/2);
			} else {
				points.setX(i, (int) (x + 0.5));
				points.setY(i, (int) (y + 0.5));
			}
		}
	}

	@Override
	public final void display2dataset(int[] src, int[] dst) {
		src[0] -= width_ / 2;
		src[1] -= height_ / 2;
		// Applies the inverse of the forward rotation around the centre. src is shifted in place,
		// so the caller's array no longer holds the display point afterwards.
		double x = cosAngle * src[0] - sinAngle * src[1] + width_/2;
		double y = sinAngle * src[0] + cosAngle * src[1] + height_/2;

		x = x * geoWidth2 / width_ + originX;
		y = originY - y * geoHeight2 / height_;

		double[] coords = new double[] {x, y};
		reverse(coords, coords);
		dst[0] = (int) (coords[0] / xFactor_);
		dst[1] = (int) (coords[1] / yFactor_);
	}

	private static double clamp(double val, double min, double max) {
		if (val < min) {
			return min;
		} else if (val > max) {
			return max;
		} else {
			return val;
		}
	}

	@Override
	public final void display2dataset(PointArray points) {
		int len = points.size();
		double[] coords = new double[len*2];
		for (int i = 0; i < len; i++) {
			int x = points.getX(i) - width_ / 2;
			int y = points.getY(i) - height_ / 2;
			double x2 = cosAngle * x - sinAngle * y + width_/2;
			double y2 = sinAngle * x + cosAngle * y + height_/2;
			x2 = x2 * geoWidth2 / width_ + originX;
			y2 = originY - y2 * geoHeight2 / height_;

			// Clamping keeps the inverse transform within the limits set by setProjectionBounds.
			x2 = clamp(x2, this.minX, this.maxX);
			y2 = clamp(y2, this.minY, this.maxY);
			if (params.swapOutput) {
				double tmp = x2;
				x2 = y2;
				y2 = tmp;
			}
			coords[i*2+0] = x2;
			coords[i*2+1] = y2;
		}

		try {
			// Unlike the forward batch, a failing inverse throws here instead of leaving the
			// points unchanged.
			params.transform.inverse().transform(coords, 0, coords, 0, len);
		} catch (Exception e) {
			throw new RuntimeException("Inverse projection failed");
		}
		for (int i = 0; i < len; i++) {
			double x = coords[i*2+0];
			double y = coords[i*2+1];
			if (params.swapInput) {
				double tmp = x;
				x = y;
				y = tmp;
			}
			points.setX(i, (int) (x / xFactor_));
			points.setY(i, (int) (y / yFactor_));
		}
	}

	@Override
	public final void getBounds(int[] rect) {
		// Samples the four corners and the four edge midpoints, because a projected rectangle's
		// edges may curve. rect is replaced in place by the bounding box of those eight dataset
		// points.
		int centerX = (rect[0] + rect[2]) / 2;
		int centerY = (rect[1] + rect[3]) / 2;

		PointArray points = new PointArray(2, 8);
		points.setX(0, rect[0]);
		points.setY(0, rect[1]);
		points.setX(1, rect[2]);
		points.setY(1, rect[1]);
		points.setX(2, rect[2]);
		points.setY(2, rect[3]);
		points.setX(3, rect[0]);
		points.setY(3, rect[3]);
		points.setX(4, centerX);
		points.setY(4, rect[1]);
		points.setX(5, rect[2]);
		points.setY(5, centerY);
		points.setX(6, centerX);
		points.setY(6, rect[3]);
		points.setX(7, rect[0]);
		points.setY(7, centerY);

		display2dataset(points);

		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		for (int i = 0; i < 8; i++) {
			int x = points.getX(i);
			int y = points.getY(i);
			if (x < minX) {
				minX = x;
			}
			if (x > maxX) {
				maxX = x;
			}
			if (y < minY) {
				minY = y;
			}
			if (y > maxY) {
				maxY = y;
			}
		}

		rect[0] = minX;
		rect[1] = minY;
		rect[2] = maxX;
		rect[3] = maxY;
	}

	@Override
	public final void reset() {
		geoWidth2 = getGeoWidth();
		geoHeight2 = getGeoHeight();
		originX = getGeoCenterX() - getGeoWidth() / 2.;
		originY = getGeoCenterY() + getGeoHeight() / 2.;
		width_ = width_;
		height_ = height_;
		// The up angle is in degrees. A zero angle skips the rotation branch forward, while
		// display2dataset always rotates, which with cos 1 and sin 0 is the identity.
		rotated = getUp() != 0.;
		cosAngle = Math.cos(getUp() * (Math.PI / 180.));
		sinAngle = Math.sin(getUp() * (Math.PI / 180.));
	}

	@Override
	public final void forward(double[] coords_in, double[] coords_out) {
		double x = coords_in[0];
		double y = coords_in[1];
		if (params.swapInput) {
			double tmp = x;
			x = y;
			y = tmp;
		}
		DirectPosition position;
		try {
			DirectPosition2D point2d = new DirectPosition2D(x, y);
			// On failure it logs and returns without writing coords_out, which keeps its previous
			// contents.
			position = params.transform.transform(point2d, null);
		} catch (Exception e) {
			LOG.error("Projection failed", e);
			return;
		}
		x = position.getOrdinate(0);
		y = position.getOrdinate(1);
		if (params.swapOutput) {
			double tmp = x;
			x = y;
			y = tmp;
		}
		coords_out[0] = x;
		coords_out[1] = y;
	}

	@Override
	public final void reverse(double[] coords_in, double[] coords_out) {
		double x = coords_in[0];
		double y = coords_in[1];
		x = clamp(x, this.minX, this.maxX);
		y = clamp(y, this.minY, this.maxY);
		if (params.swapOutput) {
			double tmp = x;
			x = y;
			y = tmp;
		}
		DirectPosition position;
		try {
			DirectPosition2D point2d = new DirectPosition2D(x, y);
			position = params.transform.inverse().transform(point2d, null);
		} catch (Exception e) {
			throw new RuntimeException("Inverse projection failed");
		}
		x = position.getOrdinate(0);
		y = position.getOrdinate(1);
		if (params.swapInput) {
			double tmp = x;
			x = y;
			y = tmp;
		}
		coords_out[0] = x;
		coords_out[1] = y;
	}

	@Override
	public final double nominalLengthFactor() {
		// Ratio of the two length fields, which is 1 by default.
		return params.lengthNumerator / params.lengthDenominator;
	}
}
