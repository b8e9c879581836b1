/*
 * Lists the platform-dependent operations for drawing, connection options, exception wrapping and
 * mouse-wheel handling, which PlatformSpecifics12 implements with Java2D. Callers only deal with
 * Graphics, Component and Object types.
 */
package prirotor.misc.internal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URLConnection;

import prirotor.webmap.internal.PlatformSpecifics;

public interface PlatformSpecificsImpl {
    boolean isAntialiasingEnabled(Graphics g);
    void setAntialiasing(Graphics g, boolean state);
    /**
     * Strokes are opaque Objects here; PlatformSpecifics12 hands out java.awt.Stroke values and
     * casts them back in setStroke2.
     */
    Object getStroke2(Graphics g);
    void setStroke2(Graphics g, Object stroke2);
    Object createStroke(int size);
    Object createDashedStroke(int size, int[] pattern);
    Color createColor(int r, int g, int b, int a);
    void setConnectionOptions(URLConnection c, int defaultTimeout);
    void resetConnectionOptions(URLConnection c, int defaultTimeout);
    RuntimeException wrapException(Throwable t);
    void addMouseWheelHandler(Component component, PlatformSpecifics.MouseEventListener handler);
    void removeMouseWheelHandler(Component component, PlatformSpecifics.MouseEventListener handler);
    void rotateGraphics(Graphics g, double radians, int centerX, int centerY);
    void setImageTexturePaint(Graphics g, Image img);
}
