package prirotor.server.impl;

import java.awt.Color;

/**
 * Represents a color referenced by a name.
 */
public final class NamedColor
{
    /**
     * The name of this named color.
     */
    public final String name;

    /**
     * The java.awt native color object this named color holds.
     */
    public Color color;
    
    
    /**
     * Constructor.
     * 
     * @param name The name of the color.
     * @param color The color object to hold.
     */
    public NamedColor(String name, Color color)
    {
        this.name = name;
        // Going through the setter applies the null check to the constructor as well.
        this.setColor(color);
    }
    
    
    /**
     * Updates the color object held by this named color.
     * 
     * @param color The color object to hold.
     * @throws IllegalArgumentException If color is null.
     */
    public final void setColor(Color color)
    {
        // A null color is refused so readers never have to check for it.
        if (color == null)
        {
            throw new IllegalArgumentException("Color cannot be set to null.");
        }

        this.color = color;
    }
    
    
    /**
     * @return The name of the color.
     */
    public final String toString()
    {
        return this.name;
    }
}
