/*
 * Tile configuration read from a TileMap XML document at a URL resolved against the config node.
 * load fills bounds, origin, tile size and extension, then one URL and one extent per TileSet;
 * getTileUrl joins the TileSet URL for a zoom step with x, y and the extension. All state is read
 * and written under the instance lock.
 */
package prirotor.webmap.internal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import prirotor.misc.ConfigNode;

public final class TileMapConfiguration extends TileConfiguration {
	private final Map urlsByZoom;
	private final String baseUrl;
	private double originX;
	private double originY;
	private int tileWidth;
	private int tileHeight;
	private String extension;
	public TileMapConfiguration( final ConfigNode config ) {
		super();
		this.urlsByZoom = new HashMap();
		this.baseUrl = config.absolutePath( config.getValue( "url" ) );
	}
	public final synchronized void load() throws IOException, DetailedWebMapException, ConfigException {
		final ConfigNode config = new XmlConfig( this.baseUrl, "TileMap" );
		// bounding box
		{
			final ConfigNode bb = config.getSubNode( "BoundingBox" );
			final double miny = readDouble( bb, "miny" );
			final double minx = readDouble( bb, "minx" );
			final double maxy = readDouble( bb, "maxy" );
			final double maxx = readDouble( bb, "maxx" );
			// Both points take the y value as first coordinate and x as second, and the origin
			// below swaps the same way, so bounds and origin share one axis order.
			this.bounds = new DoubleRect(
				new DoublePoint( miny, minx ),
				new DoublePoint( maxy, maxx )
			);
		}
		// origin
		{
			final ConfigNode origin = config.getSubNode( "Origin" );
			this.originX = readDouble( origin, "y" );
			this.originY = readDouble( origin, "x" );
		}
		// tile format
		{
			final ConfigNode format = config.getSubNode( "TileFormat" );
			// A missing or non-numeric value throws NumberFormatException. Width and height must
			// be read before the TileSets block, which multiplies by them.
			this.tileWidth = Integer.parseInt( format.getValue( "width" ) );
			this.tileHeight = Integer.parseInt( format.getValue( "height" ) );
			this.extension = format.getValue( "extension" );
		}
		// urls and zoom sizes
		{
			final ConfigNode sets = config.getSubNode( "TileSets" );
			final ConfigNode[] nodes = sets.getSubNodes( "TileSet" );
			for( int i = 0; i < nodes.length; i++ ) {
				final ConfigNode node = nodes[i];
				final String url = node.absolutePath( node.getValue( "href" ) );
				final double upp = readDouble( node, "units-per-pixel" );
				// reverse zoom steps scale from less to more detailed
				final int zoomStep = nodes.length - 1 - Integer.parseInt( node.getValue( "order" ) );
				this.urlsByZoom.put( new Integer( zoomStep ), url );
				// Units per pixel times pixels per tile: 0.5 units per pixel and 256 pixel tiles
				// give 128.
				this.putExtent( zoomStep, new ZoomStepSize( upp * this.tileWidth, upp * this.tileHeight ) );
			}
		}
	}
	private static double readDouble( final ConfigNode node, final String key ) {
		return Double.parseDouble( node.getValue( key ) );
	}
	public final synchronized int getTileWidth() { return this.tileWidth; }
	public final synchronized double getOriginX() { return this.originX; }
	public final synchronized double getOriginY() { return this.originY; }
	public final synchronized String getTileUrl( final TileCoord tileCoord ) {
		final String url = (String)this.urlsByZoom.get( new Integer( tileCoord.zoomStep ) );
		final StringBuffer buf = new StringBuffer();
		// Tile (7, 4, 2) with extension png gives the zoom step 2 TileSet URL followed by
		// /7/4.png.
		buf.append( url ).append( "/" )
			.append( tileCoord.x ).append( "/" )
			.append( tileCoord.y ).append( "." ).append( this.extension );
		return buf.toString();
	}
}
