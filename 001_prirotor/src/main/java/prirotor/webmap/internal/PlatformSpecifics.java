/*
 * Static facade over one PlatformSpecificsImpl that the class initializer chooses once from Java
 * system properties. Antialiasing, strokes, rotation, texture paint, color creation, connection
 * timeouts, exception wrapping and mouse listener registration are all forwarded to that single
 * shared instance. If the runtime is judged too old, the VM is named J9, or the chosen class
 * cannot be instantiated, PlatformSpecificsFallback is used and isNativeAvailable reports false.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.net.URLConnection;

import prirotor.misc.internal.PlatformSpecificsImpl;

/**
* Entry point for platform specific classes.
* Its purpose is to make dealing with platform differences easier.
*
*/
public abstract class PlatformSpecifics {

	public static interface MouseEventListener {
		abstract public void onMouseEvent(ExtendedMouseEvent e);
	}
	
	/**
	 * Copies the component, id, time, modifiers, position, click count and popup flag of an
	 * existing event and adds a button number.
	 */
	public static final class ExtendedMouseEvent extends MouseEvent {
		public ExtendedMouseEvent(MouseEvent e, int b) {
			super(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger());
			button = b;
		}
		public final int button;
	}
	
	private static final Logger logger = Logger.get("prirotor.misc.internal.PlatformSpecifics");

	/**
	 * True only after a reflectively loaded implementation was instantiated.
	 */
	private static boolean nativeAvailable;
	private static PlatformSpecificsImpl impl;

	public static boolean isNativeAvailable() {
		return nativeAvailable;
	}

	static {
		
		String runtimeVersion = System.getProperty("java.version");
		String specificationVersion = System.getProperty("java.specification.version");
		String vendor = System.getProperty("java.vendor");
		String vmName = System.getProperty("java.vm.name");
		
		// Versions are compared as strings with compareTo. For vendors containing Microsoft or
		// Apple, java.version is checked instead of the specification version.
		if((specificationVersion!=null && specificationVersion.compareTo("1.2")<0)
				|| ((vendor.indexOf("Microsoft")>=0 || vendor.indexOf("Apple")>=0) && runtimeVersion.compareTo("1.2")<0)
				|| ("J9".equals(vmName))) {
			nativeAvailable = false;
			impl = new PlatformSpecificsFallback();
		}
		else {
			String classname;
			// Specification 1.5 or later selects PlatformSpecifics15; anything from 1.2 up to that
			// selects PlatformSpecifics12.
			if((specificationVersion!=null && specificationVersion.compareTo("1.5")>=0)
					|| ((vendor.indexOf("Microsoft")>=0 || vendor.indexOf("Apple")>=0) && runtimeVersion.compareTo("1.5")>=0)) {
				classname = "prirotor.misc.internal.PlatformSpecifics15";
			}
			else {
				classname = "prirotor.misc.internal.PlatformSpecifics12";
			}

			try {
				// newInstance needs a public no-argument constructor; any failure is only logged
				// and leaves impl null.
				impl = (PlatformSpecificsImpl) Class.forName(classname).newInstance();
			}
			catch(ClassNotFoundException e) {
				logger.error("Class " + classname + " not found. Please make sure that it is available.");
			}
			catch(Exception e) {
				logger.error("Could not initialize platform specifics", e);
			}

			// A null impl here means the reflective load failed, so the fallback takes over.
			if(impl==null) {
				nativeAvailable = false;
				impl = new PlatformSpecificsFallback();
				logger.info("Java1.1 api will be used");
			}
			else {
				nativeAvailable = true;
			}
		}
	}

	/**
	 * Answers with the implementation's isAntialiasingEnabled result for g, which the fallback
	 * always reports as false.
	 */
	public static boolean isGraphicsSupported(Graphics g) {
		return impl.isAntialiasingEnabled(g);
	}
	public static void setAntialiasing(Graphics g, boolean flag) {
		impl.setAntialiasing(g, flag);
	}
	public static Object getStroke(Graphics g) {
		return impl.getStroke2(g);
	}
	public static void setStroke(Graphics g, Object state) {
		impl.setStroke2(g, state);
	}

	public static Object createBuffer(int length, int[] data) {
		return impl.createDashedStroke(length, data);
	}

	public static Object createStroke(int length) {
		return impl.createStroke(length);
	}

	public static Color createColor(int rgb, int trans, int r, int g) {
		return impl.createColor(rgb, trans, r, g);
	}


	public static void setConnectTimeout(URLConnection connection, int ms) {
		impl.setConnectionOptions(connection, ms);
	}

	public static void setReadTimeout(URLConnection connection, int ms) {
		impl.resetConnectionOptions(connection, ms);
	}

	public static RuntimeException wrapException(Throwable t) {
		return impl.wrapException(t);
	}

	public static void addMouseListener(Component c, PlatformSpecifics.MouseEventListener l) {
		impl.addMouseWheelHandler(c, l);
	}

	public static void removeMouseListener(Component c, PlatformSpecifics.MouseEventListener l) {
		impl.removeMouseWheelHandler(c, l);
	}
	
	public static void rotate(Graphics g, double factor, int dx, int dy) {
		impl.rotateGraphics(g, factor, dx, dy);
	}
	
	public static void setPattern(Graphics g, Image i) {
		impl.setImageTexturePaint(g, i);
	}

}
