package prirotor.misc.internal;

import java.net.URLConnection;

/**
 * The applet's implementation for Java 5 and later, which PlatformSpecifics loads by name: the
 * Java2D hooks of PlatformSpecifics12, plus the URLConnection timeouts (in milliseconds).
 */
public class PlatformSpecifics15 extends PlatformSpecifics12 {

    /**
     * Only the connect timeout is set here; resetConnectionOptions sets the read timeout.
     */
    public final void setConnectionOptions(URLConnection c, int connectTimeout) {
        c.setConnectTimeout(connectTimeout);
    }

    public final void resetConnectionOptions(URLConnection c, int readTimeout) {
        c.setReadTimeout(readTimeout);
    }
}
