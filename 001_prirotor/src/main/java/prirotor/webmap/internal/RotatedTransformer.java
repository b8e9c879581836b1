/*
 * Maps dataset coordinates to screen pixels and back by scaling and then rotating by getUp()
 * degrees about the view center. reset() places the origin at the top-left of the visible geo
 * rectangle and stores the cosine and sine of the angle. It folds into offsetX and offsetY both
 * the shift that keeps the view center in place under rotation and the rotated sub-unit fraction
 * lost from the origin. The single-point and PointArray methods share the same formulas; the array
 * versions rewrite x and y of each point in place.
 */
package prirotor.webmap.internal;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

public final class RotatedTransformer extends CoordinateTransformer {
	private int originX = 0;
	private int originY = 0;
	private int viewWidth = 1;
	private long geoWidthUnits = 1;
	private int viewHeight = 1;
	private long geoHeightUnits = 1;
	
	private int cosine = 0x1000; // These are in fixed point (12 bits) format
	private int sine = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	
	protected final void reset() {
		double cx = (getGeoCenterX() / getXFactor());
		double cy = (getGeoCenterY() / getYFactor());
		
		double w = (getGeoWidth() / getXFactor());
		double h = (getGeoHeight() / getYFactor());
		
		double x = cx - w / 2d;
		double y = cy + h / 2d;
		
		originX = (int) x;
		viewWidth = getWidth();
		geoWidthUnits = (int) w;
		
		viewHeight = getHeight();
		geoHeightUnits = (int) h;
		originY = (int) y;
		
		cosine = (int) (0x1000 * Math.cos(getUp() * (Math.PI / 180d)));
		sine = (int) (0x1000 * Math.sin(getUp() * (Math.PI / 180d)));
		
		// Each offset is the view center minus the rotated center. At up 90 in a 400 x 300 view,
		// offsetX is 50 and the center (200, 150) rotates to x = 150, which lands back on 200.
		offsetX = ((((-cosine * viewWidth / 2 - sine * viewHeight / 2) >> 12)) + viewWidth / 2);
		offsetY = ((((sine * viewWidth / 2 - cosine * viewHeight / 2) >> 12)) + viewHeight / 2);
		
		if (geoWidthUnits == 0) geoWidthUnits = 1;
		if (geoHeightUnits == 0) geoHeightUnits = 1;
		
		// The fraction dropped from the origin becomes pixels and is rotated like a point before
		// being added.
		double offX = (((Math.floor(x) - x) * viewWidth / geoWidthUnits));
		double offY = (((y) - Math.floor(y)) * viewHeight / geoHeightUnits);
		
		offsetX += (int) (cosine * offX + sine * offY) >> 12;
		offsetY += (int) (-sine * offX + cosine * offY) >> 12;
	}
	
	public final void dataset2display(int[] geo, int[] ret) {
		// Scale to the view size, then rotate.
		int pointX = (int) ((((long) (geo[0] - originX) * viewWidth + geoWidthUnits / 2) / geoWidthUnits));
		int pointY = (int) ((((long) (originY - geo[1]) * viewHeight + geoHeightUnits / 2) / geoHeightUnits));
		
		ret[0] = ((cosine * pointX + sine * pointY) >> 12) + offsetX;
		ret[1] = ((-sine * pointX + cosine * pointY) >> 12) + offsetY;
	}
	
	/**
	 * Removes the offset, rotates back with the transposed matrix, then rescales: x truncates,
	 * while y rounds by adding half of viewHeight.
	 */
	public final void display2dataset(int[] disp, int[] ret) {
		int relX = disp[0] - offsetX;
		int relY = disp[1] - offsetY;
		
		int transformedX = ((cosine * relX - sine * relY)) >> 12;
		int transformedY = ((sine * relX + cosine * relY)) >> 12;
		
		
		ret[0] = (int) (transformedX * geoWidthUnits / viewWidth) + originX;
		ret[1] = originY - (int) ((transformedY * geoHeightUnits + viewHeight / 2) / viewHeight);
	}
	
	/**
	 * Applies the single-point formulas in place to the first two ints of each point, where each
	 * point takes getDimension() ints.
	 */
	public final void dataset2display(PointArray array) {
		int[] data = array.getArray();
		int dim = array.getDimension();
		int s = array.size() * dim;
		
		for (int i = 0; i < s; i += dim) {
			int pointX = (int) ((((long) (data[i] - originX) * viewWidth + geoWidthUnits / 2) / geoWidthUnits));
			int pointY = (int) ((((long) (originY - data[i + 1]) * viewHeight + geoHeightUnits / 2) / geoHeightUnits));
			
			data[i] = ((cosine * pointX + sine * pointY) >> 12) + offsetX;
			data[i + 1] = ((-sine * pointX + cosine * pointY) >> 12) + offsetY;
		}
	}
	
	public final void display2dataset(PointArray array) {
		int[] data = array.getArray();
		int dim = array.getDimension();
		int s = array.size() * dim;
		
		for (int i = 0; i < s; i += dim) {
			int pointX = ((cosine * (data[i] - offsetX) - sine * (data[i + 1] - offsetY))) >> 12;
			int pointY = ((sine * (data[i] - offsetX) + cosine * (data[i + 1] - offsetY))) >> 12;
			
			data[i] = (int) (pointX * geoWidthUnits / viewWidth) + originX;
			data[i + 1] = originY - (int) ((pointY * geoHeightUnits + viewHeight / 2) / viewHeight);
		}
	}
}
