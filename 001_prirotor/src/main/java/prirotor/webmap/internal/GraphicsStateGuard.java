/*
 * Sets antialiasing on a Graphics through PlatformSpecifics when constructed. restore then sets it
 * to the value isGraphicsSupported returned at construction, and nothing is reset unless restore
 * is called.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

public final class GraphicsStateGuard
{
    private final Graphics graphics;
    private final boolean savedState;

    public GraphicsStateGuard(Graphics graphics, boolean newState)
    {
        this.graphics=graphics;
        savedState=PlatformSpecifics.isGraphicsSupported(graphics);
        PlatformSpecifics.setAntialiasing(graphics, newState);
    }

    public final void restore()
    {
        PlatformSpecifics.setAntialiasing(graphics, savedState);
    }

}
