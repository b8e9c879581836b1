/*
 * Reads a tile map description from an XML file and maps zoom steps to local tile paths. The
 * constructor only resolves the file path; load parses the bounding box, origin and tile format,
 * then one entry per TileSet giving that step's directory and its units per pixel. getTileUrl
 * joins the directory for a zoom step with the tile column, row and file extension, so it depends
 * on load having filled the directory map first.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

public final class TileMapTileSource extends TileSource
{
    private final Map tileUrls = new HashMap();
    private final String basePath;
    private double originY;
    private double originX;
    private int tileWidth;
    private int tileHeight;
    private String fileExtension;

    
    public TileMapTileSource(ConfigNode node) throws ConfigException2
    {
        this.basePath = node.absolutePath(node.getValue("url"));
    }
    
    
    public final synchronized void load() throws Exception
    {
        final XmlConfig config = new XmlConfig(this.basePath, "TileMap");

        final ConfigNode bounds = config.getSubNode("BoundingBox");
        // A missing or non-numeric attribute makes parsing throw, which stops the load.
        final double minY = readDouble(bounds, "miny");
        final double minX = readDouble(bounds, "minx");
        final double maxY = readDouble(bounds, "maxy");
        final double maxX = readDouble(bounds, "maxx");
        final Point2 minXy = new Point2(minY, minX);
        final Point2 maxXy = new Point2(maxY, maxX);
        this.setExtent(new DoubleBounds(minXy, maxXy));

        final ConfigNode origin = config.getSubNode("Origin");
        this.originY = readDouble(origin, "y");
        this.originX = readDouble(origin, "x");
        
        final ConfigNode tileFormat = config.getSubNode("TileFormat");
        this.tileWidth = Integer.parseInt(tileFormat.getValue("width"));
        this.tileHeight = Integer.parseInt(tileFormat.getValue("height"));
        this.fileExtension = tileFormat.getValue("extension");
        
        final ConfigNode tileSets = config.getSubNode("TileSets");
        final ConfigNode[] nodes = tileSets.getSubNodes("TileSet");

        for (int i = 0; i < nodes.length; i++)
        {
            final ConfigNode tileSet = nodes[i];
            // Each href is resolved against the config node's location to give an absolute
            // directory for that zoom step.
            final String href = tileSet.absolutePath(tileSet.getValue("href"));
            final double unitsPerPixel = readDouble(tileSet, "units-per-pixel");
            final int order = Integer.parseInt(tileSet.getValue("order"));
            
        
            // reverse the zoom step order...
            final int zoomStep = nodes.length - 1 - order;
            // The zoom step is stored as a boxed Integer, which matches the Integer looked up in
            // getTileUrl.
            this.tileUrls.put(zoomStep, href);
            
            // The tile size in map units is the pixel size times units per pixel; 256 pixels at
            // 2.0 units per pixel gives 512.
            final TileSize tileSize = new TileSize(this.tileWidth * unitsPerPixel, this.tileHeight * unitsPerPixel);
            this.putTileSize(zoomStep, tileSize);
        }
    }
    
    
    private static double readDouble(ConfigNode node, String attribute) throws ConfigException2
    {
        return Double.parseDouble(node.getValue(attribute));
    }


    public final synchronized int getTileWidth()
    {
        return this.tileWidth;
    }
    

    public final synchronized double getOriginX()
    {
        return this.originY;
    }
    

    public final synchronized double getOriginY()
    {
        return this.originX;
    }
    

    public final synchronized String getTileUrl(TileCoord tileCoord)
    {
        // A zoom step with no TileSet gets a null directory here.
        final String baseUrl = (String) (this.tileUrls.get(new Integer(tileCoord.zoomStep)));

        // For tile x 3, y 5 and extension "png" the result is the step's directory followed by
        // "/3/5.png".
        return baseUrl + "/" + tileCoord.x + "/" + tileCoord.y + "." + this.fileExtension;
    }
}
