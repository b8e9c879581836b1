/*
 * Stand-in for netscape.javascript.JSObject of the browser's Java plug-in (LiveConnect), whose
 * getWindow(Applet) is gone from JDK 17's jdk.jsobject module. Only the members that the applet
 * calls, and setWindow, through which a host doing the plug-in's part (prirotor.webmap.example)
 * hands the applet its page window. It is compiled and run with --limit-modules java.se, so that
 * this class, and not the JDK module's, is the one seen (README, "Stand-ins").
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	private static JSObject window;

	/** Evaluates a script in the page's JavaScript context. */
	public abstract Object eval(String script);

	/** A host that does the browser plug-in's part hands here the page window of its applet. */
	public static void setWindow(JSObject pageWindow) {
		window = pageWindow;
	}

	/**
	 * The page window of the applet. Only a browser plug-in, or a host doing its part, has one;
	 * outside of them no page holds the applet, which is refused.
	 */
	public static JSObject getWindow(Applet applet) {
		// One window serves every applet, and the argument only names it in the message. The
		// plug-in gives each applet its own page's window.
		if (window != null) {
			return window;
		}
		throw new IllegalStateException("No browser page hosts the applet " + applet + ", so it has no JavaScript window");
	}
}
