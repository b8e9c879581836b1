package prirotor.server.impl;

import java.awt.Graphics;
import java.awt.Image;

/**
 * Represents a symbol referenced by a name.
 */
public final class NamedSymbol
{
    /**
     * The name of this named symbol.
     */
    public final String name;

    /**
     * The symbol this named symbol holds.
     */
    public Symbol symbol;
 
    
    /**
     * Constructor for defining a symbol with an image loaded from a path.
     * 
     * @param name The name of the symbol.
     * @param imagePath The path to the image file.
     */
    public NamedSymbol(String name, String imagePath)
    {
        this.name = name;
        this.setImagePath(imagePath);
    }

    
    /**
     * Constructor for defining a symbol with an existing image.
     * 
     * @param name The name of the symbol.
     * @param image The java.awt Image object to hold, may not be null.
     * @throws IllegalArgumentException If the image is null.
     */
    public NamedSymbol(String name, Image image)
    {
        this.name = name;
        this.setImage(image);
    }


    /**
     * Set the path for the symbol.
     * 
     * @param imagePath The path to the image to load.
     */
    public final void setImagePath(String imagePath)
    {
        // Each call makes a new ImageSymbol, so any offsets set earlier are lost.
        final Url url = Url.parsePath(imagePath);
        
        this.symbol = new ImageSymbol(url);
    }
    
    
    /**
     * Update the image held by this symbol.
     * 
     * @param image The java.awt Image object to hold, may not be null.
     * @throws IllegalArgumentException If the image is null.
     */
    public final void setImage(Image image)
    {
        if (image == null)
        {
            throw new IllegalArgumentException("Image cannot be null.");
        }
        
        // Replacing the symbol resets the offsets to automatic centering.
        this.symbol = new ImageSymbol(image);
    }
    
    
    /**
     * Requests that every symbol drawn maps it's local x-coordinate position to this value on the map.
     * 
     * @param offsetX The x value to map the symbols local x-coordinate position 0 to.
     */
    public final void setOffsetX(int offsetX)
    {
        // This changes only the current symbol; setting a new image or path afterwards discards
        // it.
        this.symbol.setOffsetX(offsetX);
    }


    /**
     * Requests that every symbol drawn maps it's local y-coordinate position to this value on the map.
     * 
     * @param offsetY The y value to map the symbols local y-coordinate position 0 to.
     */
    public final void setOffsetY(int offsetY)
    {
        this.symbol.setOffsetY(offsetY);
    }


    /**
     * Draw this symbol.
     * 
     * @param g The destination graphics context where this symbol is to be drawn.
     * @param x The x-coordinate where it should be drawn.
     * @param y The y-coordinate where it should be drawn.
     */
    public final void draw(Graphics g, int x, int y)
    {
        this.symbol.draw(g, x, y);
    }
    
    
    /**
     * Gets the actual image width and height taking into account this symbols x and y coordinate system
     * adjustments.
     * 
     * @return The screen adjusted bounding box of this symbol.
     */
    public final int[] getBounds()
    {
        final int width = this.symbol.getWidth();
        final int height = this.symbol.getHeight();
        
        // Example: a 20x10 symbol with automatic offsets gives bounds {-10, -5, 10, 5}.
        final int xMin = -this.symbol.getOffsetX();
        final int xMax = width - this.symbol.getOffsetX();
        final int yMin = -this.symbol.getOffsetY();
        final int yMax = height - this.symbol.getOffsetY();

        return new int[]{ xMin, yMin, xMax, yMax };
    }


    /**
     * @return The name of the symbol.
     */
    public final String toString()
    {
        return this.name;
    } 
}
