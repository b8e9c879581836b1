package prirotor.webmap.internal;

import java.awt.Graphics;
import java.awt.Image;

/**
 * Handles offsetting and drawing. This is the base class for image symbols.
 */
public abstract class Symbol {

    /**
     * When not {@link #centeredX centered}: the anchor point x-coordinate,
     * relative to the left side of the image, in pixels.
     */
    int offsetX;

    /**
     * When not {@link #centeredY centered}: the anchor point y-coordinate,
     * relative to the upper side of the image, in pixels.
     */
    int offsetY;

    /**
     * When <code>true</code>: the horizontal center of the image is used as
     * the x-anchor point.
     */
    boolean centeredX = true;

    /**
     * When <code>true</code>: the vertical center of the image is used as
     * the y-anchor point.
     */
    boolean centeredY = true;

    /**
     * The current x-offset, in pixels, of the image.
     *
     * @return the distance between the left edge of the image and the anchor
     *         point;
     */
    public final int getAnchorX() {
        // Integer division rounds down: a 7-pixel-wide image anchors at x 3.
        if (centeredX) {
            return (getWidth() / 2);
        }
        return offsetX;
    }

    /**
     * The current y-offset, in pixels, of the image.
     *
     * @return the distance between the upper edge of the image and the anchor
     *         point;
     */
    public final int getAnchorY() {
        // Integer division rounds down: a 9-pixel-high image anchors at y 4.
        if (centeredY) {
            return (getHeight() / 2);
        }
        return offsetY;
    }

    /**
     * Draws the symbol.
     *
     * @param g The graphics context that the image will be drawn to.
     * @param x The x-coordinate of the target location.
     * @param y The y-coordinate of the target location.
     */
    public abstract void draw(Graphics g, int x, int y);

    /** The width of the symbol, in pixels. */
    public abstract int getWidth();

    /** The height of the symbol, in pixels. */
    public abstract int getHeight();

    /** The image that this symbol represents. */
    public abstract Image getImage();
}
