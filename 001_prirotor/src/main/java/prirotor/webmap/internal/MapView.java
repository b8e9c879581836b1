/*
 * Swing component that hosts a MapComponent core and paints it in stages. It syncs the model to
 * the component size, clamps the scale, and keeps an off-screen buffer image, plus a back image
 * while frozen. Each LayerRenderer draws behind and in front, then the result is copied to the
 * screen. Flags on the core (dirty, needsRepaint, repaintOnRelease, frozen, dragging) decide how
 * much of this work a paint does.
 */
package prirotor.webmap.internal;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * Swing component that displays a map.
 *
 * @see MapComponent
 * @see GeoMap
 */
public final class MapView extends JComponent implements MapContainer {

  public final MapComponent core;

  /**
   * Pressing the mouse takes keyboard focus, so key input reaches the map after a click.
   */
  private final MouseListener mouseListener = new MouseAdapter() {
    public void mousePressed(MouseEvent event) {
      requestFocusInWindow();
    }
  };

  public MapView() {
    core = new MapComponent(this);
    initView();
  }

  public MapView(GeoMap model) {
    core = new MapComponent(this, model);
    initView();
  }

  private void initView() {
    addMouseListener(mouseListener);
    setOpaque(true);
    setDoubleBuffered(true);
  }

  public GeoMap getModel() {
    return core.model;
  }

  public Component getComponent() {
    return this;
  }

  public void addListener(LayerRenderer layer) {
    core.addListener(layer);
  }

  public void removeListener(LayerRenderer layer) {
    core.removeListener(layer);
  }

  /* (non-Javadoc)
   * @see prirotor.webmap.internal.MapContainer#update()
   */
  public void update() {
    // Only sets the core's dragging flag, which isRedrawRequested reports back.
    core.dragging = true;
  }
  
  public boolean isRedrawRequested() {
    return core.dragging;
  }
  
  public void dispose() {
    core.endDrag();
  }

  public Applet getApplet() {
    return core.applet;
  }

  public boolean isReady() {
    // Ready only while repaintOnRelease is set and no repaint is pending; a dirty model clears
    // repaintOnRelease during paint.
    return core.repaintOnRelease && !core.needsRepaint;
  }
  
  @Override
  public void paintComponent(Graphics g) {
    // While the core is dirty the map is not drawn: the component is filled with its background
    // and crossed by both diagonals in the foreground color.
    if (core.dirty) {
      PlatformSpecifics.setAntialiasing(g, true);
      Dimension size = core.component.getSize();
      g.setColor(core.component.getBackground());
      g.fillRect (0, 0, size.width, size.height);
      g.setColor(core.component.getForeground());
      g.drawLine (0, 0, size.width, size.height);
      g.drawLine (0, size.height, size.width, 0);
      PlatformSpecifics.setAntialiasing(g, false);
      return;
    }

    Graphics g2 = null;
    try {
      // Check for changes in model or size, and resize buffers
      boolean modelDirty;
      // The flag is read and cleared as one step under the model's lock.
      synchronized (core.model) {
        modelDirty = core.model.dirty;
        core.model.dirty = false;
      }
      Rectangle newBounds = core.component.getBounds();
      // A width change keeps the current scale but first shrinks the geographic extent by a tenth,
      // so a geoWidth of 1000 becomes 900, before the scale is reapplied to the new pixel size.
      if (newBounds.width != core.model.width) {
        int scale = core.model.transformer.getScale();
        core.model.width = newBounds.width;
        core.model.geoWidth -= (core.model.geoWidth / 10.0);
        core.model.geoHeight -= (core.model.geoHeight / 10.0);
        core.model.setScaleFromPixels(scale);
      }
      if (newBounds.height != core.model.height) {
        int scale = core.model.transformer.getScale();
        core.model.height = newBounds.height;
        core.model.setScaleFromPixels(scale);
      }
      int currScale = core.model.transformer.getScale();
      // Clamps the scale into minScale..maxScale; currScale is re-read after the first clamp so
      // the second test sees the new value.
      if (currScale > core.model.maxScale) {
        core.model.setScaleFromPixels(core.model.maxScale);
        currScale = core.model.transformer.getScale();
      }
      if (currScale < core.model.minScale) {
        core.model.setScaleFromPixels(core.model.minScale);
      }
      for (int i = 0, count = core.listeners.size; i < count; ++i)
        ((LayerRenderer)core.listeners.elements[i]).reset();
      // The buffer is rebuilt when missing or sized differently from the bounds; the back image is
      // only created while frozen.
      boolean doRepaint = core.bufferImage == null
          || core.bufferImage.getWidth(core.component) != newBounds.width
          || core.bufferImage.getHeight(core.component) != newBounds.height;
      if (doRepaint) {
        core.bufferImage = core.component.createImage(newBounds.width, newBounds.height);
        if (core.frozen)
          core.backImage = core.component.createImage(newBounds.width, newBounds.height);
      }
      // The buffer is also redrawn when the model changed, a repaint is pending, or
      // repaintOnRelease is unset.
      doRepaint |= modelDirty || core.needsRepaint || !core.repaintOnRelease;
      if (modelDirty) core.repaintOnRelease = false;

      if (doRepaint) {
        // Paint map background on the buffer image and ask for a render
        g2 = core.bufferImage.getGraphics();
        g2.setColor(core.model.background);
        Rectangle bounds = core.component.getBounds();
        g2.fillRect(0, 0, bounds.width, bounds.height);
        // A false result from core.paint ends this paint before the layers and the screen copy.
        if (!core.paint(g2, true)) return;
      }
      // While frozen, the buffer is copied to the back image and the overlay pass goes there.
      // Otherwise the layers draw onto the buffer and the overlay is painted straight on screen.
      if (core.frozen) {
        g2 = core.backImage.getGraphics();
        g2.drawImage(core.bufferImage, 0, 0, core.component);
        core.paint(g2, false);
      } else g2 = core.bufferImage.getGraphics();

      for (int i = 0, count = core.listeners.size; i < count; ++i) {
        LayerRenderer listener = (LayerRenderer)core.listeners.elements[i];
        listener.paintBack(g2, newBounds.height);
      }
      // Finally paint the backbuffer
      if (g != null) {
        if (core.frozen) {
          g.drawImage(core.backImage, 0, 0, core.component);
        } else {
          g.drawImage(core.bufferImage, 0, 0, core.component);
          core.paint(g, false);
        }
      }
      for (int i = 0, count = core.listeners.size; i < count; ++i) {
        LayerRenderer listener = (LayerRenderer)core.listeners.elements[i];
        listener.paintFront(g, newBounds.height);
      }
    } catch (Throwable e) {
      // Any failure goes to every listener's onError, and it is only logged when there are no
      // listeners.
      int count = core.listeners.size;
      if (count > 0) for (int i = 0; i < count; ++i)
        ((LayerRenderer)core.listeners.elements[i]).onError(e);
      else
        MapComponent.logger.error("Exception during update", e);
    }
  }

  public MapAnimator getAnimator() {
    return core.getAnimator();
  }

}
