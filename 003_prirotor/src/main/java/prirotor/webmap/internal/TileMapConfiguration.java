/*
 * Tile configuration read from a TileMap XML document. The constructor only resolves the document
 * URL against the config node; load reads bounds, origin, tile size, image extension and one tile
 * set per zoom step, storing each set's URL and resolution. getTileUrl needs load to have run,
 * since the tile URLs and the extension come from it.
 */
package prirotor.webmap.internal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import prirotor.misc.ConfigNode;

public final class TileMapConfiguration extends TileConfiguration
{
	/**
	 * Tile set base URL per zoom step, filled by load.
	 */
	private final Map tileUrls = new HashMap(); // [Integer -> String]:s
	private final String baseUrl;
	private double originY;
	private double originX;
	private int tileWidth;
	private int tileHeight;
	private String extension;

	public TileMapConfiguration( final ConfigNode configNode )
	{
		baseUrl = configNode.absolutePath( configNode.getValue( "url" ) );
	}

	public synchronized void load() throws IOException, WebMapException2,
			ConfigException
	{
		final ConfigNode mapNode = new XmlConfigNode( baseUrl, "TileMap" );
		final ConfigNode boundingBoxNode = mapNode.getSubNode( "BoundingBox" );

		final double southLat = readDouble( boundingBoxNode, "miny" );
		final double eastLng = readDouble( boundingBoxNode, "minx" );
		final double northLat = readDouble( boundingBoxNode, "maxy" );
		final double westLng = readDouble( boundingBoxNode, "maxx" );

		final DoublePoint southWest = new DoublePoint( southLat, eastLng );
		final DoublePoint northEast = new DoublePoint( northLat, westLng );

		bounds = new DoubleRect( southWest, northEast );

		final ConfigNode originNode = mapNode.getSubNode( "Origin" );
		originY = readDouble( originNode, "y" );
		originX = readDouble( originNode, "x" );

		final ConfigNode tileFormatNode = mapNode.getSubNode( "TileFormat" );
		tileWidth = Integer.parseInt( tileFormatNode.getValue( "width" ) );
		tileHeight = Integer.parseInt( tileFormatNode.getValue( "height" ) );
		extension = tileFormatNode.getValue( "extension" );

		final ConfigNode tileSetsNode = mapNode.getSubNode( "TileSets" );
		final ConfigNode[] sets = tileSetsNode.getSubNodes( "TileSet" );
		for ( int i = 0; i < sets.length; i++ )
		{
			final ConfigNode setNode = sets[ i ];
			final String href = setNode.absolutePath( setNode.getValue( "href" ) );
			final double unitsPerPixel = readDouble( setNode, "units-per-pixel" );

			// Zoom steps count down from the tile set order: with 4 sets, order 0 becomes zoom
			// step 3 and order 3 becomes zoom step 0.
			final int zoomStep = ( sets.length - 1 ) - Integer.parseInt( setNode.getValue( "order" ) );

			tileUrls.put( new Integer( zoomStep ), href );
			// Resolution is tile size in pixels times units per pixel: 256 pixels at 0.5 units per
			// pixel give 128.
			putResolution( zoomStep, new Resolution( tileWidth * unitsPerPixel,
					tileHeight * unitsPerPixel ) );
		}
	}

	/**
	 * A missing or non-numeric attribute makes Double.parseDouble throw, which ends load.
	 */
	private static double readDouble( final ConfigNode configNode,
			final String name )
	{
		return Double.parseDouble( configNode.getValue( name ) );
	}

	public synchronized int getTileWidth()
	{
		return tileWidth;
	}

	public synchronized double getOriginX()
	{
		return originY;
	}

	public synchronized double getOriginY()
	{
		return originX;
	}

	public synchronized String getTileUrl( final TileIndex index )
	{
		final String tileUrl = ( String ) tileUrls.get( new Integer( index.zoomStep ) );
		// Tile (5, 7) gives the zoom step's tile set URL followed by /5/7 and the extension, such
		// as /5/7.png.
		return tileUrl + "/" + index.x + "/" + index.y + "." + extension;
	}
}
