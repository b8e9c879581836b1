package prirotor.server.impl;

import java.awt.Graphics;
import java.awt.Image;

/**
 * Main concept class used to draw raster symbol objects in the map engine.
 */
public abstract class Symbol
{
    private int offsetX;
    private int offsetY;
    /**
     * By default the symbol is centered on the point it is drawn at.
     */
    private boolean autoOffsetX = true;
    private boolean autoOffsetY = true;

    
    /**
     * Sets this symbols specified x offset.
     * 
     * @param offsetX The new x coordinate to map the symbols local x coordinate 0 to.
     */
    public final void setOffsetX(int offsetX)
    {
        // Any explicit offset, zero included, turns off automatic centering for that axis.
        this.autoOffsetX = false;
        this.offsetX = offsetX;
    }


    /**
     * Sets this symbols specified y offset.
     * 
     * @param offsetY The new y coordinate to map the symbols local y coordinate 0 to.
     */
    public final void setOffsetY(int offsetY)
    {
        this.autoOffsetY = false;
        this.offsetY = offsetY;
    }
    
    
    /**
     * Retrieves the value which the symbols x-coordinate value of 0 is mapped to.
     * 
     * @return The x-coordinate of local x 0.
     */
    public final int getOffsetX()
    {
        if (this.autoOffsetX)
        {
            // Odd sizes round down; a width of 7 gives an offset of 3.
            return this.getWidth()/2;
        }
        
        return this.offsetX;
    }
    
    
    /**
     * Retrieves the value which the symbols y-coordinate value of 0 is mapped to.
     * 
     * @return The y-coordinate of local y 0.
     */
    public final int getOffsetY()
    {
        if (this.autoOffsetY)
        {
            return this.getHeight()/2;
        }
        
        return this.offsetY;
    }
    
    
    public abstract void draw(Graphics g, int x, int y);


    public abstract int getWidth();
    

    public abstract int getHeight();

    
    public abstract Image getImage();
}
