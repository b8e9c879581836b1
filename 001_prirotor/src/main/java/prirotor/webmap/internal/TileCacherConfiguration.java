/*
 * Tile configuration read from a tile server: the constructor takes the base URL, map name and an
 * optional bounding box from a config node, and load fetches the GetTilesInfo XML to fill origin,
 * tile width and per-zoom extents. Until load succeeds the getters return zero values and no
 * extents exist. getTileUrl builds a GetTile request from the stored base URL and map name.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import prirotor.misc.ConfigNode;

public final class TileCacherConfiguration 
extends TileConfiguration 
{
	private final static Logger log = Logger.get( "prirotor.map.internal.TileCacherTileConfiguration" );
	private final String url;
	private final String mapName;
	private double originX;
	private double originY;
	private int tileWidth;
	public TileCacherConfiguration( final ConfigNode config ) throws DetailedWebMapException {
		this.url = config.getValue( "url" );
		this.mapName = config.getValue( "mapName" );
		final ConfigNode boundingBox = config.getSubNode( "BoundingBox" );
		// Without a BoundingBox node the unbounded default from TileConfiguration stays in place.
		if(boundingBox!=null) {
			this.bounds = WebMapUtils.parseBounds( boundingBox );
		}
	}
	@Override
	public synchronized void load() throws IOException {
		URL url = new URL( this.url + "/GetTilesInfo?" + "outputFormat=xml" + "&name=" + mapName  );
		InputStream stream = url.openStream();
		try {
			// A parse failure is logged and thrown, so the caller does not go on with a zero
			// origin, tile width or extents. The stream is closed either way.
			parseTileInfo( new XmlConfig( stream, null ) );
		} catch (Exception e) {
			log.error("Failed to parse XML return by GetTilesInfo for " + mapName,e);
			throw new IOException("Failed to parse XML return by GetTilesInfo for " + mapName, e);
		} finally {
			stream.close();
		}
	}

	private synchronized void parseTileInfo( XmlConfig config ) throws DetailedWebMapException {
		originX = config.getValue("originX", 0.0);
		originY = config.getValue("originY", 0.0);
		tileWidth = config.getValue("tileWidthPix", 0);

		//The tile height is currently not used.  
		config.getValue("tileHeightPix", 0);

		//The nominal-to-meter factor is read but ignored
		config.getValue("nominalToMeter", 0.0);
		
		ConfigNode zoomStepExtents = config.getSubNode("ZoomStepExtents");

		ConfigNode[] children = zoomStepExtents.getSubNodes("ZoomStepExtent");
		// Extents are keyed by position, not by any value in the XML: the third ZoomStepExtent
		// becomes zoom step 2. If getSubNode returns null for a missing node, the dereference
		// throws and load reports it as an IOException.
		for (int i = 0; i < children.length; i++) {
			ConfigNode width = children[i].getSubNode("Width");
			double value = width.getValue("value",0.0d);

			ConfigNode height =  children[i].getSubNode("Height");
			double heightValue = height.getValue("value",0.0d);
			
			putExtent(i, new ZoomStepSize(value, heightValue));
		}
	}

	@Override
	public synchronized int getTileWidth() {
		return tileWidth;
	}

	@Override
	public synchronized double getOriginX() {
		return originX;
	}

	@Override
	public synchronized double getOriginY() {
		return originY;
	}

	@Override
	public synchronized String getTileUrl( TileCoord tileCoord ) {
		// For tile (3, 5, 2) and map name roads this gives the base URL followed by
		// /GetTile?name=roads&tx=3&ty=5&zoomStep=2.
		return url + "/GetTile?" + 
		"name=" + mapName + 
		"&tx=" + tileCoord.x + 
		"&ty=" + tileCoord.y +
		"&zoomStep=" + tileCoord.zoomStep ;
	}
}
