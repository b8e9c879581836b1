package prirotor.webmap.internal;

import java.awt.Color;

/**
 * Pairs a color with a name.
 */
public final class NamedColor {
    /** The name of the color. */
    public final String name;

    /** The color that this object refers to. */
    public Color color;

    /** Creates a new instance. */
    public NamedColor(String name, Color color) {
        // Validation goes through setColor, so the constructor rejects null by the same rule as
        // later updates.
        this.name = name;
        setColor(color);
    }

    /**
     * Assigns a new color.
     *
     * @throws IllegalArgumentException If <code>c</code> is <code>null</code>.
     */
    public final void setColor(Color c) {
        if (c == null) {
            throw new IllegalArgumentException("Color cannot be set to null.");
        }
        // The field is public, so direct writes bypass this null check.
        color = c;
    }

    /** {@inheritDoc} */
    public final String toString() {
        return name;
    }
}
