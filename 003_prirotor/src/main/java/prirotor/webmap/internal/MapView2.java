/*
 * Holds per-view state for handlers: an image loader on the parameters' base URL that repaints the
 * observer, that component as image observer, the script bridge, and two layer slots.
 */
package prirotor.webmap.internal;

import java.applet.Applet;
import java.awt.Component;
import java.awt.image.ImageObserver;

/**
 * Internal state of a map view: image loader, image observer
 * and script callback.
 *
 */
public final class MapView2 {
	private final Url resolver;
	public final AsyncImageLoader2 imageLoader;
	public final ImageObserver imageObserver;

	final JavaScriptBridge callback;

	/**
	 * @nowarn
	 */
	public MapView2(Applet applet, WebMapParameters params, Component observer, JavaScriptBridge callback) {
		imageLoader = new AsyncImageLoader2(applet, params.baseUrl, new Repainter(this, observer));
		resolver = params.codeBaseUrl;
		imageObserver = observer;
		this.callback = callback;
	}

	public InfoPane currentLayer;
	public InfoPane pendingLayer;

	/**
	 * Resolves against the parameters' code base URL, not the base URL the image loader uses.
	 */
	public Url resolve(String v) {
		return resolver.resolve(v);
	}
}
