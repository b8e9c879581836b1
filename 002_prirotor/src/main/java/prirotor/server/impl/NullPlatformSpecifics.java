/*
 * Implements PlatformSpecificsImpl with no-ops or the simplest AWT equivalents. Antialiasing
 * reports off, the stroke methods return or accept null, timeouts are ignored, and rotation and
 * texture drawing do nothing. PlatformFacade installs it when the runtime is judged too old or
 * when the richer implementation cannot be created.
 */
package prirotor.server.impl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URLConnection;

import prirotor.misc.internal.PlatformSpecificsImpl;

/**
 * Platform specifics that do nothing, used when no Java 1.2+ implementation is available.
 */
public final class NullPlatformSpecifics implements PlatformSpecificsImpl {
    @Override
    public final boolean isAntialiasing(Graphics ig) {
        return false;
    }

    @Override
    public final void setAntialiasing(Graphics ig, boolean enabled) {
    }

    @Override
    public final Object getStroke2(Graphics ig) {
        return null;
    }

    @Override
    public final void setStroke2(Graphics ig, Object state) {
    }

    @Override
    public final Object createStroke(int width) {
        return null;
    }

    @Override
    public final Object createDashedStroke(int width, int dash[]) {
        return null;
    }

    @Override
    public final Color createColor(int r, int g, int b, int a) {
        // The alpha value is dropped, so the color is always opaque.
        return new Color(r, g, b);
    }

    @Override
    public final void setConnectTimeout(URLConnection connection, int timeout) {
    }

    @Override
    public final void setReadTimeout(URLConnection connection, int timeout) {
    }

    @Override
    public final RuntimeException wrapException(Throwable e) {
        // Only the message is kept; the given throwable is not attached as the cause, so its stack
        // trace is not carried along.
        return new RuntimeException(e.getMessage());
    }

    @Override
    public final void rotate2(Graphics ig, double alpha, int x, int y) {
    }

    @Override
    public final void drawTexture(Graphics ig, Image image) {
    }

}
