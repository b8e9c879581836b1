package prirotor.webmap.internal;

/**
 * A class for storing a named color.
 */
public final class NamedColor {

    public final java.lang.String name;
    public java.awt.Color color;

    public NamedColor(final java.lang.String name, final java.awt.Color color) {
        this.name = name;
        this.setColor(color);
    }

    /**
     * Set the color. This can be changed without losing the name which it
     * maps to.
     * 
     * @param color
     *            The new color, not null.
     */
    public final void setColor(final java.awt.Color color) {
        // The color is never null once constructed, since the constructor also goes through this
        // check.
        if (color == null)
            throw new IllegalArgumentException("Color cannot be set to null.");
        this.color = color;
    }

    /**
     * Override the toString method to return the display name.
     * 
     * @return The display name.
     */
    public java.lang.String toString() {
        return this.name;
    }
}
