package prirotor.webmap.internal;

import java.awt.Graphics;
import java.awt.Image;

/**
 * Wrapper around an image that is drawn with an offset relative to a set pixel
 * coordinate.
 */
final class ImageSymbol extends Symbol {
    /**
     * Set once in either constructor; the ImageCache path may leave it null, so the size getters
     * check for null.
     */
    private final Image image;

    /** Basic constructor: loads the image from an image file. */
    ImageSymbol(ResourceUrl resource) {
        this.image = ImageCache.getImage(resource);
    }

    /**
     * Creates a ready-to-use symbol from an image object.
     *
     * @param image The image that will be drawn.
     */
    ImageSymbol(Image image) {
        if (image == null) {
            throw new IllegalArgumentException("Symbol cannot be null.");
        }
        this.image = image;
    }

    /** {@inheritDoc} */
    public final void draw(Graphics g, int x, int y) {
        // Shift from the target point to the image's top-left corner so the anchor point lands on
        // (x, y).
        x -= getAnchorX();
        y -= getAnchorY();
        g.drawImage(image, x, y, null);
    }

    /** {@inheritDoc} */
    public final int getWidth() {
        // A null image counts as zero size, which also puts a centered anchor at 0.
        if (image == null) {
            return 0;
        }
        return image.getWidth(null);
    }

    /** {@inheritDoc} */
    public final int getHeight() {
        if (image == null) {
            return 0;
        }
        return image.getHeight(null);
    }

    /** {@inheritDoc} */
    public final Image getImage() {
        return image;
    }
}
