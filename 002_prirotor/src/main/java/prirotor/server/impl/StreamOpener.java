/*
 * Single-method contract for obtaining an InputStream that may fail with IOException.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;

public interface StreamOpener {
	public InputStream openStream() throws IOException;
}
