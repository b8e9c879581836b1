/*
 * Holds an origin Url, an X/Y offset and the SharedResources to use with them; all four fields are
 * set once in the constructor and never reassigned.
 */
package prirotor.server.impl;

import prirotor.SharedResources;

public final class GeoPlacement
{
	public final Url origin;
	public final double offsetX;
	public final double offsetY;
	public final SharedResources resources;

	public GeoPlacement(Url origin, double offsetX, double offsetY, SharedResources resources)
	{
		this.origin = origin;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.resources = resources;
	}
}
