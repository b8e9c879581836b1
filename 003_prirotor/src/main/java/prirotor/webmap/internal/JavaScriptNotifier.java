/*
 * Calls back into the page's JavaScript through LiveConnect. It evaluates a fixed script in the
 * applet's browser window.
 */
package prirotor.webmap.internal;

import netscape.javascript.JSObject;

import prirotor.webmap.test.AppletTest;

/**
 * Calls JavaCheck.liveConnectReply() in the page's JavaScript.
 *
 */
public final class JavaScriptNotifier {
	private final AppletTest applet;

	public JavaScriptNotifier(AppletTest applet) {
		this.applet = applet;
	}

	public final synchronized void notifyJavaScript() {
		StringBuffer js = new StringBuffer("JavaCheck.liveConnectReply()");
		JSObject window = getWindow();
		window.eval(js.toString());
	}

	/**
	 * Keeps asking LiveConnect for the window, yielding between tries, until a non-null one is
	 * returned. The caller is blocked until then.
	 */
	private JSObject getWindow() {
		JSObject window = JSObject.getWindow(applet);
		while (window == null) {
			Thread.yield();
			window = JSObject.getWindow(applet);
		}
		return window;
	}
}
