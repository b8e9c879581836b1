/*
 * Immutable width and height that TileConfiguration stores as the extent of one zoom step.
 */
package prirotor.webmap.internal;

public final class ZoomStepSize {
	public final double width;
	public final double height;
	public ZoomStepSize( final double width, final double height ) {
		this.width = width;
		this.height = height;
	}
}
