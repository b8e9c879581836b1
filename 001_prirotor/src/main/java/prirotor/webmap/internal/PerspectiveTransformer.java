/*
 * Projects integer dataset coordinates onto a tilted, rotated view using fixed-point integer math,
 * and inverts that projection. reset() derives the center, the geo extents, a power-of-two scale,
 * rotation terms from getUp() and pitch terms from getPitch(). The forward path has two stages.
 * toPlane scales around the center and rotates; toPerspective then divides by a depth term and
 * places the result relative to horizonY. The PointArray overload clips a polyline in plane space
 * before projecting it, and getBounds inverts four display corners into a dataset box.
 */
package prirotor.webmap.internal;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

public final class PerspectiveTransformer extends CoordinateTransformer {
	private int geoWidthUnits = 1;
	/**
	 * Plane units across the geo width; it starts at 0x1000 and reset() halves it until it is at
	 * most ten times geoWidthUnits.
	 */
	private int scale = 0x1000;
	private int heightScale = 1; //= scale * height / width
	
	private int geoHeightUnits = 1;
	/**
	 * Cosine and sine of the negated up angle, in 12-bit fixed point where 0x1000 means 1.0.
	 */
	private int cosine = 0x1000;
	private int sine = 0;
	
	private int centerX = 0;
	private int centerY = 0;
	
	private int horizonY = 0; // screen y of horizon
	
	private float sinPitch = 1f;
	private float cosPitch = 0f;
	
	protected final void reset() {
		
		geoWidthUnits = (int) (getGeoWidth() / getXFactor());
		
		geoHeightUnits = (int) (getGeoHeight() / getYFactor());
		
		if (geoWidthUnits == 0) geoWidthUnits = 1;
		if (geoHeightUnits == 0) geoHeightUnits = 1;
		
		centerX = (int) (getGeoCenterX() / getXFactor());
		centerY = (int) (getGeoCenterY() / getYFactor());
		
		sinPitch = (float) Math.sin(getPitch() * (Math.PI / 180d));
		cosPitch = (float) Math.cos(getPitch() * (Math.PI / 180d));
		scale = 0x1000;
		// For example, geoWidthUnits 100 halves 4096 down to 512, the first value not above 1000.
		while (scale > 10* geoWidthUnits)
			scale /= 2;
		// For example, scale 512 in a 400 x 300 view gives 384.
		heightScale = scale * getHeight() / getWidth();
		// With pitch 30 and height_ 300 this is 150 + 120 = 270.
		horizonY = (int) (height_ / 2 + (180d - getPitch() * 2d));
		
		cosine = (int) (0x1000 * Math.cos(-getUp() * (Math.PI / 180d)));
		sine = (int) (0x1000 * Math.sin(-getUp() * (Math.PI / 180d)));
	}
	
	private void toPlane(int[] geo, int[] ret) {
		// Adding half the divisor rounds the quotient (to nearest for non-negative numerators); >>
		// 12 below removes the fixed-point factor after rotating.
		int pointX = ((geo[0] - centerX) * scale + geoWidthUnits / 2) / geoWidthUnits;
		int pointY = ((geo[1] - centerY) * heightScale + geoHeightUnits / 2) / geoHeightUnits;
		
		ret[0] = (cosine * pointX + sine * pointY) >> 12;
		ret[1] = (-sine * pointX + cosine * pointY) >> 12;
	}
	
	/**
	 * proj grows with plane y, so points farther up the plane are divided more and shrink toward
	 * the horizon. Keeping proj at least 1 stops a zero divisor or a sign flip.
	 */
	private void toPerspective(int[] geo, int[] ret) {
		int pointX = geo[0];
		int pointY = (int) (geo[1] * sinPitch);
		int proj = (int) (geo[1] * cosPitch * width_ / scale);
		
		proj += 1000;
		
		if (proj <= 0)
			proj = 1;
		
		// With width_ 400 and scale 400, proj 1000 leaves x unchanged and proj 2000 halves it.
		pointX = (1000 * width_ / scale * pointX + proj / 2) / proj;
		pointY = (1000 * width_ / scale * pointY + proj / 2) / proj;
		
		ret[0] = pointX + width_ / 2;
		ret[1] = horizonY - pointY;
	}
	
	public final void dataset2display(int[] geo, int[] ret) {
		toPlane(geo, ret);
		toPerspective(ret, ret);
	}
	
	public final void dataset2display(PointArray array) {
		// Points whose plane y lies below this value are clipped before projection.
		int clip = -900 - heightScale / 2;
		
		int shift = 0;
		
		int[] data = new int[2];
		
		int prevX = 0, prevY = 0;
		
		// Starting as hidden means a clipped first point is dropped rather than clipped against
		// the unset previous point.
		boolean wasHidden = true;
		
		// shift counts how far later points shift left, because of dropped points minus inserted
		// ones.
		for (int i = 0; i < array.size(); i++) {
			data[0] = array.getX(i);
			data[1] = array.getY(i);

			toPlane(data, data);
			
			int curX = data[0], curY = data[1];
			
			boolean ignore = false;
			
			// If the point is out
			if (data[1] < clip) {
				if (!wasHidden) {
					// Crossing clip. Modify current point.
					wasHidden = true;
					// The current point moves onto the clip line along the segment from the
					// previous plane point, and is then kept.
					clipToLine(prevX, prevY, data, clip);
				} else {
					// Each dropped point raises shift, so later points are written that many slots
					// earlier.
					shift++;
					// This point does not matter anymore
					wasHidden = true;
					ignore = true;
				}
			} else {
				if (wasHidden && i > 0) {
					// Crossing clip. Insert new point.
					
					if (shift == 0) {
						// There was no removing so there is no place for new point.
						int s = array.size();
						// After the tail moves right, i addresses the current point's new slot and
						// i - shift addresses the freed one, where the crossing point goes.
						array.resize(s + 1);
						for (int j = s; j > i; --j) {
							array.setX(j, array.getX(j - 1));
							array.setY(j, array.getY(j - 1));
						}
						
						i++;
						shift++; // Well, it's more like one less to add!
					}
					
					// The entry point is computed on a copy so data still holds the visible point.
					int[] newC = new int[] {data[0], data[1]};
					
					clipToLine(prevX, prevY, newC, clip);
					
					array.setX(i - shift, newC[0]);
					array.setY(i - shift, newC[1]);
					
					// The inserted point uses one slot, so later points move one place less.
					shift--;
				}
				wasHidden = false;
			}
			
			if (!ignore) {
				array.setX(i - shift, data[0]);
				array.setY(i - shift, data[1]);
			}
			
			prevX = curX;
			prevY = curY;
		}
		
		// The net number of dropped slots is cut from the end before projecting.
		if (shift > 0)
			array.resize(array.size() - shift);
		
		for (int i = 0; i < array.size(); i++) {
			data[0] = array.getX(i);
			data[1] = array.getY(i);
			toPerspective(data, data);
			array.setX(i, data[0]);
			array.setY(i, data[1]);
		}
	}
	
	/**
	 * Moves b along the line from a until its y equals clip: x = aX + (clip - aY) * (bX - aX) /
	 * (bY - aY). For example, a = (0, 0), b = (10, -20) and clip -10 give (5, -10); a horizontal
	 * segment leaves b unchanged.
	 */
	private static void clipToLine(double aX, double aY, int[] b, int clip) {
		if (b[1] == aY)
			return;
		
		b[0] = (int) (((clip - aY) * (b[0] - aX)) / (b[1] - aY) + aX);
		b[1] = clip;
	}
	
	/*
	 * Inverts the perspective projection back to dataset coordinates.
	 */
	public final void display2dataset(int[] disp, int[] ret) {
		int x = disp[0] - width_ / 2;
		int y = (horizonY - disp[1]);
		
		double newScale = (1000 * width_ / scale);
		double pixelD;
		
		if (y == 0)
			pixelD = 0;
		else
			pixelD = 1000 / (newScale / y - (cosPitch / sinPitch * width_ / scale));
		
		int maxPixelD = heightScale * 5;
		// Clamp points that are too far away or beyond the horizon
		if (pixelD > maxPixelD || (y > 0 && newScale / y < (cosPitch / sinPitch * width_ / scale))) {
			// y becomes the screen row that the capped distance projects to, so the x scaling
			// below stays consistent with it.
			pixelD = maxPixelD;
			y = (int) (newScale / (1000 / pixelD + (cosPitch / sinPitch * width_ / scale)));
		}

		
		double scaleX;
		
		// On the horizon row pixelD is 0, so x uses the flat scale; otherwise x scales by the same
		// depth ratio pixelD / y that the forward projection applied.
		if (pixelD == 0d)
			scaleX = x * scale / width_;
		else
			scaleX = pixelD / y * x;
		
		x = (int) scaleX;
		y = (int) (pixelD / sinPitch);
		
		// Rotates by the transpose of toPlane's matrix, then reverses its scaling with rounding.
		int pointX = (cosine * x - sine * y) >> 12;
		int pointY = (sine  * x + cosine * y) >> 12;
		ret[0] = centerX + (pointX * geoWidthUnits + scale / 2) / scale;
		ret[1] = centerY + (pointY * geoHeightUnits + heightScale / 2) / heightScale;
	}
	
	/**
	 * bounds holds min x, min y, max x, max y in display pixels on entry and in dataset units on
	 * return. All four corners are inverted because rotation and perspective can make any of them
	 * the extreme.
	 */
	public final void getBounds(int[] bounds) {
	    int[] d = new int[2];
	    int[] e = new int[2];
	    int[] f = new int[4];
	    
	    display2dataset(new int[] {bounds[0], bounds[1]}, d);
	    display2dataset(new int[] {bounds[2], bounds[3]}, e);
	    f[0] = Math.min(d[0], e[0]);
	    f[1] = Math.min(d[1], e[1]);
	    f[2] = Math.max(d[0], e[0]);
	    f[3] = Math.max(d[1], e[1]);
	    
	    display2dataset(new int[] {bounds[0], bounds[3]}, d);
	    display2dataset(new int[] {bounds[2], bounds[1]}, e);
	    bounds[0] = Math.min(f[0], Math.min(d[0], e[0]));
	    bounds[1] = Math.min(f[1], Math.min(d[1], e[1]));
	    bounds[2] = Math.max(f[2], Math.max(d[0], e[0]));
	    bounds[3] = Math.max(f[3], Math.max(d[1], e[1]));
	}
}
