package prirotor.webmap.internal;

import java.awt.image.ImageObserver;

import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Extension of HTMLEditorKit whose image views take their images from the map's image loader
 * through a shared image cache.
 */
final class ImageHtmlEditorKit extends HTMLEditorKit {
	private final ImageCache3 imageCache;
	private final MapView2 context;
	private final ImageObserver observer;

	/**
	 * Creates the editor kit.
	 *
	 * @param context the map context
	 * @param frame    the observer notified when an image view changes its preferences
	 */
	public ImageHtmlEditorKit(final MapView2 context, final ImageObserver frame) {
		this.context = context;
		observer = frame;
		// Each kit owns one cache; it is shared by every image view that its factory creates.
		imageCache = new ImageCache3(this.context);
	}

	public final ViewFactory getViewFactory() {
		return new ImageViewFactory(this);
	}

	static ImageCache3 getImageCache(ImageHtmlEditorKit editorKit) {
		return editorKit.imageCache;
	}

	static MapView2 getContext(ImageHtmlEditorKit editorKit) {
		return editorKit.context;
	}

	static ImageObserver getObserver(ImageHtmlEditorKit editorKit) {
		return editorKit.observer;
	}
}
