/*
 * Forwards activated hyperlinks from an HTML pane to the script side. The link's description is
 * escaped and passed, wrapped in single quotes, as the argument of the map method _linkPressed
 * through the context's callbacks.
 */
package prirotor.webmap.internal;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * This class is used to get clicks from the user on the HTML
 * pane.
 */
public final class GrClosure implements HyperlinkListener {
    private final WebMapContext context;
	public GrClosure(WebMapContext c) {
		context = c;
	}
	public final void hyperlinkUpdate(HyperlinkEvent e) {
		if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			String href = e.getDescription();
			href = escape(href);
			context.callbacks.callMapMethod("_linkPressed", "'" + href + "'");
		}
	}

	/**
	 * Escapes backslashes, quote characters and line terminators, including U+2028 and U+2029, so
	 * the text can sit inside a quoted script string literal.
	 */
	private static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': b.append("\\\\"); break;
			case '"':
			case '\'': b.append("\\\""); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\u2028': b.append("\\u2028"); break;
			case '\u2029': b.append("\\u2029"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
