package prirotor.webmap.internal;

/**
 * The view the map opens with: its geographic center and scale, from the applet parameters
 * initialViewArea.x, initialViewArea.y and initialViewArea.scale.
 */
public final class ViewOptions {
	/**
	 * All fields are final, so a ViewOptions never changes once made.
	 */
	public final double geoCenterX;
	public final double geoCenterY;
	public final int scalePixels;

	public ViewOptions(double geoCenterX, double geoCenterY, int scalePixels) {
		this.geoCenterX = geoCenterX;
		this.geoCenterY = geoCenterY;
		this.scalePixels = scalePixels;
	}
}
