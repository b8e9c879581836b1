/*
 * Host of a map view: supplies its component, model, renderer listeners, animator, disposal and
 * delayed repaint requests.
 */
package prirotor.webmap.internal;

import java.applet.Applet;
import java.awt.Component;

public interface MapContainer {
	GeoMap getModel();

	Component getComponent();

	void addListener(LayerRenderer listener);

	void removeListener(LayerRenderer listener);

	void update();

	void dispose();

	Applet getApplet();

	MapAnimator getAnimator();

	void repaint(long delay);
}
