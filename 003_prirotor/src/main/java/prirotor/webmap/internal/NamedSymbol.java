package prirotor.webmap.internal;

import java.awt.Graphics;
import java.awt.Image;

/**
 * A class for storing a named symbol.
 */
public final class NamedSymbol {

    public final String name;
    public Symbol symbol;

    public NamedSymbol(final String name, final java.lang.String path) {

        this.name = name;
        // The symbol is built from the path, so it starts centered on both axes.
        symbol = new ImageSymbol(Url.fromUrl(path));
    }

    public NamedSymbol(final String name, final Image image) {

        this.name = name;
        if (image == null)
            throw new IllegalArgumentException("Image cannot be null.");
        symbol = new ImageSymbol(image);
    }

    /**
     * Setting an offset turns off centering on that axis only; the other axis keeps its own mode.
     */
    public final void setOffsetX(final int offsetX) {
        symbol.centerX = false;
        symbol.offsetX = offsetX;
    }

    public final void setOffsetY(final int offsetY) {
        symbol.centerY = false;
        symbol.offsetY = offsetY;
    }

    public final void draw(final Graphics g, final int x, final int y) {
        this.symbol.draw(g, x, y);
    }

    /**
     * Override the toString method to return the display name.
     * 
     * @return The name of this symbol.
     */
    public final String toString() {
        return this.name;
    }
}
