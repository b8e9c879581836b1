package prirotor.webmap.internal;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

/**
 * A <code>PitchedTransformer</code> is used to convert
 * coordinates from a dataset to a display and back using
 * a perspective viewpoint on the display which can be moved around.
 */
public final class PitchedTransformer extends CoordinateTransformer {

	/**
	 * The width and height of the geographical area that will
	 * be rendered, in the coordinate system of the dataset.
	 */
	private int geoWidthPx = 1, geoHeightPx = 1;

	/**
	 * The size the geographical area is scaled to before the
	 * perspective projection is applied.
	 */
	private int scaleX = 4096, scaleY = 1;

	/**
	 * The sine and cosine of the angle of rotation multiplied by 4096, which is
	 * later divided by 4096 to give integer numbers suitable for integer math.
	 */
	private int rotCos = 4096, rotSin = 0;

	/** The center of the view in the dataset coordinate system, in pixels. */
	private int centerX = 0, centerY = 0;

	/** The display y-coordinate of the horizon of the projection. */
	private int horizonY = 0;

	/**
	 * These are the sine and cosine of the pitch angle in degrees. They are used as floats in the
	 * projection.
	 */
	private float pitchSin = 1f,  pitchCos = 0f;

	/**
	 * Resets the output of this coordinate transformer using the current
	 * parameters.
	 */
	protected final void reset() {

		geoWidthPx = (int) (getGeoWidth() / getXFactor());
		geoHeightPx = (int) (getGeoHeight() / getYFactor());

		if (geoWidthPx == 0) geoWidthPx = 1;
		if (geoHeightPx == 0) geoHeightPx = 1;

		this.centerX = (int) (getGeoCenterX() / getXFactor());
		this.centerY = (int) (getGeoCenterY() / getYFactor());

		this.pitchSin = (float) Math.sin(getPitch() * (Math.PI / 180.0));
		this.pitchCos = (float) Math.cos(getPitch() * (Math.PI / 180.0));

		this.scaleX = 4096;
		// scaleX is halved from 4096 until it is at most ten times the geo width. Example: with a
		// geo width of 100, scaleX goes 4096, 2048, 1024, 512.
		while (scaleX > geoWidthPx * 10) {
			scaleX /= 2;
		}
		// scaleY keeps the display's aspect ratio. A zero display width throws ArithmeticException
		// here.
		this.scaleY = (scaleX * getHeight()) / getWidth();

		this.horizonY = (int) (height_ / 2 + (180 - (getPitch() * 2)));

		// precalculate for integer math
		this.rotCos = (int) (Math.cos(-getUp() * (Math.PI / 180.0)) * 4096.0);
		this.rotSin = (int) (Math.sin(-getUp() * (Math.PI / 180.0)) * 4096.0);

	}

	private void toRotated(final int inCoord[], final int outCoord[]) {

		// Adding half the divisor rounds the scaled offset from the centre to the nearest value.
		final int x = (((inCoord[0] - centerX) * scaleX) + (geoWidthPx / 2)) / geoWidthPx;
		final int y = (((inCoord[1] - centerY) * scaleY) + (geoHeightPx / 2)) / geoHeightPx;

		outCoord[0] = ((rotCos * x) + (rotSin * y)) >> 12;
		outCoord[1] = ((-rotSin * x) + (rotCos * y)) >> 12;

	}

	private void applyPitch(final int inCoord[], final int outCoord[]) {

		int x = inCoord[0];
		int y = (int)(inCoord[1] * pitchSin);

		int z1 = (int)(inCoord[1] * pitchCos * width_ / scaleX);
		// 1000 acts as the viewer distance. A depth at or behind the viewer is forced to 1 to
		// avoid dividing by zero or a negative number.
		int pz = 1000 + z1;

		if (pz <= 0) pz = 1;

		int scale = 1000 * width_ / scaleX;

		int sx = ((scale * x) + (pz / 2)) / pz;
		int sy = ((scale * y) + (pz / 2)) / pz;

		outCoord[0] = sx + width_ / 2;
		outCoord[1] = horizonY - sy;

	}

	/**
	 * Transforms the source coordinate into the destination coordinate.
	 *
	 * @param inCoord  the size-2 array in the dataset coordinate system
	 * @param outCoord  a size-2 array to place the display coordinate in
	 */
	public final void dataset2display(final int inCoord[], final int outCoord[]) {
		toRotated(inCoord, outCoord);
		applyPitch(outCoord, outCoord);
	}

	/**
	 * Converts all of the 2d or 3d dataset coordinates into relative display coordinates in place.
	 * Points behind the viewer are clipped away before the projection is applied.
	 */
	public final void dataset2display(final PointArray points) {

		// ly is the near clipping line in rotated space. Points below it are behind the viewer.
		int ly = -900 - scaleY / 2;
		int offs = 0;
		int lx2 = 0;
		int ly2 = 0;
		int lky = 1;

		int cx[] = new int[2];
		for (int i = 0; i < points.size(); i ++) {

			cx[0] = points.getX(i);
			cx[1] = points.getY(i);

			toRotated(cx, cx);

			final int x = cx[0];
			final int y = cx[1];

			boolean clear = false;
			// When a run of points crosses below ly, the first point is clipped onto ly and the
			// rest are dropped by raising offs.
			if (cx[1] < ly) {
				if (lky == 0) {
					lky = 1;

					clipAtY(lx2, ly2, cx, ly);

				} else  {
					++ offs;
					lky = 1;
					clear = true;
				}
			} else {

				if (lky != 0 && i > 0) {

					// When the line comes back above ly with no dropped slot to reuse, the array
					// is grown by one so the re-entry point can be stored.
					if (offs == 0) {

						// add to the array for smooth clipping (this is slow)
						int len = points.size();
						points.resize(len + 1);
						for (int j = len; j > i; j --) {
							points.setX(j, points.getX(j-1));
							points.setY(j, points.getY(j-1));
						}

						i ++;
						offs ++;

					}

					int nc[] = new int[] { cx[0], cx[1] };
					clipAtY(lx2, ly2, nc, ly);

					// The clipped entry point is written into the slot freed by a dropped point,
					// and offs drops by one because that slot is now used.
					points.setX(i - offs, nc[0]);
					points.setY(i - offs, nc[1]);

					offs --;

				}

				lky = 0;

			}

			if (!clear) {
				points.setX(i - offs, cx[0]);
				points.setY(i - offs, cx[1]);
			}

			lx2 = x;
			ly2 = y;
		}

		// The trailing slots of dropped points are removed before the projection step.
		if (offs > 0)
			points.resize(points.size() - offs);

		// perform projection without any clipping
		for (int i = 0; i < points.size(); i ++) {
			cx[0] = points.getX(i);
			cx[1] = points.getY(i);
			applyPitch(cx, cx);
			points.setX(i, cx[0]);
			points.setY(i, cx[1]);
		}

	}

	private static void clipAtY(double x1, double y1, int[] pt, int ly) {

		// A horizontal segment never meets ly, so the point is left unchanged.
		if (pt[1] == y1) return;
		pt[0] = (int)((((ly - y1)*(pt[0] - x1))/(pt[1] - y1)) + x1);
		pt[1] = ly;

	}

	/**
	 * Transforms the source coordinate into the destination coordinate.
	 *
	 * @param inCoord   the size-2 array in the display coordinate system
	 * @param outCoord  a size-2 array to place the dataset coordinate in
	 */
	public final void display2dataset(final int[] inCoord, final int[] outCoord) {

		int cx = inCoord[0] - width_ / 2;
		int cy = horizonY - inCoord[1];

		double nz;
		int zs = 1000 * width_ / scaleX;

		// This inverts the projection in applyPitch for depth. A display row on the horizon gives
		// depth 0.
		nz = cy == 0 ? 0 : 1000.0 / ((zs / (double)cy) - (pitchCos / pitchSin * width_) / scaleX);

		int tmp = scaleY * 5;

		// be sure we don't exceed the max allowed projection
		if (nz > tmp || (cy > 0 && zs / (double)cy < (pitchCos / pitchSin * width_) / scaleX)) {
			nz = tmp;
			cy = (int)(zs / ((1000.0 / (double) nz) + (pitchCos / pitchSin * width_) / scaleX ));
		}

		double ncx = nz == 0 ? cx * scaleX / width_ : nz / cy * cx;

		int z = (int)(ncx), y = (int)(nz / pitchSin);
		int x = z;

		int tmp1 = rotCos * x - rotSin * y;
		int tmp2 = rotSin * x + rotCos * y;

		x = tmp1 >> 12;
		y = tmp2 >> 12;

		outCoord[0] = ((x * geoWidthPx + (scaleX /2)) / scaleX) + centerX;
		outCoord[1] = ((y * geoHeightPx + (scaleY / 2)) / scaleY) + centerY;

	}

	/**
	 * Projects the rectangle defined by x1, y1, x2, y2, in screen space
	 * onto the bounds of the dataset that are in view.  When finished,
	 * the rectangle will contain the bounds of the view.
	 */
	public final void getBounds(final int[] dr) {

		// All four corners are projected because under perspective and rotation any corner may
		// give the extreme.
		int t1[] = new int[2], t2[] = new int[2];
		int r[] = new int[4];

		display2dataset(new int[] { dr[0], dr[1] }, t1);
		display2dataset(new int[] { dr[2], dr[3] }, t2);
		r[0] = Math.min(t1[0], t2[0]);
		r[1] = Math.min(t1[1], t2[1]);
		r[2] = Math.max(t1[0], t2[0]);
		r[3] = Math.max(t1[1], t2[1]);

		display2dataset(new int[] { dr[0], dr[3] }, t1);
		display2dataset(new int[] { dr[2], dr[1] }, t2);
		dr[0] = Math.min(r[0], (Math.min(t1[0], t2[0])));
		dr[1] = Math.min(r[1], (Math.min(t1[1], t2[1])));
		dr[2] = Math.max(r[2], (Math.max(t1[0], t2[0])));
		dr[3] = Math.max(r[3], (Math.max(t1[1], t2[1])));

	}

}
