package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.applet.Applet;
import java.awt.Image;

/** 
 * Delivers images for download and keeps them in temporary buffer. Returns null if
 * the image is not yet delivered, forks new download task and repaints the component when
 * the download is finished.
 */
public final class AsyncImageLoader {
	private static final Logger log = Logger.get("prirotor.webmap.util.AsyncImageLoader");
	private final Applet applet;
	private final ImageStore imageStore = new ImageStore();
	private final ResourceUrl baseUrl;
	private final ComponentRepainter repainter;
	public final ThreadPool executor;

	//--------------------------------------------------------------------------
	/** 
	 * Creates new image handler.
	 *
	 * @param applet Applet in which the image handler is used.
	 * @param baseUrl Server URL the images are requested from.
	 * @param repainter Component to be updated as a result of image download.
	 */
	public AsyncImageLoader(final Applet applet, final ResourceUrl baseUrl,
		final ComponentRepainter repainter)
	{
		this.applet = applet;
		this.baseUrl = baseUrl;
		this.repainter = repainter;
		// At most three downloads run at once.
		this.executor = new ThreadPool(3, "AsynchronousImageLoader");
	}

	//--------------------------------------------------------------------------
	/**
	 * Loads an image from a location. The location can be local or remote.
	 * The data is downloaded asynchronously in a separate thread.
	 * Next call to <code>getImage()</code> after async operation is finished will return downloaded image.
	 * @param url The url of the source of image.
	 */
	public void requestLoad(final ResourceUrl url) {
		if (url == null) {
			throw new NullArgumentException("url");
		}

		log.debug("Requesting load for image " + url);
		// Locking the store makes the contains check and the job submission atomic with respect to
		// other requests. Jobs are equal by URL, so executeIfAbsent skips a load already queued.
		synchronized (imageStore) {
			if (imageStore.contains(url)) {
				return;
			}

			Runnable job = new ImageLoadJob(applet, baseUrl, url, imageStore, repainter);
			executor.executeIfAbsent(job);
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * Gets an image that was previously downloaded using <code>requestLoad()</code>.
	 * A null is returned if the image is not found.
	 * @param url The url of the source.
	 * @return The image found. Null if not found or not yet downloaded.
	 */
	public Image getImage(final ResourceUrl url) {
		// Returns null while the download is pending, and PLACEHOLDER if the load failed.
		return imageStore.get(url);
	}
}
