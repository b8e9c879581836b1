package prirotor.webmap.internal;

import java.awt.Font;

/**
 * A class for storing a named font.
 */
public final class NamedFont {

    public final String name;
    public Font font;

    public NamedFont(final String name, final java.awt.Font font) {
        this.name = name;
        // The font must not be null; the name is not checked.
        if (font == null)
            throw new IllegalArgumentException("Font cannot be set to null.");
        this.font = font;
    }

    /**
     * Override the toString method to return the display name.
     * 
     * @return The display name.
     */
    public final String toString() {
        return this.name;
    }
}
