package prirotor.misc;

import prirotor.PointArray;
import prirotor.geometry.PointArray2D;

/**
 * <code>CoordinateTransformer</code> provides transformations between
 * different spaces: between dataset and display coordinates and between geo
 * and display coordinates.
 */
public abstract class CoordinateTransformer {

	private double geoCenterX = 0;

	private double geoCenterY = 0;

	private double geoHeight = 0;

	private double geoWidth = 0;

	protected int width_ = 100;

	protected int height_ = 100;

	private double pixelScale;

	protected double xFactor_;

	protected double yFactor_;

	private double up;

	private double pitch = 90;

	/** Transforms the given point from dataset to display. */
	public abstract void dataset2display(int[] input, int[] output);

	/** Transforms the given point from display to dataset. */
	public abstract void display2dataset(int[] input, int[] output);

	/** Returns the rectangle of the display in display coordinates. */
	public final void getDisplayRect(int[] result) {
		result[0] = 0;
		result[1] = 0;
		result[2] = getWidth();
		result[3] = getHeight();
	}

	/** Returns the bounds of the display in geo coordinates. */
	public final void getBounds(double[] result) {
		// getBounds(int[]) rewrites temp in place, turning the display rect into dataset bounds
		// (min x, min y, max x, max y) before they are scaled to geo units.
		int[] temp = new int[4];
		getDisplayRect(temp);
		getBounds(temp);
		result[0] = temp[0] * xFactor_;
		result[1] = temp[1] * yFactor_;
		result[2] = temp[2] * xFactor_;
		result[3] = temp[3] * yFactor_;
	}

	/** Transforms the given point from geo to display coordinates. */
	public final void geo2display(double[] input, int[] output) {
		int[] temp = new int[2];
		// Geo to dataset divides by the factor, and the int cast truncates toward zero. For
		// example, 10.75 with a factor of 0.25 gives 43.
		temp[0] = (int) (input[0] / xFactor_);
		temp[1] = (int) (input[1] / yFactor_);
		dataset2display(temp, output);
	}

	/** Transforms the given point from geo to display coordinates. */
	public final void geo2display(double[] input, PointArray output) {
		// Input holds interleaved x,y pairs, so an odd trailing value is ignored.
		int count = input.length / 2;
		output.resize(count);

		for (int i = 0; i < count; i++) {
			output.setX(i, (int) (input[i * 2] / xFactor_));
			output.setY(i, (int) (input[i * 2 + 1] / yFactor_));
		}

		// Output first holds dataset values, which are then converted to display in place.
		dataset2display(output);
	}

	/** Transforms the given points from geo to display coordinates. */
	public final void geo2display(PointArray2D input, PointArray output) {
		int size = input.size();
		// The dimension is forced to 2 so the flat array holds plain x,y pairs.
		output.setDimension(2);
		output.resize(size);

		for (int i = 0; i < size; i++) {
			output.setX(i, (int) (input.getX(i) / xFactor_));
			output.setY(i, (int) (input.getY(i) / yFactor_));
		}

		dataset2display(output);
	}

	/** Transforms the given point from display to geo coordinates. */
	public final void display2geo(int[] input, double[] output) {
		int[] temp = new int[2];
		display2dataset(input, temp);
		output[0] = temp[0] * xFactor_;
		output[1] = temp[1] * yFactor_;
	}

	/** Forward projects the given point in map projection. */
	public void forward(double[] input, double[] output) {
		output[0] = input[0];
		output[1] = input[1];
	}

	/** Reverse transforms the given point in map projection. */
	public void reverse(double[] input, double[] output) {
		output[0] = input[0];
		output[1] = input[1];
	}

	public final double getGeoCenterX() {
		return geoCenterX;
	}

	public final double getGeoCenterY() {
		return geoCenterY;
	}

	public final double getGeoWidth() {
		return geoWidth;
	}

	public final double getGeoHeight() {
		return geoHeight;
	}

	public final int getWidth() {
		return width_;
	}

	public final int getHeight() {
		return height_;
	}

	public final double getUp() {
		return up;
	}

	public final double getPitch() {
		return pitch;
	}

	public final int getScale() {
		// The result is truncated to int. For example, a geoHeight of 1000 with a pixelScale of
		// 0.5 and a height of 100 gives 20.
		return (int) (getGeoHeight() / (pixelScale * height_));
	}

	protected double getXFactor() {
		return xFactor_;
	}

	protected double getYFactor() {
		return yFactor_;
	}

	public final void setTransform(double geoLon, double geoLat,
			double geoWidth, double geoHeight, int width, int height,
			double xFactor, double yFactor, double up, double pitch,
			double pixelScale) {

		this.geoCenterX = geoLon;
		this.geoCenterY = geoLat;
		this.geoHeight = geoHeight == 0 ? 1 / xFactor : geoHeight;
		this.geoWidth = geoWidth == 0 ? 1 / yFactor : geoWidth;
		// Zero sizes are replaced by 1 so divisions by the height, as in getScale, never divide by
		// zero.
		this.width_ = width == 0 ? 1 : width;
		this.height_ = height == 0 ? 1 : height;
		this.pixelScale = pixelScale;

		xFactor_ = xFactor;
		yFactor_ = yFactor;
		this.up = up;
		this.pitch = pitch;

		// reset runs only after every field is assigned, so subclasses recompute from a complete
		// set of values.
		reset();
	}

	/** Reset all transform parameters to current values. */
	protected abstract void reset();

	/** Transforms the given points from dataset to display. */
	public void dataset2display(PointArray points) {
		int[] temp = points.getArray();
		int dim = points.getDimension();
		int max = points.size() * dim;

		int[] buf = new int[2];

		// Stepping by dim leaves any coordinates beyond x,y untouched. buf is passed as both input
		// and output, so implementations must allow the two to be the same array.
		for (int i = 0; i < max; i += dim) {
			buf[0] = temp[i];
			buf[1] = temp[i + 1];

			dataset2display(buf, buf);

			temp[i] = buf[0];
			temp[i + 1] = buf[1];
		}
	}

	/** Transforms the given points from display to dataset. */
	public void display2dataset(PointArray points) {
		int[] temp = points.getArray();
		int dim = points.getDimension();
		int max = points.size() * dim;

		int[] buf = new int[2];

		for (int i = 0; i < max; i += dim) {
			buf[0] = temp[i];
			buf[1] = temp[i + 1];

			display2dataset(buf, buf);

			temp[i] = buf[0];
			temp[i + 1] = buf[1];
		}
	}

	/** Given a rect in display coordinates returns the bounds in dataset. */
	public void getBounds(int[] result) {
		int[] corner1 = new int[2];
		int[] corner2 = new int[2];
		int[] result1 = new int[4];

		// The transform need not keep the rectangle axis-aligned, so all four corners are mapped
		// and the min/max over them gives the enclosing box.
		display2dataset(new int[] { result[0], result[1] }, corner1);
		display2dataset(new int[] { result[2], result[3] }, corner2);
		result1[0] = Math.min(corner1[0], corner2[0]);
		result1[1] = Math.min(corner1[1], corner2[1]);
		result1[2] = Math.max(corner1[0], corner2[0]);
		result1[3] = Math.max(corner1[1], corner2[1]);

		display2dataset(new int[] { result[0], result[3] }, corner1);
		display2dataset(new int[] { result[2], result[1] }, corner2);
		result[0] = Math.min(result1[0], Math.min(corner1[0], corner2[0]));
		result[1] = Math.min(result1[1], Math.min(corner1[1], corner2[1]));
		result[2] = Math.max(result1[2], Math.max(corner1[0], corner2[0]));
		result[3] = Math.max(result1[3], Math.max(corner1[1], corner2[1]));
	}

	/** The nominal length factor at the projection center. */
	public double nominalLengthFactor() {
		return 1;
	}

	/** Sets the bounds of a map projection. Does nothing by default. */
	public void setProjectionBounds(double x_upperleft, double y_upperleft,
			double x_lowerright, double y_lowerright) {
	}

}
