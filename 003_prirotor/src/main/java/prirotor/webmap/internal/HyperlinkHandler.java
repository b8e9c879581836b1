/*
 * Passes each activated hyperlink to the owner view's script bridge as a quoted string argument to
 * _linkPressed.
 */
package prirotor.webmap.internal;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public final class HyperlinkHandler implements HyperlinkListener {
	private final MapView2 owner;

	/**
	 * @nowarn
	 */
	public HyperlinkHandler(MapView2 owner) {
		this.owner = owner;
	}

	/**
	 * @nowarn
	 */
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			// invoke the javascript callback for activated hyperlinks
			String link = e.getDescription();
			MapView2 view = owner;
			// Backslashes are escaped first so the backslashes added by later replacements are not
			// doubled; line breaks, including U+2028 and U+2029, are escaped so the literal stays
			// on one line.
			link = link.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\\"")
					.replace("\n", "\\n").replace("\r", "\\r")
					.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
			view.callback.runScriptWithArg("_linkPressed", "'" + link + "'");
		}
	}
}
