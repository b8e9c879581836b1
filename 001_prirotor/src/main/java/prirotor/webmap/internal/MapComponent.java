/*
 * Ties a container's AWT component to a GeoMap model and decides on each paint which layers to
 * update and draw and whether a follow-up repaint is owed. paint first refreshes each visible
 * layer's transformer and calls update while holding the model lock, then draws the layers after
 * releasing it. The flags needsRepaint, dragging and repaintOnRelease carry state between paint
 * calls, mouse release and the MapAnimator. syncMode changes how layers are updated and drawn, and
 * setSyncMode accepts only 1 to 4.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import prirotor.RaveException;
import prirotor.misc.CoordinateTransformer;

public final class MapComponent {
	public static final Logger logger = Logger.get("prirotor.map.MapComponentImpl");
	public Applet applet;
	public Image bufferImage;
	public Image backImage;
	/**
	 * Set when a full follow-up repaint is owed and cleared once paint has served it.
	 */
	public boolean needsRepaint = false;
	public boolean dirty = false;
	public final ObjectList listeners = new ObjectList();
	public boolean dragging = false;
	public boolean frozen = false;
	/**
	 * Cleared when an interacting layer is drawn; paint sets it back to true when called with
	 * flag1.
	 */
	public boolean repaintOnRelease = true;
	/**
	 * Valid values are 1 to 4: mode 2 marks LayerBase layers synchronous and mode 4 marks their
	 * dataset preloaded during update and draw.
	 */
	int syncMode = 1;
	public boolean enabled = true;
	public final GeoMap model;
	final MapContainer container;
	public final Component component;
	private MapAnimator animator;

	/**
	 * A mouse release ends any drag so a full repaint follows.
	 */
	private final MouseListener mouseListener = new MouseListener() {
		public final void mouseReleased(MouseEvent mouseEvent) {
			MapComponent.this.endDrag();

			if (mouseEvent.isMetaDown()) {
				mouseEvent.consume();
			}
		}

		public final void mouseClicked(MouseEvent mouseevent) {
		}

		public final void mouseEntered(MouseEvent mouseevent) {
		}

		public final void mouseExited(MouseEvent mouseevent) {
		}

		public final void mousePressed(MouseEvent mouseevent) {
		}
	};

	public MapComponent(MapContainer mapContainer) {
		container = mapContainer;
		component = container.getComponent();
		model = new GeoMap();
		container.getComponent().setBackground(Color.white);
		container.getComponent().addMouseListener(mouseListener);
	}

	public MapComponent(MapContainer mapContainer, GeoMap map) {
		container = mapContainer;
		component = container.getComponent();
		model = map;
		container.getComponent().setBackground(Color.white);
		container.getComponent().addMouseListener(mouseListener);
	}

	public final void repaint() {
		container.repaint(0);
	}

	/**
	 * Acts only while dragging; a clean model also gets needsRepaint so the next paint does a full
	 * pass.
	 */
	public final void endDrag() {
		if (dragging) {
			dragging = false;

			if (repaintOnRelease) {
				if (!model.dirty) {
					needsRepaint = true;
				}

				container.repaint(1);
			}
		}
	}

	// The layers are drawn after the model lock has been released, so a model
	// changed by another thread meanwhile may be seen in a mixed state by them.
	public boolean paint(Graphics g, boolean flag1) throws RaveException, WebMapException {
		boolean flag = false;
		int scale;
		AbstractMapLayer maplayer;
		int l;

		synchronized (model) {
			// An intermediate pass happens while dragging, or after an interacting layer was
			// drawn, unless sync mode is 2 or a full repaint is pending.
			if (enabled)
				flag = (dragging || !repaintOnRelease) && syncMode != 2 && !needsRepaint;

			if (flag) {
				needsRepaint = false;
			}
			else if (syncMode == 4) {
				needsRepaint = false;
			}

			if (flag1)
				repaintOnRelease = true;

			scale = model.transformer.getScale();
			l = model.getLayerCount();

			for (int i = 0; i < l; i++) {
				maplayer = model.getLayer(i);

				// flag1 selects either the layers whose data is ready or those whose data is not,
				// so each call handles one group.
				if (flag1 == maplayer.isDataReady() && isLayerVisible(maplayer, scale, flag)) {
					CoordinateTransformer current = maplayer.coordinateTransformer;
					// Each layer gets a new transformer built from the model for its own extent
					// and crs on every paint.
					CoordinateTransformer transformer = model.createTransformer(current, maplayer.getExtent()[0], maplayer.getExtent()[1], maplayer.crs);
					maplayer.coordinateTransformer = transformer;

					if (syncMode == 2 && maplayer instanceof LayerBase) {
						((LayerBase)maplayer).synchronous = true;
						maplayer.update(flag, dragging, container);
						((LayerBase)maplayer).synchronous = false;
					} else if (syncMode == 4 && maplayer instanceof LayerBase) {
						((LayerBase)maplayer).dataset.preloaded = true;
						maplayer.update(flag, dragging, container);
						((LayerBase)maplayer).dataset.preloaded = false;
					} else {
						maplayer.update(flag, dragging, container);
					}

					// In sync mode 3 with a pending repaint, finding an interacting layer resets
					// it and every earlier visible layer of the group and ends paint without
					// drawing.
					if (syncMode == 3 && needsRepaint) {
						maplayer.updateState(flag, dragging);

						if (maplayer.interacting) {
							for (int interactingLayerIndex = 0; interactingLayerIndex <= i; interactingLayerIndex++) {
								AbstractMapLayer layerToReset = model.getLayer(interactingLayerIndex);

								if (flag1 == layerToReset.isDataReady() && isLayerVisible(layerToReset, scale, flag))
									layerToReset.reset();
							}

							return false;
						}
					}
				} else if (flag1 == maplayer.isDataReady()) {
					// Layers of this group that fail the visibility test are marked as not shown
					// now.
					maplayer.visibleNow = false;
				}
			}
		}

		// Drawing uses the scale and intermediate flag captured under the lock, as the model may
		// change meanwhile.
		for (int j = 0; j < model.getLayerCount(); j++) {
			maplayer = model.getLayer(j);

			if (flag1 == maplayer.isDataReady() && isLayerVisible(maplayer, scale, flag)) {
				// During an intermediate pass, layers not meant to show in that state are reset
				// instead of drawn.
				if (flag && !maplayer.intermediateVisible) {
					maplayer.reset();
				} else {
					if (syncMode == 2 && maplayer instanceof LayerBase) {
						((LayerBase)maplayer).synchronous = true;
						maplayer.draw(g);
						((LayerBase)maplayer).synchronous = false;
					} else if (syncMode == 4 && maplayer instanceof LayerBase) {
						((LayerBase)maplayer).dataset.preloaded = true;
						maplayer.draw(g);
						((LayerBase)maplayer).dataset.preloaded = false;
					} else {
						maplayer.draw(g);
					}

					if (maplayer.interacting)
						repaintOnRelease = false;
				}
			}
		}

		// Example: sync mode 1 after an intermediate pass and no longer dragging sets needsRepaint
		// and schedules repaint(1), so the next paint is a full pass.
		if (flag1) {
			if (repaintOnRelease && needsRepaint || syncMode == 4) {
				needsRepaint = false;
			}
			else if ((syncMode == 3) && !needsRepaint && !dragging) {
				needsRepaint = true;

				if (repaintOnRelease)
					container.repaint(1);
			}
			else if (syncMode == 1 && flag && (repaintOnRelease || needsRepaint) && !dragging) {
				needsRepaint = true;

				container.repaint(1);
			}
			else if (syncMode == 1 && needsRepaint && !repaintOnRelease && !dragging) {
				needsRepaint = true;
			}
		}

		return true;
	}

	/**
	 * The scale range is inclusive: minScale 1000 and maxScale 50000 reject scale 60000 but accept
	 * 50000.
	 */
	private static boolean isLayerVisible(AbstractMapLayer maplayer, int scale, boolean flag) {
		if (maplayer.maxScale < scale || maplayer.minScale > scale) {
			return false;
		}

		return maplayer.visible || maplayer.alwaysPickable || (flag && maplayer.intermediateVisible);
	}

	public final void addListener(LayerRenderer renderer) {
		listeners.push(renderer);
	}

	public final void removeListener(LayerRenderer renderer) {
		listeners.remove(renderer);
	}

	/**
	 * Anything outside 1 to 4 is rejected, leaving the current mode unchanged.
	 */
	public final void setSyncMode(int i) {
		if (i <= 0 || i > 4) {
			throw new IllegalArgumentException("Not a valid sync mode.");
		}

		syncMode = i;
	}

	/**
	 * Creates one animator per component on first use; the lock keeps concurrent callers on the
	 * same instance.
	 */
	public final synchronized MapAnimator getAnimator() {
		if (animator == null)
			animator = new MapAnimator(this);

		return animator;
	}
}
