package prirotor.webmap.internal;

/**
 * Width and height a tile configuration stores for one zoom step.
 */
public final class Resolution
{
	public final double width;
	public final double height;

	public Resolution( final double width, final double height )
	{
		this.width = width;
		this.height = height;
	}
}
