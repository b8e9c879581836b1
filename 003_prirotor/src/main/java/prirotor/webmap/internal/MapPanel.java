/*
 * Draws a GeoMap's layers onto a host component in passes that are chosen by a ready flag and a
 * sync mode from 1 to 4. Under a lock on the map, draw gives each active layer a fresh coordinate
 * transformer and updates it; then, outside the lock, it draws the layers that pass the same
 * checks. The flags dirty, visible and needsRepaint carry state from one pass to the next and
 * decide when another host repaint is requested. repaintIfNeeded turns the dirty flag into a
 * repaint request, and mouse events on the host component go to a listener built around this
 * panel.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseListener;

import prirotor.RaveException;
import prirotor.misc.CoordinateTransformer;

public final class MapPanel
{
   public static final Logger log = Logger.get("prirotor.map.MapComponentImpl");
   public boolean needsRepaint = false;
   public boolean repaintPending = false;
   public final ObjectList listeners = new ObjectList();
   public final GeoMap map;
   public Image buffer;
   public Image backBuffer;
   public Applet applet;
   public boolean dirty = false;
   public boolean reloading = false;
   public boolean visible = true;
   private MapAnimator controller;
   /**
    * Valid values are 1 to 4, enforced by setSyncMode. Mode 2 marks feature layers synchronous
    * around update and draw, mode 4 forces their dataset's ready flag, and mode 3 can abort a pass
    * in draw.
    */
   int syncMode = 1;
   public final Component component;
   final MapComponent host;
   public boolean clipping = true;
   private final MouseListener mouseListener;

   public MapPanel(MapComponent host, GeoMap map) {
      this.mouseListener = new MapPanelMouseListener(this);
      this.host = host;
      this.component = this.host.getComponent();
      this.map = map;
      this.host.getComponent().setBackground(Color.white);
      this.host.getComponent().addMouseListener(this.mouseListener);
   }

   /**
    * Wired the same way as the other constructor, but around a newly created GeoMap.
    */
   public MapPanel(MapComponent host) {
      this.mouseListener = new MapPanelMouseListener(this);
      this.host = host;
      this.component = this.host.getComponent();
      this.map = new GeoMap();
      this.host.getComponent().setBackground(Color.white);
      this.host.getComponent().addMouseListener(this.mouseListener);
   }

   public final void repaint() {
      this.host.repaint(0L);
   }

   public final void repaintIfNeeded() {
      // dirty is cleared even while the panel is hidden, so a hidden panel requests no repaint,
      // and a second call does nothing until dirty is set again.
      if (this.dirty) {
         this.dirty = false;
         if (this.visible) {
            // needsRepaint is raised only when the map itself is not dirty.
            if (!this.map.dirty) {
               this.needsRepaint = true;
            }

            this.host.repaint(1L);
         }

      }
   }

   /**
    * Only layers whose isReady() equals ready take part in the pass. Returns false only when mode
    * 3 aborts the pass; otherwise returns true.
    */
   public boolean draw(Graphics graphics, boolean ready) throws RaveException, MapException2 {
      boolean intermediate = false;
      int scale;
      synchronized(this.map) {
         // With clipping off, intermediate stays false and every pass is a full one.
         if (this.clipping) {
            // A pass is intermediate when the panel is dirty or not visible, unless mode 2 is set
            // or a repaint is already owed. Example: dirty=true, syncMode=1, needsRepaint=false
            // gives intermediate=true.
            if ((this.dirty || !this.visible) && this.syncMode != 2 && !this.needsRepaint) {
               intermediate = true;
            } else {
               intermediate = false;
            }
         }

         if (intermediate) {
            this.needsRepaint = false;
         } else if (this.syncMode == 4) {
            this.needsRepaint = false;
         }

         if (ready) {
            this.visible = true;
         }

         // The scale is read once inside the lock and reused by the drawing loop outside it.
         scale = this.map.transformer.getScale();
         int layerCount = this.map.getLayerCount();
         for (int i = 0; i < layerCount; ++i) {
            AbstractMapLayer layer = this.map.getLayer(i);
            if (ready == layer.isReady() && isLayerActive(layer, scale, intermediate)) {
               // Each pass replaces the layer's transformer with one built from its previous
               // transformer, its position and its CRS.
               CoordinateTransformer transformer = this.map.createTransformer(layer.coordinateTransformer, layer.getPosition()[0], layer.getPosition()[1], layer.crs);
               layer.coordinateTransformer = transformer;

               if (this.syncMode == 2 && layer instanceof FeatureLayer) {
                  ((FeatureLayer)layer).synchronous = true;
                  layer.update(intermediate, this.dirty, this.host);
                  ((FeatureLayer)layer).synchronous = false;
               } else if (this.syncMode == 4 && layer instanceof FeatureLayer) {
                  ((FeatureLayer)layer).dataset.ready = true;
                  layer.update(intermediate, this.dirty, this.host);
                  ((FeatureLayer)layer).dataset.ready = false;
               } else {
                  layer.update(intermediate, this.dirty, this.host);
               }

               // In mode 3, while a repaint is owed, a layer that still has content after refresh
               // stops the pass.
               if (this.syncMode == 3 && this.needsRepaint) {
                  layer.refresh(intermediate, this.dirty);
                  if (layer.hasContent) {
                     // abort this pass and detach every layer prepared so far
                     for (int j = 0; j <= i; ++j) {
                        AbstractMapLayer prepared = this.map.getLayer(j);
                        if (ready == prepared.isReady() && isLayerActive(prepared, scale, intermediate)) {
                           prepared.onDetach();
                        }
                     }

                     return false;
                  }
               }
            } else if (ready == layer.isReady()) {
               // Inactive layers in the selected ready group are flagged as not visible now.
               layer.visibleNow = false;
            }
         }
      }

      for (int index = 0; index < this.map.getLayerCount(); ++index) {
         AbstractMapLayer layer;
         if (ready == (layer = this.map.getLayer(index)).isReady() && isLayerActive(layer, scale, intermediate)) {
            // Layers hidden during intermediate redraws are detached instead of drawn.
            if (intermediate && !layer.intermediateVisible) {
               layer.onDetach();
               continue;
            }

            if (this.syncMode == 2 && layer instanceof FeatureLayer) {
               ((FeatureLayer)layer).synchronous = true;
               layer.draw(graphics);
               ((FeatureLayer)layer).synchronous = false;
            } else if (this.syncMode == 4 && layer instanceof FeatureLayer) {
               ((FeatureLayer)layer).dataset.ready = true;
               layer.draw(graphics);
               ((FeatureLayer)layer).dataset.ready = false;
            } else {
               layer.draw(graphics);
            }

            // Any layer that still has content after drawing marks the panel not visible, which
            // steers the repaint decisions below.
            if (layer.hasContent) {
               this.visible = false;
            }
         }
      }

      if (ready) {
         // && binds tighter than ||, so mode 4 always returns here; in other modes both visible
         // and needsRepaint must be true.
         if (this.visible && this.needsRepaint || this.syncMode == 4) {
            this.needsRepaint = false;
            return true;
         }

         // In mode 3 a clean panel with no repaint owed sets one, but asks the host to repaint
         // only while visible.
         if (this.syncMode == 3 && !this.needsRepaint && !this.dirty) {
            this.needsRepaint = true;
            if (this.visible) {
               this.host.repaint(1L);
            }
         } else if (this.syncMode == 1 && intermediate && (this.visible || this.needsRepaint) && !this.dirty) {
            this.needsRepaint = true;
            this.host.repaint(1L);
         } else if (this.syncMode == 1 && this.needsRepaint && !this.visible && !this.dirty) {
            this.needsRepaint = true;
         }
      }

      return true;
   }

   private static boolean isLayerActive(AbstractMapLayer layer, int scale, boolean intermediate) {
      // Both scale bounds are inclusive.
      if (layer.maxScale >= scale && layer.minScale <= scale) {
         // intermediateVisible counts only during intermediate passes.
         if (layer.visible || layer.alwaysPickable || intermediate && layer.intermediateVisible) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   public final void addListener(ImageListener listener) {
      this.listeners.add(listener);
   }

   public final void removeListener(ImageListener listener) {
      this.listeners.remove(listener);
   }

   public final void setSyncMode(int mode) {
      // Any value outside 1..4 is rejected and leaves the current mode unchanged.
      if (mode > 0 && mode <= 4) {
         this.syncMode = mode;
      } else {
         throw new IllegalArgumentException("Not a valid sync mode.");
      }
   }

   /**
    * Synchronized, so concurrent callers get the same animator, which is created on first use.
    */
   public final synchronized MapAnimator getController() {
      if (this.controller == null) {
         this.controller = new MapAnimator(this);
      }

      return this.controller;
   }
}
