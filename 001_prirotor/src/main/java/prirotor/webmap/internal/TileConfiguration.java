/*
 * Base for tile sources: holds per-zoom extents in a synchronized map keyed by zoom step and a
 * volatile bounds rectangle, while subclasses supply tile width, origin, loading and tile URLs.
 */
package prirotor.webmap.internal;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class TileConfiguration {
	private final Map extents;
	public volatile DoubleRect bounds;
	protected TileConfiguration() {
		super();
		this.extents = Collections.synchronizedMap( new HashMap() );
		// Bounds start infinite in every direction, so any point lies inside until a subclass sets
		// real bounds.
		this.bounds = new DoubleRect(
			new DoublePoint( Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY ),
			new DoublePoint( Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY )
		);
	}
	protected final void putExtent( final int zoomStep, final ZoomStepSize value ) {
		this.extents.put( new Integer( zoomStep ), value );
	}
	public final int extentCount() {
		return this.extents.size();
	}
	/**
	 * Returns null for a zoom step with no extent; every index below extentCount resolves only
	 * when the keys run from zero with no gaps.
	 */
	public final ZoomStepSize getExtent( final int index ) {
		return (ZoomStepSize)this.extents.get( new Integer( index ) );
	}
	public abstract int getTileWidth();
	public abstract double getOriginX();
	public abstract double getOriginY();
	public abstract void load() throws IOException, DetailedWebMapException, ConfigException;
	public abstract String getTileUrl( TileCoord tileCoord );
}
