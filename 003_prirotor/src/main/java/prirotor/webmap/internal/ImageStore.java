/*
 * Thread-safe map from image URL to loaded Image, written by load jobs and read by the loader and
 * symbols. The shared 1x1 placeholder marks a failed load. It differs from an absent entry, for
 * which get() returns null.
 */
package prirotor.webmap.internal;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public final class ImageStore {
	public final static Image placeholder = new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
	private final Map images = new HashMap();

	public final synchronized void put(final Url url, final Image image) {
		images.put(url, image);
	}

	public final synchronized Image get(final Url url) {
		return (Image)images.get(url);
	}

	public final synchronized boolean contains(final Url url) {
		return images.containsKey(url);
	}
}
