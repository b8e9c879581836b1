package prirotor.server.impl;

import java.awt.Font;

/**
 * Represents a font object associated with a name.
 */
public final class NamedFont
{
    /**
     * The name of this named font.
     */
    public final String name;

    /**
     * The java.awt native font object this named font holds.
     */
    public Font font;
    

    /**
     * Constructor.
     * 
     * @param name The name of the font.
     * @param font The font object to hold.
     */
    public NamedFont(String name, Font font)
    {
        this.name = name;
        // Going through the setter applies the null check to the constructor as well.
        this.setFont(font);
    }
    

    /**
     * Updates the font object held by this named font.
     * 
     * @param font The font object to hold.
     * @throws IllegalArgumentException If font is null.
     */
    public final void setFont(Font font)
    {
        if (font == null)
        {
            throw new IllegalArgumentException("Font cannot be set to null.");
        }

        this.font = font;
    }


    /**
     * @return The name of the font.
     */
    public final String toString()
    {
        return this.name;
    }
}
