package prirotor.server.impl;

/**
 * Immutable object class representing width and height information for a tile.
 */
public final class TileSize
{
    /**
     * The width of the tile.
     */
    public final double width;
    
    /**
     * The height of the tile.
     */
    public final double height;


    /**
     * Constructor.
     * 
     * @param width The width of the tile.
     * @param height The height of the tile.
     */
    public TileSize(double width, double height)
    {
        // Values are in map units per tile, not pixels; the tile sources fill them from the server
        // or from units-per-pixel.
        this.width = width;
        this.height = height;
    }
}
