package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.applet.Applet;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A job that loads images in a separate thread and notifies the <code>ComponentRepainter</code>
 * when the images get loaded. It also caches loaded images.
 */
public final class ImageLoadJob implements Runnable {
	private static final Logger log = Logger.get("prirotor.webmap.util.ImageLoadJob");
	private final Applet applet;
	private final ResourceUrl serverUrl, url;
	private final ImageStore store;
	private final ComponentRepainter repainter;

	//--------------------------------------------------------------------------
	/**
	 * Constructs a job to load an image.
	 * 
	 * @param serverUrl
	 * @param url
	 * @param store
	 * @param repainter The <code>ComponentRepainter</code> to to call
	 *            when an image gets downloaded.
	 */
	@SuppressWarnings("PMD.ExcessiveParameterList")
	public ImageLoadJob(final Applet applet, final ResourceUrl serverUrl, final ResourceUrl url,
		final ImageStore store, final ComponentRepainter repainter)
	{
		this.applet = applet;
		this.serverUrl = serverUrl;
		this.url = url;
		this.store = store;
		this.repainter = repainter;
	}

	//--------------------------------------------------------------------------
	/**
	 * Loads the image and puts it into the store.
	 */
	public void run() {
		// Failures store the placeholder so the URL is not requested again. The repaint happens
		// only on success.
		Image image = fetchImage();
		if (image == null) {
			store.put(url, ImageStore.PLACEHOLDER);
		} else {
			store.put(url, image);
			repainter.repaint();
		}
	}

	//--------------------------------------------------------------------------
	private Image fetchImage() {
		String imageUrl = WebMapUtils.urlEncode(url.toString());
		// The image is always fetched through the server's GetImage endpoint, with the target URL
		// encoded as a query parameter.
		final ResourceUrl u = serverUrl.resolve("GetImage?url=" + imageUrl);
		log.debug("Loading " + u);
		String str = u.toString();
		try {
			// Applet.getImage returns at once without waiting for the data, so the stored image
			// may still be loading.
			return applet.getImage(new URL(str));
		} catch (MalformedURLException e) {
			log.error("Failed to create URL " + str);
			return null;
		}
	}

	//--------------------------------------------------------------------------
	public int hashCode() {
		// Equality and hash use only the URL, so the pool treats two jobs for the same image as
		// duplicates.
		return url.hashCode();
	}

	//--------------------------------------------------------------------------
	public boolean equals(final Object o) {
		if (o instanceof ImageLoadJob) {
			ImageLoadJob other = (ImageLoadJob) o;
			return url.equals(other.url);
		} else {
			return false;
		}
	}

	//--------------------------------------------------------------------------
	public String toString() {
		StringBuffer buf = new StringBuffer("ImageLoadJob{url: ");
		buf.append(url.toString());
		buf.append("}");
		return buf.toString();
	}
}
