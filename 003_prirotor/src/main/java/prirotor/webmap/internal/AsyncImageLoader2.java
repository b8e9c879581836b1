package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.applet.Applet;
import java.awt.Image;

/**
 * Asynchronous Image loading class
 */
public final class AsyncImageLoader2 {
	private final Applet applet;
	private final ImageStore cache = new ImageStore();
	public final ThreadPool executor;
	private final Url serviceUrl;
	private final Repainter repaintTarget;

	private static final Logger LOG = Logger.get("prirotor.webmap.util.AsyncImageLoader");

	public AsyncImageLoader2(final Applet applet, Url serviceUrl, Repainter repaintTarget) {
		this.applet = applet;
		this.serviceUrl = serviceUrl;
		this.repaintTarget = repaintTarget;

		// Create a thread pool with 3 threads
		executor = new ThreadPool(3, "AsynchronousImageLoader");
	}

	/**
	 * Queues an image at a URL for loading by the image ThreadPool.
	 *
	 * @param url The URL that should be contacted.
	 */
	public final void load(final Url url) {
		if (url == null) { throw new NullArgumentException("url"); }

		// Holding the store lock across check and submit stops two callers from both passing the
		// contains test.
		synchronized (cache) {
			if (cache.contains(url)) {
				return;
			}

			final ImageLoadJob loadJob = new ImageLoadJob(applet, serviceUrl, url, cache, repaintTarget);
			executor.executeUnique(loadJob);
		}
	}

	/**
	 * Retrieves an image from the cache.
	 *
	 * @param url The URL for the image.
	 *
	 * @return The image, or null if the image is not in cache.
	 */
	public final Image getImage(final Url url) {
		return cache.get(url);
	}
}
