/*
 * Converts integer dataset coordinates to screen pixels and back using only scaling and
 * translation, with no rotation. reset() takes the center, size and axis factors from the
 * superclass and turns them into an integer top-left origin, the view and geo extents, and a pixel
 * offset. All four conversion methods read only these fields, so their results follow whatever
 * reset() last computed. Display y grows downward while dataset y grows upward, so y is measured
 * downward from originY.
 */
package prirotor.webmap.internal;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

public final class AxisAlignedTransformer extends CoordinateTransformer {
	private int originX = 0;
	private int originY = 0;
	private int viewWidth = 1;
	private long geoWidthUnits = 1;
	private int viewHeight = 1;
	private long geoHeightUnits = 1;
	
	private int offsetX, offsetY;
	
	protected final void reset() {
		double cx = (getGeoCenterX() / getXFactor());
		double cy = (getGeoCenterY() / getYFactor());
		
		double w = (getGeoWidth() / getXFactor());
		double h = (getGeoHeight() / getYFactor());
		
		// x is the left edge and y the top edge of the visible geo rectangle; for example, cx =
		// 100 and w = 50 give x = 75.
		double x = cx - w / 2d;
		double y = cy + h / 2d;
		
		originX = (int) Math.floor(x);
		viewWidth = getWidth();
		// The cast truncates, so w = 49.8 gives 49 units.
		geoWidthUnits = (int) w;
		
		viewHeight = getHeight();
		geoHeightUnits = (int) h;
		originY = (int) Math.floor(y);
		
		// The zero guards keep the divisions below and in the conversion methods from dividing by
		// zero.
		if (geoWidthUnits == 0) geoWidthUnits = 1;
		if (geoHeightUnits == 0) geoHeightUnits = 1;
		
		// The sub-unit fraction that was lost when the origin was floored is turned into a pixel
		// offset, so the view stays put.
		offsetX = (int) ((Math.floor(x) - x) * viewWidth / geoWidthUnits);
		// For y the lost fraction is y - floor(y), because display y runs the other way. For
		// example, x = 74.6 with 200 pixels over 50 units gives offsetX = (int)(-0.6 * 4) = -2.
		offsetY = (int) (((y) - Math.floor(y)) * viewHeight / geoHeightUnits);
		
		// The dataset conversions divide by viewWidth and viewHeight, so zero sizes are raised to
		// 1 here; the offsets above were computed with the raw sizes.
		if (viewWidth == 0) viewWidth = 1;
		if (viewHeight == 0) viewHeight = 1;
	}
	
	public final void dataset2display(int[] geo, int[] disp) {
		disp[0] = toDisplayX(geo[0]);
		disp[1] = toDisplayY(geo[1]);
	}
	
	public final void display2dataset(int[] disp, int[] geo) {
		geo[0] = toDatasetX(disp[0]);
		geo[1] = toDatasetY(disp[1]);
	}
	
	/**
	 * Converts in place. Each point takes getDimension() ints in the backing array, and only its
	 * first two (x, y) are rewritten.
	 */
	public final void dataset2display(PointArray array) {
		int[] data = array.getArray();
		int dim = array.getDimension();
		int s = array.size() * dim;
		
		for (int i = 0; i < s; i += dim) {
			data[i] = toDisplayX(data[i]);
			data[i + 1] = toDisplayY(data[i + 1]);
		}
	}
	
	public final void display2dataset(PointArray array) {
		int[] data = array.getArray();
		int dim = array.getDimension();
		int s = array.size() * dim;
		
		for (int i = 0; i < s; i += dim) {
			data[i] = toDatasetX(data[i]);
			data[i + 1] = toDatasetY(data[i + 1]);
		}
	}
	
	private final int toDisplayX(int x) {
		// The long cast keeps the product from overflowing int before the division. For example,
		// origin 74 with 200 pixels over 50 units maps x = 80 to 6 * 200 / 50 = 24, plus offsetX.
		return (int) ((long) (x - originX) * viewWidth / geoWidthUnits) + offsetX;
	}
	
	private final int toDisplayY(int y) {
		return (int) ((long) (originY - y) * viewHeight / geoHeightUnits) + offsetY;
	}
	
	private final int toDatasetX(int x) {
		// This is the inverse of toDisplayX up to integer truncation; because geoWidthUnits is
		// long, the product is computed in long.
		return (int) ((x - offsetX) * geoWidthUnits / viewWidth) + originX;
	}
	
	private final int toDatasetY(int y) {
		return originY - (int) ((y - offsetY) * geoHeightUnits / viewHeight);
	}
}
