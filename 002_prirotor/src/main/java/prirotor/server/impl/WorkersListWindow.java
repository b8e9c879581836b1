/*
 * Lists a button for each tile cacher that has a background worker. Clicking one loads that cacher
 * into the shared controller window and opens the controller's URL. populate can be called again
 * to rebuild the list from scratch.
 */
package prirotor.server.impl;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Iterator;

public final class WorkersListWindow extends Window {
   private final WorkerControllerWindow controller;

   public WorkersListWindow(TileCacheManager cacheManager, final WorkerControllerWindow wcw) {
      super("Background Workers");
      this.setName("background_workers");
      this.controller = wcw;
      this.populate(cacheManager);
   }

   public final void populate(TileCacheManager cacheManager) {
      // Clearing first lets repeated populate calls replace the list rather than append to it;
      // with a null manager only the heading remains.
      this.removeAllComponents();
      this.addComponent(UiFactory.heading1Label("Background Workers"));
      if (cacheManager != null) {
         VerticalLayout layout = new VerticalLayout();
         layout.setSpacing(true);
         Iterator iterator = cacheManager.cachers.values().iterator();

         while(iterator.hasNext()) {
            TileCacherInfo cacher = (TileCacherInfo)iterator.next();
            // Cachers without a worker get no button.
            if (cacher.worker != null) {
               Button workerButton = new Button(cacher.name);
               workerButton.addListener((Button.ClickListener & Serializable) event -> {
                  this.controller.showWorker(cacher);
                  this.open(new ExternalResource(this.controller.getURL()));
               });
               layout.addComponent(workerButton);
            }
         }

         this.addComponent(layout);
      }
   }
}
