package prirotor.webmap.internal;

import java.awt.image.ImageObserver;
import java.util.Hashtable;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

/**
 * Overrides <code>HTMLEditorKit</code> to implement caching mechanism for images displayed in HTML panes.
 */
final class CachedImageEditorKit extends HTMLEditorKit {
	private final ImageCache cache;
	private final WebMapContext context;
	private final ImageObserver observer;

	//--------------------------------------------------------------------------
	/**
	 * Constructs the CachedImageEditorKit.
	 * 
	 * @param context the image handler.
	 * @param observer the observer notified when an image view changes.
	 */
	public CachedImageEditorKit(final WebMapContext context, final ImageObserver observer) {
		this.context = context;
		this.observer = observer;
		// A single cache per kit is shared by all image views that this kit creates.
		this.cache = new ImageCache(this.context);
	}

	//--------------------------------------------------------------------------
	/**
	 * Gets the view factory for this editor kit.
	 * 
	 * @return view factory that serves cached image views.
	 */
	public ViewFactory getViewFactory() {
		return new CachedViewFactory();
	}

	//--------------------------------------------------------------------------
	/**
	 * Implementation of <code>HTMLFactory</code> that serves specific <code>CachedImageView</code>,
	 * and delegates the rest to super class.
	 * 
	 * @see CachedImageView
	 */
	final class CachedViewFactory extends HTMLFactory {
		private final CachedImageEditorKit kit;

		//----------------------------------------------------------------------
		CachedViewFactory() {
			this.kit = CachedImageEditorKit.this;
		}

		//----------------------------------------------------------------------
		/**
		 * Gets the <code>View</code> for the specified <code>element</code>.
		 * 
		 * @param element the element.
		 * @return a view.
		 */
		public View create(final Element element) {
			// Only IMG elements get the cached view. All other elements are handled by the
			// standard HTML factory.
			Object name = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
			if (name instanceof HTML.Tag) {
				HTML.Tag kind = (HTML.Tag) name;
				if (kind == HTML.Tag.IMG) {
					return new CachedImageView(element, kit
						.getCache(kit), kit
						.getContext(kit), kit.getObserver(kit));
				}
			}
			return super.create(element);
		}
	};

	static ImageCache getCache(final CachedImageEditorKit kit) {
		return kit.cache;
	}

	static WebMapContext getContext(final CachedImageEditorKit kit) {
		return kit.context;
	}

	static ImageObserver getObserver(final CachedImageEditorKit kit) {
		return kit.observer;
	}

	//--------------------------------------------------------------------------
	/**
	 * Cache to hold image icons.
	 */
	static final class ImageCache extends Hashtable {
		private final WebMapContext context;

		//----------------------------------------------------------------------
		/* default */
		ImageCache(final WebMapContext context) {
			this.context = context;
		}

		//----------------------------------------------------------------------
		/**
		 * Retrieves the image for a key. If it is not cached yet, it is taken from the
		 * image loader and put into the cache.
		 * 
		 * @param key
		 *            the source of the image.
		 * @return An image.
		 */
		public Object get(final Object key) {
			// A miss asks the loader. If the image has not arrived yet, the loader returns null,
			// which is returned without being cached so that a later call asks again.
			Object value = super.get(key);
			if (value == null) {
				value = context.hyperlinkHandler.getImage(context.getElement(key.toString()));
				if (value != null) {
					super.put(key, value);
				}
			}
			return value;
		}
	};

	//--------------------------------------------------------------------------
	/* default */
	static final class CachedImageView extends ImageView {
		private ImageObserver observer;

		//----------------------------------------------------------------------
		/**
		 * Constructs the CachedImageView.
		 */
		public CachedImageView(final Element elem, final ImageCache imageCache, final WebMapContext context,
			final ImageObserver observer)
		{
			super(elem);
			Document doc = getDocument();
			// HTML ImageView looks up images through the document's "imageCache" property. The
			// cache is installed only once per document.
			if (doc.getProperty("imageCache") == null) {
				doc.putProperty("imageCache", imageCache);
			}

			String src = (String) getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
			AsyncImageLoader h = context.hyperlinkHandler;
			// Starts the download when the view is built, so that the image may be in the store by
			// the time the cache is consulted.
			h.requestLoad(context.getElement(src));

			this.observer = observer;
		}

		//----------------------------------------------------------------------
		public void preferenceChanged(final View child, final boolean width, final boolean height) {
			super.preferenceChanged(child, width, height);
			// Tells the observer to repaint whenever the view's size preference changes, for
			// example after the image arrives.
			observer.imageUpdate(getImage(), 0, 0, 0, 0, 0);
		}
	}
}
