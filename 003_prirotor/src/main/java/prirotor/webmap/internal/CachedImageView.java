/*
 * Makes HTML image views pull their pictures from the map's image loader. The first view of a
 * document installs the shared cache under the "imageCache" property, which Swing's ImageView
 * looks in. Each view queues its source URL for loading.
 */
package prirotor.webmap.internal;

import java.awt.image.ImageObserver;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.ImageView;

final class CachedImageView extends ImageView {
	private ImageObserver observer;

	public CachedImageView(Element element, ImageCache3 imageCache, MapView2 context, ImageObserver observer) {
		super(element);

		final Document document = getDocument();
		// Only the first view installs a cache, so every later view of the same document shares
		// it.
		if (document.getProperty("imageCache") == null) {
			document.putProperty("imageCache", imageCache);
		}

		String url = (String)getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
		// The relative src attribute is resolved against the map context before it is queued.
		context.imageLoader.load(context.resolve(url));
		this.observer = observer;
	}


	public final void preferenceChanged(View childView, boolean width, boolean height) {
		super.preferenceChanged(childView, width, height);

		// Any change in the view's preferred size is passed on to the observer, so the host can
		// relayout or repaint.
		observer.imageUpdate(getImage(), 0, 0, 0, 0, 0);
	}
}
