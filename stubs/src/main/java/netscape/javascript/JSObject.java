/*
 * Stand-in for netscape.javascript.JSObject of the browser's Java plug-in (LiveConnect), whose
 * getWindow(Applet) is gone from JDK 17's jdk.jsobject module. Only the members that the applet
 * calls. It is compiled and run with --limit-modules java.se, so that this class, and not the JDK
 * module's, is the one seen (README, "Stand-ins").
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	/** Evaluates a script in the page's JavaScript context. */
	public abstract Object eval(String script);

	/**
	 * The page window of the applet. Only a browser plug-in hosting the applet has one; outside of
	 * a browser no page holds the applet, which is refused.
	 */
	public static JSObject getWindow(Applet applet) {
		throw new IllegalStateException("No browser page hosts the applet " + applet + ", so it has no JavaScript window");
	}
}
