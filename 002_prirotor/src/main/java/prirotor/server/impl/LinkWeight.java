package prirotor.server.impl;

/**
 * A position snapped onto a road link: the link, the fraction of the link from its from-node at
 * which the position lies, the snapped coordinate, and the packed location that was snapped.
 */
public final class LinkWeight
{
	/** Index of the link in the route graph (the road's id). */
	public final int link;
	/** Fraction of the link, from its from-node, at the snapped position. */
	public final float weight;
	/** Snapped latitude and longitude, in degrees. */
	public final double lat, lng;
	/** The location that was snapped, packed by {@link GeoUtil#packLatLng}. */
	public final long point;

	/**
	 * Stored as given, with no range check. A weight of 0.25 is a quarter of the way from the
	 * from-node.
	 */
	public LinkWeight(final int link, final float weight, final double lat, final double lng, final long point)
	{
		this.link = link;
		this.weight = weight;
		this.lat = lat;
		this.lng = lng;
		this.point = point;
	}
}
