/*
 * Selects one PlatformSpecificsImpl when the class is initialized and routes each static method to
 * it. Callers can therefore use the stroke, antialiasing, color, timeout, rotation, texture and
 * exception helpers without checking the Java version. The choice is based on the java.version,
 * java.specification.version, java.vendor and java.vm.name system properties, compared as strings.
 * When no richer implementation can be created, NullPlatformSpecifics is used and isImplAvailable
 * reports false.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URLConnection;

import prirotor.misc.internal.PlatformSpecificsImpl;

public abstract class PlatformFacade {

    private static final Logger LOG = Logger.get("prirotor.misc.internal.PlatformSpecifics");

    /**
     * True only when an implementation was created by reflection.
     */
    private static boolean implAvailable;
    /**
     * Once the static block completes, impl is non-null in both branches.
     */
    private static PlatformSpecificsImpl impl;

    static {
        String specVersion = System.getProperty("java.version");
        String specification = System.getProperty("java.specification.version");
        String vendor = System.getProperty("java.vendor");
        String vm = System.getProperty("java.vm.name");
        // too old device or some not working implementation
        if ((specification != null && specification.compareTo("1.2") < 0) ||
                ((vendor.indexOf("Microsoft") >= 0 || vendor.indexOf("Apple") >= 0)
                        && specVersion.compareTo("1.2") < 0) ||
                "J9".equals(vm)) {
            // A specification below 1.2, a Microsoft or Apple vendor reporting a version below
            // 1.2, or a VM named J9 all get the no-op implementation.
            implAvailable = false;
            impl = new NullPlatformSpecifics();
        } else {
            String implClass;
            // A specification of 1.5 or later, or such a vendor with version 1.5 or later, selects
            // PlatformSpecifics15; anything else selects PlatformSpecifics12.
            if ((specification != null && specification.compareTo("1.5") >= 0) ||
                    ((vendor.indexOf("Microsoft") >= 0 || vendor.indexOf("Apple") >= 0)
                            && specVersion.compareTo("1.5") >= 0)) {
                implClass = "prirotor.misc.internal.PlatformSpecifics15";
            } else {
                implClass = "prirotor.misc.internal.PlatformSpecifics12";
            }
            try {
                // The class is loaded by name only when selected. A missing class or a failed
                // instantiation is logged and leaves impl null.
                impl = (PlatformSpecificsImpl) Class.forName(implClass).newInstance();
            } catch (ClassNotFoundException e) {
                LOG.error("Class "+implClass+" not found. Please make sure that it is available.");
            } catch (Exception e) {
                LOG.error("Could not initialize platform specifics", e);
            }

            // A failed load falls back to the no-op implementation.
            if (impl == null) {
                implAvailable = false;
                impl = new NullPlatformSpecifics();
                LOG.info("Java1.1 api will be used");
            } else {
                implAvailable = true;
            }
        }
    }

    public static boolean isImplAvailable() {
        return implAvailable;
    }

    public static boolean hasGraphicsState(Graphics g) {
        // The facade names differ from the implementation's: hasGraphicsState reads antialiasing,
        // the save and restore methods get and set the stroke, getNativeObject creates a solid
        // stroke and createNativeHandle a dashed one.
        return impl.isAntialiasing(g);
    }

    public static void setGraphicsFlag(Graphics g, boolean enabled) {
        impl.setAntialiasing(g, enabled);
    }

    public static Object saveGraphicsState(Graphics g) {
        return impl.getStroke2(g);
    }

    public static void restoreGraphicsState(Graphics g, Object state) {
        impl.setStroke2(g, state);
    }

    public static Object createNativeHandle(int width, int[] dash) {
        return impl.createDashedStroke(width, dash);
    }

    public static Object getNativeObject(int width) {
        return impl.createStroke(width);
    }

    public static Color makeColor(int r, int g, int b, int a) {
        return impl.createColor(r, g, b, a);
    }

    public static void applyConnectTimeout(URLConnection connection, int timeout) {
        impl.setConnectTimeout(connection, 15000);
    }

    public static void applyReadTimeout(URLConnection connection, int timeout) {
        impl.setReadTimeout(connection, 30000);
    }

    public static RuntimeException wrapException(Throwable e) {
        return impl.wrapException(e);
    }

    public static void drawScaled(Graphics g, double alpha, int x, int y) {
        // Delegates to rotate2, and drawImageNative below delegates to drawTexture, each with
        // unchanged arguments.
        impl.rotate2(g, alpha, x, y);
    }

    public static void drawImageNative(Graphics g, Image image) {
        impl.drawTexture(g, image);
    }
}
