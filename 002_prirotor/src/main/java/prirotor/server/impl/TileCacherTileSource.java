/*
 * Describes a remote tile service. The constructor keeps the service address, the map name and an
 * optional bounding box; load then fetches an XML description of the map from the service and
 * fills in the origin, the tile pixel size and one tile size per zoom step. getTileUrl builds the
 * request address for a single tile from the same address and map name, so load must run before
 * the tile sizes and origin hold real values.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.InputStream;
import java.net.URL;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

public final class TileCacherTileSource extends TileSource
{
    private static final Logger logger = Logger.get("prirotor.map.internal.TileCacherTileConfiguration");
    private final String baseUrl;
    private final String mapName;
    private double originX;
    private double originY;
    private int tileWidth;
    private int tileHeight;
    private double metersPerUnit;


    public TileCacherTileSource(ConfigNode node) throws ConfigException2
    {
        this.baseUrl = node.getValue("url");
        this.mapName = node.getValue("mapName");

        ConfigNode boundingBox = node.getSubNode("BoundingBox");
        // Without a BoundingBox the extent stays the unbounded default set by TileSource.
        if (boundingBox != null)
        {
            this.setExtent(GeoUtils.boundsFromConfig(boundingBox));
        }
    }
    

	public final synchronized void load() throws Exception
	{
        final URL url = new URL(this.baseUrl + "/GetTilesInfo?outputFormat=xml&name=" + this.mapName);

        // A failure to open the stream is thrown to the caller, while a failure to parse it is
        // only logged; the finally block closes the stream in both cases.
        final InputStream inputStream = url.openStream();
        
        try
        {
            final XmlConfig config = new XmlConfig(inputStream, null);
            this.parseConfig(config);
        }
        catch (Exception e)
        {
            logger.error("Failed to parse XML return by GetTilesInfo for " + this.mapName, e);
        }
        finally
        {
            inputStream.close();
        }
	}


    private synchronized void parseConfig(XmlConfig config) throws ConfigException2
    {
        // Any attribute missing from the reply reads as zero.
        this.originX = config.getValue("originX", 0d);
        this.originY = config.getValue("originY", 0d);
        this.tileWidth = config.getValue("tileWidthPix", 0);
        this.tileHeight = config.getValue("tileHeightPix", 0);
        this.metersPerUnit = config.getValue("nominalToMeter", 0d);

        final ConfigNode zoomStepExtents = config.getSubNode("ZoomStepExtents");
        final ConfigNode[] zoomStepExtent = zoomStepExtents.getSubNodes("ZoomStepExtent");

        // The position of each ZoomStepExtent becomes its zoom step, so the first entry is zoom
        // step 0; the Width and Height values are the tile size for that step.
        for (int i = 0; i < zoomStepExtent.length; i++)
        {
            final ConfigNode width = zoomStepExtent[i].getSubNode("Width");
            final double widthMeters = width.getValue("value", 0d);

            final ConfigNode height = zoomStepExtent[i].getSubNode("Height");
            final double heightMeters = height.getValue("value", 0d);

            this.putTileSize(i, new TileSize(widthMeters, heightMeters));
        }
    }


    public final synchronized int getTileWidth()
    {
        return this.tileWidth;
    }

    
    public final synchronized double getOriginX()
    {
        return this.originX;
    }
    

    public final synchronized double getOriginY()
    {
        return this.originY;
    }


    public final synchronized String getTileUrl(TileCoord tileCoord)
    {
        final String serviceUrl = this.baseUrl + "/GetTile?name=" + this.mapName;
        // For tile x 4, y 7 at zoom step 2 the address ends in "&tx=4&ty=7&zoomStep=2".
        final String xy = "&tx=" + tileCoord.x + "&ty=" + tileCoord.y;
        final String zoomStep = "&zoomStep=" + tileCoord.zoomStep;

        return serviceUrl + xy +  zoomStep;
    }
}
