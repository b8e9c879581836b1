/*
 * Forwards each fire() to WebMapController.notifyMapSizeSet, which reports the canvas width and
 * height to JavaScript as "_mapSizeSet".
 */
package prirotor.webmap.internal;

final class ControllerSizeListener implements Notifiable {

	private final WebMapController controller;
	
	ControllerSizeListener(WebMapController controller) {
		this.controller = controller;
	}

	@Override
	public final void fire() {
		WebMapController.notifyMapSizeSet(controller);
	}

}
