package prirotor.webmap.internal;

import java.awt.Image;
import java.awt.image.ImageObserver;

final class ImageUpdateObserver implements ImageObserver
{

	/**
	 * The component to resize.
	 */
	private final InfoPane owner;

////////////////////////////////////////////////
// Object.
////////////////////////////////////////////////

	/**
	 * Constructs an image update observer for the given info pane.
	 *
	 * @param pane  the info pane
	 */
	ImageUpdateObserver(InfoPane pane)
	{
		owner = pane;
	} // ImageUpdateObserver()

////////////////////////////////////////////////
// Implements ImageObserver
////////////////////////////////////////////////

	// Description copied from interface.
	public final boolean imageUpdate(Image image,
									 int infoflags,
									 int x,
									 int y,
									 int width,
									 int height)
	{
		// Resize the owner component.

		final InfoPane p = owner;
		// The pane is resized on every update, including partial ones.
		p.resizeToFit();

		// Keep observing until both width and height are known.

		if ((width != -1) && (height != -1))
		{
			return false;
		}

		return true;
	} // imageUpdate()

} // class ImageUpdateObserver
