/*
 * Tile configuration for a TileCacher service. The constructor reads the service URL, map name and
 * optional bounding box from local config; load must then be called to fetch tile size, origin and
 * per-zoom-step extents from the service's GetTilesInfo XML. The getters are synchronized with
 * load and return zeros until it has finished.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import prirotor.misc.ConfigNode;

/**
 * Tile configuration read from a TileCacher service.
 */
public final class TileCacherConfiguration extends TileConfiguration
{
	private final static Logger LOG = Logger
			.get( "prirotor.map.internal.TileCacherTileConfiguration" );

	private final String baseUrl;
	private final String mapName;

	private int tileWidth;

	private double originX;

	private double originY;

	public TileCacherConfiguration( final ConfigNode config ) throws WebMapException2
	{
		baseUrl = config.getValue( "url" );
		mapName = config.getValue( "mapName" );

		final ConfigNode boundingBoxNode = config.getSubNode( "BoundingBox" );
		// Without a BoundingBox node the base class's infinite bounds are kept.
		if ( boundingBoxNode != null )
			bounds = WebMapUtils.parseBounds( boundingBoxNode );
	}

	public synchronized void load() throws IOException
	{
		final URL url = new URL( baseUrl + "/GetTilesInfo?outputFormat=xml&name=" + mapName );
		final InputStream inputStream = url.openStream( );
		try
		{
			final XmlConfigNode configNode = new XmlConfigNode( inputStream, null );
			parseConfig( configNode );
		}
		catch ( final Exception e )
		{
			LOG.error( "Failed to parse XML return by GetTilesInfo for " + mapName, e );
			throw new IOException( "Failed to parse XML return by GetTilesInfo for " + mapName, e );
		}
		finally
		{
			// The stream is closed even when parsing fails.
			inputStream.close();
		}
	}

	private synchronized void parseConfig( final XmlConfigNode configNode )
			throws WebMapException2
	{
		// Missing values default to zero.
		originX = configNode.getValue( "originX", 0.0 );
		originY = configNode.getValue( "originY", 0.0 );

		tileWidth = configNode.getValue( "tileWidthPix", 0 );
		final int tileHeight = configNode.getValue( "tileHeightPix", 0 );
		final double nominalToMeter = configNode.getValue( "nominalToMeter", 0.0 );

		final ConfigNode zoomStepExtents = configNode
				.getSubNode( "ZoomStepExtents" );
		final ConfigNode[] zoomStepExtentsArray = zoomStepExtents
				.getSubNodes( "ZoomStepExtent" );

		// Zoom steps are numbered by position: the first ZoomStepExtent becomes zoom step 0, the
		// second becomes 1, and so on.
		for ( int i = 0; i < zoomStepExtentsArray.length; i++ )
		{
			final ConfigNode zoomStepExtentNode = zoomStepExtentsArray[ i ];

			final ConfigNode widthNode = zoomStepExtentNode
					.getSubNode( "Width" );
			final double width = widthNode.getValue( "value", 0.0 );

			final ConfigNode heightNode = zoomStepExtentNode
					.getSubNode( "Height" );
			final double height = heightNode.getValue( "value", 0.0 );

			putResolution( i, new Resolution( width, height ) );
		}

	}

	public synchronized int getTileWidth()
	{
		return tileWidth;
	}

	public synchronized double getOriginX()
	{
		return originX;
	}

	public synchronized double getOriginY()
	{
		return originY;
	}

	public synchronized String getTileUrl( final TileIndex index )
	{
		// Tile (5, 7) at zoom step 2 gives baseUrl followed by /GetTile?name=, the map name and
		// &tx=5&ty=7&zoomStep=2.
		return baseUrl + "/GetTile?name=" + this.mapName + "&tx=" + index.x + "&ty=" + index.y
				+ "&zoomStep=" + index.zoomStep;
	}
}
