package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URLConnection;

import prirotor.misc.internal.PlatformSpecificsImpl;

/**
 * Provides a method to load native/VM specific classes for a
 * JVM, with which it is possible to talk via reflection. Please see 
 * PlatformSpecificsImpl for documentation of the methods.
 * By default, all features that are not supported by the installed
 * JVM will not be used.
 */
public abstract class PlatformSpecifics {

	private static final Logger nativeEnabled = Logger.get("prirotor.misc.internal.PlatformSpecifics");

	private static boolean nativeAvailable;

	private static PlatformSpecificsImpl impl;

	static {
		// Version strings are compared as text, so "1.10" sorts before "1.2".
		String vers = System.getProperty("java.version"); // 1.2, 1.1.7 (microsoft jdk), ...
		String specVers = System.getProperty("java.specification.version"); // 1.4
		String vendor = System.getProperty("java.vendor"); // Apple Computer, Inc.
		String vmName = System.getProperty("java.vm.name"); // "J9" for J9 VM 
		String className;
		// Old VMs and J9 get the no-op implementation without trying reflection.
		if ((specVers != null && specVers.compareTo("1.2") < 0) || ((vendor.indexOf("Microsoft") >= 0 || vendor.indexOf("Apple") >= 0) && vers.compareTo("1.2") < 0)
			|| "J9".equals(vmName)
			){
			nativeAvailable = false;

			// Fall-back implementation calls no-op methods.
			impl = new NoOpPlatformSpecifics();
		} else {
			// A 1.5 spec or later selects the richer implementation; anything between 1.2 and 1.5
			// gets the 1.2 one.
			if ((specVers != null && specVers.compareTo("1.5") >= 0) || ((vendor.indexOf("Microsoft") >= 0 || vendor.indexOf("Apple") >= 0) && vers.compareTo("1.5") >= 0)) {
				className = "prirotor.misc.internal.PlatformSpecifics15";
			} else {
				className = "prirotor.misc.internal.PlatformSpecifics12";
			}

			try {
				// Loaded by name so this class links even when the implementation classes cannot
				// run on this VM.
				impl = (PlatformSpecificsImpl) Class.forName(className).newInstance();
			} catch (ClassNotFoundException e) {
				nativeEnabled.error("Class " + className + " not found. Please make sure that it is available.");
			} catch (Exception e) {
				nativeEnabled.error("Could not initialize platform specifics", e);
			}

			// Any load failure falls back to no-op, so impl is never null after class init.
			if (impl == null) {
				nativeAvailable = false;
				impl = new NoOpPlatformSpecifics();

				// startup message
				nativeEnabled.info("Java1.1 api will be used");
			} else {
				nativeAvailable = true;
			}
		}

	}

	public static boolean isNativeEnabled() {
		return nativeAvailable;
	}

	/**
	 * @nowarn
	 */
	public static boolean supportsAcceleration(Graphics g) {
		// With the no-op implementation this is always false.
		return impl.isAntialiasingEnabled(g);
	}

	/**
	 * @nowarn
	 */
	public static void setAntialias(Graphics g, boolean set) {
		impl.setAntialiasing(g, set);
	}

	/**
	 * @nowarn
	 */
	public static Object saveState(Graphics gfx) {
		return impl.getStroke2(gfx);
	}

	/**
	 * @nowarn
	 */
	public static void restoreState(Graphics gfx, Object data) {
		impl.setStroke2(gfx, data);
	}

	/**
	 * @nowarn
	 */
	public static Object createBuffer(int width, int[] dashingPattern) {
		return impl.createDashedStroke(width, dashingPattern);
	}

	/**
	 * @nowarn
	 */
	public static Object createBuffer(int width) {
		return impl.createStroke(width);
	}

	/**
	 * @nowarn
	 */
	public static Color createColor(int r, int g, int b, int a) {
		return impl.createColor(r, g, b, a);
	}

	/**
	 * Always applies a connect timeout of 15000 ms; the given value is not used.
	 * @nowarn
	 */
	public static void setConnectTimeout(URLConnection connection, int connTimeout) {
		impl.setConnectionOptions(connection, 15000);
	}
	/**
	 * Always applies a read timeout of 30000 ms; the given value is not used.
	 * @nowarn
	 */
	public static void setReadTimeout(URLConnection connection, int readTimeout) {
		impl.resetConnectionOptions(connection, 30000);
	}

	/**
	 * @nowarn
	 */
	public static RuntimeException wrapException(Throwable cause) {
		return impl.wrapException(cause);
	}

	/**
	 * @nowarn
	 */
	public static void addHandler(Component source, WheelEventHandler handler) {
		impl.addMouseWheelHandler(source, handler);
	}

	/**
	 * @nowarn
	 */
	public static void removeHandler(Component source, WheelEventHandler handler) {
		impl.removeMouseWheelHandler(source, handler);
	}

	public static void drawScaled(Graphics g, double scale, int w, int h) {
		impl.rotateGraphics(g, scale, w, h);
	}
	
	public static void drawImage(Graphics g, Image image){
		impl.setImageTexturePaint(g, image);
	}

}
