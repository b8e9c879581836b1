/*
 * Keeps all the Java2D behaviour of PlatformSpecifics12 and adds working timeouts by passing both
 * millisecond values to the URLConnection setters.
 */
package prirotor.misc.internal;

import java.net.URLConnection;

public class PlatformSpecifics15 extends PlatformSpecifics12 {

	@Override
	public final void setConnectTimeout(final URLConnection connection, final int millis) {
		connection.setConnectTimeout(millis);
	}

	@Override
	public final void setReadTimeout(final URLConnection connection, final int millis) {
		connection.setReadTimeout(millis);
	}
}
