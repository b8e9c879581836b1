/*
 * Turns AWT component resize events into calls to fire() on the Notifiable target; every other
 * component event keeps the adapter's empty default.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class DisplayBoundsChangedNotifier extends ComponentAdapter {
	private static final Logger logger = Logger.get("prirotor.webmap.DisplayBoundsChangedNotifier");

	private final Notifiable target;

	/**
	 * @nowarn
	 */
	public DisplayBoundsChangedNotifier(Notifiable target) {
		this.target = target;
	}

	/**
	 * @nowarn
	 */
	public void componentResized(ComponentEvent e) {
		// Fires on every resize, without comparing the new size to the old one.
		target.fire();
	}
}
