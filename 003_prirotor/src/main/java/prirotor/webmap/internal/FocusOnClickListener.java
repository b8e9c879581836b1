/*
 * Mouse listener that asks the given MapView for keyboard focus on each mouse press it receives.
 */
package prirotor.webmap.internal;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class FocusOnClickListener extends MouseAdapter {
	private final MapView view;
	
	FocusOnClickListener(MapView view) {
		this.view = view;
	}

	public void mousePressed(MouseEvent e) {
		this.view.requestFocusInWindow();
	}
}
