/*
 * Flattens nested structure into delimited plain text and ignores all names. Nesting depth chooses
 * the separator between values: newline at level 0, '|' at 1, ';' at 2 and ',' at 3. topLevel
 * tracks the current depth, starting at -1. firstAtLevel records the levels where no value has
 * been written yet, so that no separator comes before a first value. Text collects in sb until
 * finish writes it in one step.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public final class PlainTextWriter implements StructuredWriter {
	private final String charset;
	private final HttpServletResponse response;
	private final StringBuffer sb = new StringBuffer();
	private final boolean[] firstAtLevel = { true, true, true, true };
	private int topLevel = -1;

	public PlainTextWriter(HttpServletResponse response, String charset) {
		this.charset = charset;
		this.response = response;
		this.response.setContentType("text/plain; charset=" + this.charset);
	}

	@Override
	public final void writeError(String errorCode, String errorMessage, int httpStatus) throws IOException {
		final StringBuilder sb = new StringBuilder();
		sb.append("!ERROR!\n").append(errorCode).append("\n").append(errorMessage).append("\n");
		this.response.setStatus(httpStatus);
		this.write(sb.toString());
	}

	private void write(String data) throws IOException {
		final byte[] bytes = data.getBytes(this.charset);
		this.response.setContentLength(bytes.length);
		try (final OutputStream os = this.response.getOutputStream()) {
			os.write(bytes);
		}
	}

	@Override
	public final void beginArray(String name) {
		if (this.topLevel >= 0 && !this.firstAtLevel[this.topLevel]) this.appendSeparator(this.topLevel);
		this.topLevel++;
		this.firstAtLevel[this.topLevel] = true;
	}

	@Override
	public final void endArray() {
		this.topLevel--;
	}

	@Override
	public final void beginObject(String name) {
		// A top-level object is raised one extra level, so its fields are joined by '|' and a
		// following top-level object starts after a newline.
		if (this.topLevel < 0) this.topLevel++;
		this.beginArray(name);
	}

	@Override
	public final void endObject() {
		this.endArray();
		if (this.topLevel == 0) this.topLevel--;
	}

	@Override
	public final void writeString(String name, String value) {
		// The first value clears the flag at this level and at every outer level, so later
		// siblings of the enclosing blocks get separators. A null value still counts: "a", null,
		// "c" at level 1 gives "a||c".
		if (this.firstAtLevel[this.topLevel]) for (int i = this.topLevel; i >= 0; i--)
			this.firstAtLevel[i] = false;
		else this.appendSeparator(this.topLevel);
		if (value != null) this.sb.append(value);
	}

	private void appendSeparator(int level) {
		if (level == 0) this.sb.append('\n');
		else if (level == 1) this.sb.append('|');
		else if (level == 2) this.sb.append(';');
		else if (level == 3) this.sb.append(',');
		else throw new RuntimeException("Nesting to deep with text output.");
	}

	@Override
	public final void finish() throws IOException {
		this.sb.append('\n');
		this.write(this.sb.toString());
	}

	@Override
	public final void writeValue(String name, String value) {
		this.writeString(name, value);
	}
}
