/*
 * A static, process-wide image cache keyed by ResourceUrl, with the table created on first use. A
 * cached image is returned directly. A miss or a stored marker leads to a loader call, and its
 * result replaces the entry; a null result is stored as the marker.
 */
package prirotor.webmap.internal;

import java.awt.Image;
import java.util.Hashtable;

// Caches loaded images by URL; failed loads are remembered with a marker.
public final class ImageCache {

	private static final Object missingMarker = new Object();
	private static Hashtable images;
	private static ImageLoader2 loader = new ImageLoader();
	
	public static Image getImage(ResourceUrl url) {
		Image image = null;

		Object resource;
		if (images != null) {
			resource = images.get(url);
			if (resource == missingMarker) {
				image = null;
			} else {
				image = (Image)resource;
			}
		} else {
			image = null;
		}

		if (image == null) {
			image = loader.loadImage(url);
			
			ResourceUrl arg0 = url;
			Image arg1 = image;
			
			if (images == null) {
				images = new Hashtable();
			}
			
			if (arg1 != null) {
				images.put(arg0, arg1);
			} else {
				images.put(arg0, missingMarker);
			}
		}
		
		return image;
	}

	public static void setLoader(ImageLoader2 il) {
		loader = il;
	}
}
