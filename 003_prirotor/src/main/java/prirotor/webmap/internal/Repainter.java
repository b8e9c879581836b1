/*
 * Repaints a given AWT component when load jobs finish.
 */
package prirotor.webmap.internal;

import java.awt.Component;

public class Repainter {
	public final Component component;

	public void repaint() {
		component.repaint();
	}

	public Repainter(MapView2 mapView, Component component) {
		this.component = component;
	}
}
