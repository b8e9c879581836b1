/*
 * Fetches one image through the map service and records the result in the shared ImageStore. When
 * the fetch fails, it records the placeholder instead. Equality is by image URL, so two jobs for
 * the same picture count as duplicates.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.applet.Applet;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

public final class ImageLoadJob implements Runnable {
	private final Url serviceUrl;
	private final Url imageUrl;
	private final Applet applet;
	private final ImageStore cache;
	private final Repainter repainter;

	private static final Logger LOG = Logger.get("prirotor.webmap.util.ImageLoadJob");

	public ImageLoadJob(final Applet applet, final Url serviceUrl, final Url url, final ImageStore store, Repainter target) {
		this.applet = applet;
		imageUrl = url;
		this.serviceUrl = serviceUrl;
		this.cache = store;
		this.repainter = target;
	}

	public final void run() {
		final Image image = fetchImage();
		if (image == null) {
			// Storing the placeholder marks the URL as done, so the loader's contains() check will
			// not queue it again.
			cache.put(imageUrl, ImageStore.placeholder);
		} else {
			cache.put(imageUrl, image);

			// Repaint so the loaded image is shown
			repainter.repaint();
		}
	}

	private Image fetchImage() {
		final String encodedURL = WebMapUtils.urlEncode(imageUrl.toString());
		// The image is fetched through the service: for example, an image URL of "a/b.png" becomes
		// "GetImage?url=" plus its encoded form, resolved against serviceUrl.
		final Url url = serviceUrl.resolve("GetImage?url=" + encodedURL);
		final String urlString = url.toString();
		try {
			// Applet.getImage returns at once, and AWT loads the pixels lazily.
			return applet.getImage(new URL(urlString));
		} catch (MalformedURLException e) {
			LOG.error("Failed to create URL " + urlString);
			return null;
		}
	}

	/**
	 * Must stay consistent with equals(); both use only imageUrl.
	 */
	public final int hashCode() {
		return imageUrl.hashCode();
	}

	public final boolean equals(Object object) {
		if (object instanceof ImageLoadJob) {
			ImageLoadJob loadJob = (ImageLoadJob)object;
			return imageUrl.equals(loadJob.imageUrl);
		} else {
			return false;
		}
	}

	public final String toString() {
		return "ImageLoadJob{url: " + imageUrl.toString() + "}";
	}
}
