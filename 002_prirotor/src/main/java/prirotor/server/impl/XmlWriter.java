/*
 * Builds an XmlElement2 tree from the begin/end calls and writes it in one step in finish, after
 * an XML declaration that names the charset. current points at the open element. arrayFlags is
 * pushed and popped in step with current and records whether that element was begun as an array.
 * Inside an array each value becomes a child element holding a value attribute; inside an object
 * it becomes an attribute of the element.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

public final class XmlWriter implements StructuredWriter {
	private final String charset;
	private final boolean capitalizeNames;
	private final HttpServletResponse response;

	private final Stack<Boolean> arrayFlags = new Stack<Boolean>();

	public XmlWriter(HttpServletResponse response, String charset, boolean capitalizeNames) {
		this.charset = charset;
		this.capitalizeNames = capitalizeNames;
		this.response = response;
		this.response.setContentType("text/xml; charset=" + this.charset);
	}

	@Override
	public final void writeError(String errorCode, String errorMessage, int httpStatus) throws IOException {
		final StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"");
		sb.append(this.charset);
		sb.append("\"?>\n");
		// Produces <error .../> or <Error .../> to follow the naming mode; code and message are
		// escaped because they land in attribute values.
		sb.append('<').append(this.capitalizeNames ? 'E' : 'e');
		sb.append("rror code=\"");
		sb.append(StringEscapeUtils.escapeXml10(errorCode));
		sb.append("\" message=\"");
		sb.append(StringEscapeUtils.escapeXml10(errorMessage));
		sb.append("\" />\n");
		this.response.setStatus(httpStatus);
		this.write(sb.toString());
	}

	private XmlElement2 current = null;

	@Override
	public final void finish() throws IOException {
		final StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"");
		sb.append(this.charset);
		sb.append("\"?>\n");
		// Closing the root leaves current on it, because its parent is null, so finish renders the
		// whole tree from here.
		if (this.current != null) this.current.writeTo(sb);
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
	public final void writeString(String name, String value) {
		// A null value writes nothing at all. Inside object "user", name "A&B" yields <user
		// name="A&amp;B" />.
		if (value != null) {
			value = StringEscapeUtils.escapeXml10(value);
			if (this.arrayFlags.peek().booleanValue()) {
				// elements of arrays
				new XmlElement2(name, this.capitalizeNames, this.current).setAttribute("value", value);
			} else {
				// attribute of current
				this.current.setAttribute(name, value);
			}
		}
	}

	@Override
	public final void beginArray(String name) {
		this.current = new XmlElement2(name, this.capitalizeNames, this.current);
		this.arrayFlags.push(Boolean.TRUE);
	}

	@Override
	public final void endArray() {
		this.endObject();
	}

	@Override
	public final void writeValue(String name, String value) {
		this.writeString(name, value);
	}

	@Override
	public final void beginObject(String name) {
		this.current = new XmlElement2(name, this.capitalizeNames, this.current);
		this.arrayFlags.push(Boolean.FALSE);
	}

	@Override
	public final void endObject() {
		final XmlElement2 el = this.current;
		// Arrays and objects close the same way, since endArray delegates here.
		if (el.parent != null) this.current = el.parent;
		this.arrayFlags.pop();
	}
}
