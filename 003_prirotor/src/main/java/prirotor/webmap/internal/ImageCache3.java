package prirotor.webmap.internal;

import java.util.Hashtable;

/**
 * Image cache for the documents of an ImageHtmlEditorKit, backed by the image loader of a map context.
 */
final class ImageCache3 extends Hashtable {
	private final MapView2 context;

	ImageCache3(final MapView2 mapContext) {
		context = mapContext;
	}

	/**
	 * Returns an Image from the cache. If not present, takes it from the map's image loader and adds it to the cache.
	 *
	 * @param key the URL key for the Image
	 *
	 * @return the Image from the cache; null if the image loader does not have it yet
	 */
	public final Object get(final Object key) {
		Object image = super.get(key);
		if (image == null) {
			image = context.imageLoader.getImage(context.resolve(key.toString()));
			if (image != null) {
				super.put(key, image);
			}
		}
		return image;
	}
}
