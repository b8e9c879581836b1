package prirotor.server.impl;

import java.awt.Graphics;
import java.awt.Image;

/**
 * Symbol drawn from an image.
 */
final class ImageSymbol extends Symbol
{
    private final Image image;
    

    ImageSymbol(Url url)
    {
        // This constructor does no null check, so the image may be null, which is why the size
        // getters fall back to 0.
        this.image = ImageCache.getImage(url);
    }

    
    ImageSymbol(Image image)
    {
        if (image == null)
        {
            throw new IllegalArgumentException("Symbol cannot be null.");
        }
       
        this.image = image;
    }


    public final void draw(Graphics g, int x, int y)
    {
        // The offset is subtracted so that the symbol's anchor point lands on (x, y).
        x -= this.getOffsetX();
        y -= this.getOffsetY();

        g.drawImage(this.image, x, y, null);
    }
    
    
    /**
     * Calculates and returns the width of the symbol.
     * 
     * @return The width of the symbol. 0 if the image symbol has no image.
     */
    public final int getWidth()
    {
        if (this.image == null)
        {
            return 0;
        }
        
        // A null observer gives -1 when the width is not yet known.
        return this.image.getWidth(null);
    }


    /**
     * Calculates and returns the height of the symbol.
     * 
     * @return The height of the symbol. 0 if the image symbol has no image.
     */
    public final int getHeight()
    {
        if (this.image == null)
        {
            return 0;
        }
        
        return this.image.getHeight(null);
    }


    /**
     * Gets the underlying image.
     */
    public final Image getImage()
    {
        return this.image;
    }
}
