/*
 * Pairs a font with a name that toString returns; the constructor rejects a null font with
 * IllegalArgumentException.
 */
package prirotor.webmap.internal;

import java.awt.Font;

/**
 * Pairs a font with a name.
 */
public final class NamedFont {
    public final String name;
    public Font font;

    public NamedFont(String name, Font font) {
        this.name = name;
        if (font == null) {
            throw new IllegalArgumentException("Font cannot be set to null.");
        }
        this.font = font;
    }

    public final String toString() {
        return name;
    }
}
