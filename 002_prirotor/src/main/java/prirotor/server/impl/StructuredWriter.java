/*
 * Common contract for the response writers: open and close nested arrays and objects, add named
 * values inside them, then call finish, or writeError instead.
 */
package prirotor.server.impl;

import java.io.IOException;

public interface StructuredWriter {
	void beginArray(String name);

	void endArray();

	void beginObject(String name);

	void endObject();

	void writeString(String name, String value);

	// automatically formatted number types or boolean (not quoted)
	void writeValue(String name, String value);

	void writeError(String code, String message, int status) throws IOException;

	void finish() throws IOException;
}
