package prirotor.webmap.internal;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 *  A simple adapter for mouse wheel callbacks.
 *  Its a wrapper for prirotor.webmap.internal.PlatformSpecifics.MouseEventListener.
 * @nowarn
 */
public final class MouseWheelAdapter implements MouseWheelListener {

	private final PlatformSpecifics.MouseEventListener handler;

	/**
	 * @nowarn
	 */
	public MouseWheelAdapter(PlatformSpecifics.MouseEventListener handler) {
		super();
		this.handler = handler;
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		// The event carries the unit scroll amount, which takes the scroll type and amount into
		// account.
		handler.onMouseEvent(new PlatformSpecifics.ExtendedMouseEvent(e, e.getUnitsToScroll()));
	}

	/**
	 * @nowarn
	 */
	public int hashCode() {
		// Hash and equality delegate to the handler, so removing by handler can find this adapter.
		return handler.hashCode();
	}

	/**
	 * @nowarn
	 */
	public boolean equals(Object obj) {
		// Compares the handler with obj itself, not with another adapter's handler.
		return handler.equals(obj);
	}
}
