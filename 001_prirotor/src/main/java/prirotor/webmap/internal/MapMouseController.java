/*
 * Attaches one mouse handler to a map container's component to drive map navigation. Dragging with
 * meta held changes the model's geo height. A double click animates to the clicked point at half
 * the current scale. Extended platform mouse events zoom around the pointer. Clicks become dataset
 * coordinates through the model's display2geo, and every event acts on whatever container setMap
 * last stored in view.
 */
package prirotor.webmap.internal;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class MapMouseController implements MapTool {
	private final MouseHandler listener = new MouseHandler();
	
	MapContainer view;
	boolean enabled;
	boolean changed;
	
	public MapMouseController() {}
	public MapMouseController(MapContainer c) {setMap(c);}
	
	/**
	 * Removes the listener from the previous component before adding it to the new one, so the old
	 * component stops sending events; passing null only detaches.
	 */
	public final void setMap(MapContainer c) {
		if (view != null) {
			view.getComponent().removeMouseMotionListener(listener);
			view.getComponent().removeMouseListener(listener);
			PlatformSpecifics.removeMouseListener(view.getComponent(), listener);
		}
		
		view = c;
		
		if (view != null) {
			view.getComponent().addMouseMotionListener(listener);
			view.getComponent().addMouseListener(listener);
			PlatformSpecifics.addMouseListener(view.getComponent(), listener);
		}
	}
	
	/**
	 * enabled gates double-click zooming in mouseClicked. changed is set even when disabling, and
	 * once set it lets onMouseEvent zoom.
	 */
	public final void setEnabled(boolean enabled, boolean mouseTextures) {
		this.enabled = enabled;
		changed = true;
	}
	
	final class MouseHandler implements MouseListener, MouseMotionListener, PlatformSpecifics.MouseEventListener {
		private int lastY = 0;
		private boolean dragging = false;
		
		public final void mouseDragged(MouseEvent event) {
			if (!dragging) return;
			
			view.update();
			
			// dy is capped at 300, so the factor (400 - dy) / 400 stays at least 0.25. A 40-pixel
			// downward drag multiplies geo height by 0.9; an upward drag enlarges it.
			int dy = Math.min(event.getY() - lastY, 300);
			
			GeoMap model = view.getModel();
			// Locks the model while its height changes, so other code synchronizing on the model
			// sees the whole update.
			synchronized (model) {
				model.setGeoHeight(model.geoHeight * (400 - dy) / 400.0);
			}
			
			view.getComponent().repaint();
			
			lastY = event.getY();
		}
		
		/**
		 * Motion with no button pressed goes through mouseDragged too, which returns at once
		 * unless a meta press started a drag.
		 */
		public final void mouseMoved(MouseEvent event) {mouseDragged(event);}
		public final void mouseEntered(MouseEvent event) {}
		public final void mouseExited(MouseEvent event) {}
		
		/**
		 * Only meta presses start a drag; in AWT the right button reports as meta.
		 */
		public final void mousePressed(MouseEvent event) {
			if (!event.isMetaDown())
				return;
			
			dragging = true;
			lastY = event.getY();
		}
		
		public final void mouseReleased(MouseEvent event) {
			if (!event.isMetaDown())
				return;
			
			dragging = false;
			view.dispose();
		}
		
		public final void mouseClicked(MouseEvent event) {
			if (!enabled) return;
			if (!event.isMetaDown() && (event.getClickCount() == 2)) {
				double pos[] = toDataset(event);
				view.getAnimator().animateTo(pos[0], pos[1], view.getModel().transformer.getScale() / 2);
			}
		}
		
		public final void onMouseEvent(PlatformSpecifics.ExtendedMouseEvent event) {
			if (!changed || event.button == 0) return;
			
			double[] click = toDataset(event);
			// A positive button value multiplies by that value. A negative one divides by its
			// magnitude, so -2 gives 0.5. A value of zero does not zoom.
			double zoom = (event.button > 0) ? event.button : -1d / event.button;
			
			GeoMap model = view.getModel();
			// For example, button 2 doubles the scale, and a click at x 100 with center x 120
			// moves the center to 140.
			int scale = (int) (model.transformer.getScale() * zoom);
			double x = click[0] + (model.geoCenter[0] - click[0]) * zoom;
			double y = click[1] + (model.geoCenter[1] - click[1]) * zoom;
			
			view.getAnimator().animateTo(x, y, scale);
		}
		
		private double[] toDataset(MouseEvent event) {
			int[] click = {event.getX(), event.getY()};
			double[] ret = new double[2];
			view.getModel().display2geo(click, ret);
			return ret;
		}
	}
}
