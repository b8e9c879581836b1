/*
 * Makes a WebMapController usable as a readiness test for delayed notification.
 */
package prirotor.webmap.internal;

public class Condition {
	public final WebMapController worker;

	public boolean isReady() {
		return WebMapController.checkInteractionEnded(worker);
	}

	public Condition(WebMapController worker) {
		this.worker = worker;
	}
}
