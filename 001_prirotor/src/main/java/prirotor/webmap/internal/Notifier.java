package prirotor.webmap.internal;

/**
 * An interface to wake a component waiting for an update.
 */
public interface Notifier {
	
	//--------------------------------------------------------------------------
	/**
	 * Let component check if its state has been changed.
	 */
	void signal();
}
