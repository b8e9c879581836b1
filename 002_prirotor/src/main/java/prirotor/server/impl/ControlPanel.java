/*
 * Shows Pause, Resume, Restart and Reload buttons that drive a shared TileBackgroundWorker. Pause
 * and Resume toggle the worker's paused flag, and Restart starts or restarts its threads. Every
 * button ends by calling refresh, which resets the button states and then tells the UpdateListener
 * so the owner can redraw its status view.
 */
package prirotor.server.impl;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;

import java.io.Serializable;

public final class ControlPanel extends Panel {
   private final TileBackgroundWorker worker;
   /**
    * Called after every button action, so the owning view can rebuild whatever shows the worker's
    * progress.
    */
   private final UpdateListener listener;
   private final Button pauseButton;
   private final Button resumeButton;

   public ControlPanel(TileBackgroundWorker worker, UpdateListener listener) {
      super("Controls");
      this.listener = listener;
      this.worker = worker;
      HorizontalLayout panel = new HorizontalLayout();
      panel.setSpacing(true);
      this.pauseButton = new Button("Pause");
      this.pauseButton.setImmediate(true);
      this.pauseButton.addListener((Button.ClickListener & Serializable) event -> {
         this.worker.setPaused(true);
         this.refresh();
      });
      this.resumeButton = new Button("Resume");
      this.resumeButton.setImmediate(true);
      this.resumeButton.addListener((Button.ClickListener & Serializable) event -> {
         this.worker.setPaused(false);
         this.refresh();
      });
      Button restartButton = new Button("Restart");
      restartButton.setImmediate(true);
      restartButton.addListener((Button.ClickListener & Serializable) event -> {
         // On a started worker, restarting resets the flags and starts anew the threads that
         // have ended their pass; otherwise the threads are started for the first time.
         TileBackgroundWorker backgroundWorker = this.worker;
         if (backgroundWorker.finished) {
            TileBackgroundWorker.logger.info("Restarting background worker.");
            backgroundWorker.state.paused = false;
            backgroundWorker.state.running = true;
            for (int i = 0; i < backgroundWorker.threads.length; ++i) {
               // A Thread object cannot be started twice, so only threads that have ended are
               // replaced, with new threads over the same runnable; live threads keep going.
               if (!backgroundWorker.threads[i].isAlive()) {
                  backgroundWorker.threads[i] = new Thread(backgroundWorker.workers[i], "TileBackgroundWorker" + i);
                  backgroundWorker.threads[i].start();
               }
            }
         } else {
            TileBackgroundWorker.logger.info("Starting background worker.");
            // Set before starting, so a later click takes the restart branch instead of calling
            // start again on these threads, which would throw IllegalThreadStateException.
            backgroundWorker.finished = true;
            Thread[] threads = backgroundWorker.threads;
            int count = threads.length;

            for(int i = 0; i < count; ++i) {
               Thread thread = threads[i];
               thread.start();
            }
         }

         this.refresh();
      });
      Button reloadButton = new Button("Reload");
      reloadButton.setImmediate(true);
      reloadButton.addListener((Button.ClickListener & Serializable) event -> this.refresh());
      panel.addComponent(this.pauseButton);
      panel.addComponent(this.resumeButton);
      panel.addComponent(restartButton);
      panel.addComponent(reloadButton);
      // Sets the initial enabled states from the worker before the panel is shown.
      this.updateButtons();
      this.addComponent(panel);
   }

   private void refresh() {
      this.updateButtons();
      this.listener.updated();
   }

   /**
    * Enabled states are derived from isRunning each time, so they pick up changes made elsewhere
    * only when a button or Reload is clicked.
    */
   private void updateButtons() {
      this.pauseButton.setEnabled(!this.worker.isRunning());
      this.resumeButton.setEnabled(this.worker.isRunning());
   }
}
