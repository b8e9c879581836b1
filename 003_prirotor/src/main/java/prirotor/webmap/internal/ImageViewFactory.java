/*
 * Swaps in CachedImageView for IMG elements and leaves every other element to the standard HTML
 * views. It passes along the kit's shared cache, map context and observer.
 */
package prirotor.webmap.internal;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

final class ImageViewFactory extends HTMLEditorKit.HTMLFactory {
	private final ImageHtmlEditorKit editorKit;

	ImageViewFactory(ImageHtmlEditorKit editorKit) { this.editorKit = editorKit; }

	public final View create(Element element) {
		// The element name attribute holds an HTML.Tag for tag elements. It can hold other
		// objects, so the instanceof check filters those out.
		final Object object = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
		if (object instanceof HTML.Tag) {
			final HTML.Tag tag = (HTML.Tag)object;
			if (tag == HTML.Tag.IMG) {
				// Create the view to display an image.
				return new CachedImageView(element, ImageHtmlEditorKit.getImageCache(editorKit), ImageHtmlEditorKit.getContext(editorKit), ImageHtmlEditorKit.getObserver(editorKit));
			}
		}

		// Create the default views for non-image elements.
		return super.create(element);
	}
}
