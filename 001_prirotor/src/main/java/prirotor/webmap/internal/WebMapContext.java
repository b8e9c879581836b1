package prirotor.webmap.internal;

import java.applet.Applet;
import java.awt.Component;
import java.awt.image.ImageObserver;

/**
 * A container class used to keep together the various objects a
 * map viewer instance consists of.
 */
public final class WebMapContext {
	// Asynchronous loader of map images
	public final AsyncImageLoader hyperlinkHandler;
	final AppletScriptBridge callbacks;
	private final ResourceUrl pageUrl ;
	public final ImageObserver imageObserver;

    public WebMapContext(Applet a, WebMapParameters p,
			Component c, AppletScriptBridge callbacks) {
		// The context is handed to ComponentRepainter before pageUrl and callbacks are assigned,
		// so both are still null at that moment.
		hyperlinkHandler = new AsyncImageLoader(a, p.serverUrl,
				new ComponentRepainter(this, c));
		pageUrl = p.pageUrl;
		imageObserver = c;
		this.callbacks = callbacks;
    }

	/**
	 * Resolves e relative to the page URL.
	 */
	public final ResourceUrl getElement(String e) {
		return pageUrl.resolve(e);
	}

	public HtmlPane pendingFirst, pendingSecond;
}
