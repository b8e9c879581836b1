package prirotor.webmap.internal;

/**
 * A state source needed by the <code>DelayedNotifier</code>.
 */
public class StateHolder {
	public final WebMap viewState;

	//--------------------------------------------------------------------------
	/**
	 * Tells to change state as a result of receiving a signal from it.
	 *
	 * @return true if the state has actually changed,
	 *         false otherwise.
	 */
	public boolean isReady() {
		// The notifier keeps its pending signal for as long as this returns true.
		return WebMap.checkInteraction(viewState);
	}

	//--------------------------------------------------------------------------
	public StateHolder(final WebMap webMap) {
		this.viewState = webMap;
	}
}
