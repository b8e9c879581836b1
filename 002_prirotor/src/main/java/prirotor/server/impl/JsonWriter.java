/*
 * Builds a JSON tree in memory from nested begin/end calls and sends it as a single response body.
 * A stack holds the open objects and arrays; the first node begun becomes the root, and each later
 * node is attached to whatever is on top of the stack. finish serialises the root between the
 * optional prefix and suffix, while writeError sends a standalone error object instead. Both go
 * through write, which sets Content-Length and closes the output stream.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.servlet.http.HttpServletResponse;

public class JsonWriter implements StructuredWriter {
	private final String charset;
	private final HttpServletResponse response;
	private final String prefix;
	private final String suffix;
	/**
	 * When false, writeError leaves the HTTP status untouched; the public constructor passes true.
	 */
	private final boolean useStatusOnError;

	public JsonWriter(HttpServletResponse response, String charset) {
		this(response, null, null, charset, "application/json", true);
	}

	JsonWriter(HttpServletResponse response, String prefix, String suffix, String charset, String contentType, boolean writeStatusOnError) {
		this.charset = charset;
		this.response = response;
		this.useStatusOnError = writeStatusOnError;
		this.prefix = prefix;
		this.suffix = suffix;
		// The content type is fixed before anything is written, e.g. "application/json;
		// charset=UTF-8" for charset "UTF-8".
		this.response.setContentType(contentType + "; charset=" + this.charset);
	}

	private final Stack<JsonValue> stack = new Stack<JsonValue>();

	private JsonValue root = null;

	@Override
	public final void writeError(String errorCode, String errorMessage, int httpStatus) throws IOException {
		// The error object nests code and message under "error" and ignores any tree built so far.
		final JsonValue el = JsonObject.of("error",
			JsonObject.of("code", errorCode, "message", errorMessage));

		final StringBuilder sb = new StringBuilder();
		if (this.prefix != null) sb.append(this.prefix);
		sb.append(el.toString());
		if (this.suffix != null) sb.append(this.suffix);
		if (this.useStatusOnError) {
			this.response.setStatus(httpStatus);
		}
		this.write(sb.append("\n").toString());
	}

	@Override
	public final void finish() throws IOException {
		final StringBuilder sb = new StringBuilder();
		if (this.prefix != null) sb.append(this.prefix);
		if (this.root != null) sb.append(this.root.toString());
		if (this.suffix != null) sb.append(this.suffix);

		write(sb.append("\n").toString());
	}

	private void write(String data) throws IOException {
		// The body is encoded in one step so that Content-Length matches the exact byte count;
		// closing the stream afterwards ends the response body.
		final byte[] bytes = data.getBytes(this.charset);
		response.setContentLength(bytes.length);
		try (final OutputStream os = response.getOutputStream()) {
			os.write(bytes);
		}
	}

	@Override
	public final void writeString(String name, String value) {
		this.writeProperty(name, value);
	}

	@Override
	public final void writeValue(String name, String value) {
		// Tries int, then double, then boolean: "42" becomes 42 and "4.5" becomes 4.5. Anything
		// else, e.g. "yes", becomes false, because only "true" (in any case) parses as true.
		try {
			this.writeProperty(name, Integer.parseInt(value));
			return;
		} catch (NumberFormatException ex) {
		}
		try {
			this.writeProperty(name, Double.parseDouble(value));
			return;
		} catch (NumberFormatException ex) {
		}
		this.writeProperty(name, Boolean.parseBoolean(value));
	}

	private void writeProperty(String name, Object value) {
		try {
			// Inside an array the name is ignored and the value is appended. On an empty stack,
			// peek throws, and that is reported as IllegalStateException.
			if (this.topIs(JsonObject.class)) {
				final JsonObject el = (JsonObject) this.stack.peek();
				el.put(name, value);
			} else {
				final JsonArray el = (JsonArray) this.stack.peek();
				el.add(value);
			}
		} catch (EmptyStackException ex) {
			throw new IllegalStateException("call beginObject/beginList before adding properties");
		}
	}

	@Override
	public final void beginArray(String name) {
		this.pushNode(name, JsonArray.empty());
	}

	@Override
	public final void endArray() {
		try {
			if (this.topIs(JsonArray.class)) this.stack.pop();
			else throw new IllegalStateException("no current list");
		} catch (EmptyStackException ex) {
			throw new IllegalStateException("no current list");
		}
	}

	@Override
	public final void beginObject(String name) {
		this.pushNode(name, JsonObject.empty());
	}

	@Override
	public final void endObject() {
		try {
			if (this.topIs(JsonObject.class)) this.stack.pop();
			else throw new IllegalStateException("no current object");
		} catch (EmptyStackException ex) {
			throw new IllegalStateException("no current object");
		}
	}

	private void pushNode(String name, JsonValue node) {
		// The first node becomes the root and has no parent. Once the root is closed the stack is
		// empty, so beginning another node throws.
		if (root == null) {
			root = node;
		} else {
			try {
				if (this.topIs(JsonObject.class)) {
					JsonObject top = (JsonObject) this.stack.peek();
					top.put(name, node);
				} else if (this.topIs(JsonArray.class)) {
					JsonArray top = (JsonArray) this.stack.peek();
					top.add(node);
				}
			} catch (EmptyStackException ex) {
				throw new IllegalStateException("two root elements not allowed");
			}
		}
		this.stack.push(node);
	}

	private boolean topIs(Class<?> valType) {
		// Compares exact classes, so a subclass of JsonObject or JsonArray does not match.
		return this.stack.peek().getClass() == valType;
	}
}
