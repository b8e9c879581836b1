package prirotor.webmap.internal;

/**
 * Receives the mouse wheel events forwarded by the MouseWheelAdapter.
 * @nowarn
 */
public interface WheelEventHandler {

	/**
	 * Called once per wheel event with the units to scroll.
	 */
	public void handle(WheelEvent event);
}
