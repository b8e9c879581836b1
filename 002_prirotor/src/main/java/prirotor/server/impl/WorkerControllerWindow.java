/*
 * Window showing controls and zoom coverage for one tile cacher's background worker. showWorker
 * must run first: it sets the worker and areas, adds a ControlPanel whose listener rebuilds the
 * status panel, and builds that panel.
 */
package prirotor.server.impl;

import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public final class WorkerControllerWindow extends Window {
   private final VerticalLayout layout;
   private Panel statusPanel;
   private TileBackgroundWorker worker;
   private TileCacherInfo.Area[] areas;

   public WorkerControllerWindow() {
      super("Tile Background Worker Controller");
      this.setName("background_worker");
      this.layout = new VerticalLayout();
      this.layout.setSpacing(true);
      this.addComponent(this.layout);
   }

   public final void showWorker(TileCacherInfo cacher) {
      this.layout.removeAllComponents();
      this.layout.addComponent(UiFactory.heading1Label("Tile Background Worker Controller - " + cacher.name));
      this.areas = cacher.areas;
      this.worker = cacher.worker;
      UpdateListener listener = this::refreshContent;
      ControlPanel control = new ControlPanel(this.worker, listener);
      this.layout.addComponent(control);
      this.rebuildContent();
   }

   private void refreshContent() {
      // Removing the old panel before adding a new one keeps a single status panel below the
      // controls, built from the worker's current coverage map.
      this.layout.removeComponent(this.statusPanel);
      this.rebuildContent();
   }

   private void rebuildContent() {
      this.statusPanel = new ZoomStatusPanel(this.worker.getCoverageMap(), this.areas);
      this.layout.addComponent(this.statusPanel);
   }
}
