/*
 * Base for tile configurations: it holds a per-zoom-step Resolution map that subclasses fill and
 * map bounds that start unbounded, while subclasses supply tile size, origin, loading and tile
 * URLs.
 */
package prirotor.webmap.internal;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class TileConfiguration
{
	private final Map resolutions; // [Integer -> Resolution]:s
	public volatile DoubleRect bounds;

	protected TileConfiguration()
	{
		this.resolutions = Collections.synchronizedMap( new HashMap() );
		// Infinite bounds mean no limit until a subclass sets them.
		this.bounds = new DoubleRect( new DoublePoint(
				Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY ),
				new DoublePoint( Double.POSITIVE_INFINITY,
						Double.POSITIVE_INFINITY ) );
	}

	protected final void putResolution( final int zoomStep,
			final Resolution resolution )
	{
		resolutions.put( new Integer( zoomStep ), resolution );
	}

	public final int getResolutionCount()
	{
		// Counts the stored zoom steps; this equals the highest step plus one only when the steps
		// run contiguously from 0.
		return resolutions.size();
	}

	/**
	 * Returns null for a zoom step that has no resolution.
	 */
	public final Resolution getResolution( final int zoomStep )
	{
		return ( Resolution ) resolutions.get( new Integer( zoomStep ) );
	}

	public abstract int getTileWidth();

	public abstract double getOriginX();

	public abstract double getOriginY();

	public abstract void load() throws IOException, WebMapException2,
			ConfigException;

	/**
	 * Returns the URL of the tile at the given index.
	 */
	public abstract String getTileUrl( final TileIndex index );
}
