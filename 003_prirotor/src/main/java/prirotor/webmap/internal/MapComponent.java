/*
 * Lets layers and the animator reach the map's view and host widget, register image listeners, and
 * trigger rendering or delayed repaints.
 */
package prirotor.webmap.internal;

import java.applet.Applet;
import java.awt.Component;

public interface MapComponent
{
	GeoMap getView();

	Component getComponent();

	void addListener(ImageListener listener);

	void removeListener(ImageListener listener);

	void invalidate();

	void start();

	Applet getApplet();

	/// The map's animator.
	MapAnimator getAnimator();

	void repaint(long viscid);

}
