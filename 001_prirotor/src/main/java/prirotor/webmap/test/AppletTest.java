/*
 * A test applet that paints itself green on init, and on testLiveConnect turns white and calls
 * JavaCheck.liveConnectReply() in its browser window through LiveConnect.
 */
package prirotor.webmap.test;

import java.applet.Applet;
import java.awt.Color;

import netscape.javascript.JSObject;

public class AppletTest
    extends Applet {
    @Override
    public void init() {
        setBackground(Color.green);
        repaint();
    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
    }

    final class LiveConnectCaller {

        LiveConnectCaller() {
            super();
        }

        public final synchronized void invokeReply() {
            StringBuffer buf = new StringBuffer();
            buf.append("JavaCheck.liveConnectReply()");
            JSObject window = getWindow();
            window.eval(buf.toString());
        }

        /**
         * Yields and retries until JSObject.getWindow returns a window, so invokeReply blocks
         * until the page window is available.
         */
        private JSObject getWindow() {
            JSObject window = JSObject.getWindow(applet);

            while (window == null) {
                Thread.yield();

                window = JSObject.getWindow(applet);
            }

            return window;
        }

        private final AppletTest applet = AppletTest.this; // set the reference to the applet instance

    }

    /**
     * The background change comes before the script call, so it is visible even if the call then
     * blocks.
     */
    public void testLiveConnect() {
        setBackground(Color.WHITE);
        repaint();

        LiveConnectCaller caller = new LiveConnectCaller();
        caller.invokeReply();
    }


}
