/*
 * Symbol backed by an AWT image, drawn so that the anchor from Symbol falls on the requested
 * point. The Image constructor rejects null, while the Url constructor stores whatever ImageCache
 * returns, and a null image reports a size of 0.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;
import java.awt.Image;

final class ImageSymbol extends Symbol {

    private final Image image;

    ImageSymbol(final Url url) {
        image = ImageCache.getImage(url);
    }

    ImageSymbol(final Image image) {
        if (image == null)
            throw new IllegalArgumentException("Symbol cannot be null.");
        this.image = image;
    }

    public void draw(final Graphics g, final int x, final int y) {
        // A centered 20x10 image drawn at (100, 50) has its top-left corner at (90, 45).
        final int drawX = x - this.anchorX();
        final int drawY = y - this.anchorY();

        g.drawImage(this.image, drawX, drawY, null);
    }

    public int getWidth() {
        return (this.image == null) ? 0 : this.image.getWidth(null);
    }

    public int getHeight() {
        return (this.image == null) ? 0 : this.image.getHeight(null);
    }

    public Image getImage() {
        return this.image;
    }
}
