package prirotor.webmap.test;

import java.applet.Applet;
import java.awt.Color;

import prirotor.webmap.internal.JavaScriptNotifier;

/**
 * Test applet; page script is expected to call testLiveConnect.
 */
public class AppletTest extends Applet {

    public AppletTest() {

    }

    public void init() {
        setBackground(Color.green);
        repaint();
    }

    public void start() {
        // place any code that needs to run on page entry here
    }

    public void testLiveConnect() {
        setBackground(Color.WHITE);
        repaint();
        // Background goes from green in init to white here, so a visible color change shows that
        // this method ran, even if the JavaScript notification then fails.
        JavaScriptNotifier notifier = new JavaScriptNotifier(this);
        notifier.notifyJavaScript();
    }

    public void stop() {
        // place any code that needs to run on page exit here
    }

    public void destroy() {
        // place any code that needs to run on applet unload here
        // graceful shutdown of threads, etc.
    }
}
