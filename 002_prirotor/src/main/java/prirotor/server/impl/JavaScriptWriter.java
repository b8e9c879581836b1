/*
 * Writes the JSON tree as text/javascript between the given prefix and suffix, leaving the HTTP
 * status unchanged on errors.
 */
package prirotor.server.impl;

import javax.servlet.http.HttpServletResponse;

public final class JavaScriptWriter extends JsonWriter {
	public JavaScriptWriter(HttpServletResponse response, String prefix, String suffix, String charset) {
		super(response, prefix, suffix, charset, "text/javascript", false);
	}
}
