/*
 * Switches antialiasing on or off for a Graphics, and restore() writes back the value
 * supportsAcceleration reported at construction; call restore after drawing.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

public final class RenderHintScope {

    private final Graphics graphics;
    private final boolean savedHint;

    public RenderHintScope(final Graphics graphics, final boolean antialias) {
        this.graphics = graphics;
        this.savedHint = PlatformSpecifics.supportsAcceleration(graphics);
        PlatformSpecifics.setAntialias(graphics, antialias);
    }

    public final void restore() {
        PlatformSpecifics.setAntialias(graphics, savedHint);
    }
}
