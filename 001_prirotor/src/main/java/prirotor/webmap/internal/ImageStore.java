/*
 * Maps each resource URL to its image, with every method locked on the store itself; a failed
 * download is stored as the shared PLACEHOLDER.
 */
package prirotor.webmap.internal;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public final class ImageStore {
	/**
	 * Callers compare against this instance with != to tell a failed load from a real image.
	 */
	public static final Image PLACEHOLDER = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
	private final Map images = new HashMap();

	public final synchronized void put(final ResourceUrl url, final Image image) {
		images.put(url, image);
	}

	//--------------------------------------------------------------------------
	public final synchronized Image get(final ResourceUrl url) {
		return (Image) images.get(url);
	}

	//--------------------------------------------------------------------------
	public final synchronized boolean contains(final ResourceUrl url) {
		return images.containsKey(url);
	}
}
