/*
 * Base for map symbols: subclasses supply size, image and drawing. anchorX and anchorY give the
 * pixel inside the symbol that lands on the drawn point, the center by default or a fixed offset
 * once a center flag is cleared.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;
import java.awt.Image;

public abstract class Symbol {

    boolean centerX;

    boolean centerY;

    int offsetX;

    int offsetY;

    public Symbol() {
        centerX = true;
        centerY = true;
    }

    public final int anchorX() {
        // Integer division: width 21 gives 10.
        return this.centerX ? this.getWidth() / 2 : this.offsetX;
    }

    public final int anchorY() {
        return this.centerY ? this.getHeight() / 2 : this.offsetY;
    }

    // methods to override

    public abstract void draw(Graphics g, int x, int y);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Image getImage();
}
