/*
 * IOException subtype whose message is the constructor's third argument.
 */
package prirotor.webmap.internal;

import java.io.IOException;

public final class MapIOException extends IOException {


	public MapIOException(String url, int responseCode, String string) {
		super (string);
	}

}
