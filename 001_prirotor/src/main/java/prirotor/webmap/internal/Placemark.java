package prirotor.webmap.internal;

import java.awt.Graphics;
import java.awt.Image;

/**
 * A description of an image that is to be rendered in the map display at a
 * specified location.
 */
public final class Placemark {
    /** The name of the placemark, used for identification. */
    public final String name;

    public Symbol symbol;

    /**
     * Constructs a basic placemark instance from an image file URL. The
     * offsets are initialised to the midpoint of each respective dimension
     * of the image, thus placing the center of the image at the target
     * location.
     *
     * @param name The name of the symbol, used for identification.
     * @param resource The URL of the image that will be displayed.
     */
    public Placemark(String name, String resource) {
        this.name = name;
        // The symbol starts centered on both axes, so the image center sits on the target point
        // until an offset is set.
        this.symbol = new ImageSymbol(ResourceUrl.parse(resource));
    }

    /**
     * Constructs a basic placemark instance from an image object. The
     * offsets are initialised to the midpoint of each respective dimension
     * of the image, thus placing the center of the image at the target
     * location.
     *
     * @param name The name of the symbol, used for identification.
     * @param symbol The image that will be displayed.
     */
    public Placemark(String name, Image symbol) {
        this.name = name;
        // Checked here so the message names the image argument before ImageSymbol repeats the same
        // check.
        if (symbol == null) {
            throw new IllegalArgumentException("Image cannot be null.");
        }
        this.symbol = new ImageSymbol(symbol);
    }

    /** Sets a fixed x-offset instead of centering horizontally. */
    public final void setOffsetX(int offsetX) {
        // Clearing the flag is required; while centered, getAnchorX ignores offsetX.
        symbol.centeredX = false;
        symbol.offsetX = offsetX;
    }

    /** Sets a fixed y-offset instead of centering vertically. */
    public final void setOffsetY(int offsetY) {
        // Clearing the flag is required; while centered, getAnchorY ignores offsetY.
        symbol.centeredY = false;
        symbol.offsetY = offsetY;
    }

    public final void draw(Graphics g, int x, int y) {
        symbol.draw(g, x, y);
    }

    /** {@inheritDoc} */
    public final String toString() {
        return this.name;
    }
}
