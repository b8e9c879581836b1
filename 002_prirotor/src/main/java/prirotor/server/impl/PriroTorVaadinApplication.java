package prirotor.server.impl;

import com.vaadin.Application;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Vaadin application that hosts the windows of all module holders.
 */
@SuppressWarnings("serial")
public final class PriroTorVaadinApplication extends Application {

   private static final Logger logger = LogManager.getLogger("prirotor.server.PriroTorServerVaadinApplication");

   /**
    * Holders must be added before init runs; later additions are only picked up through
    * updateWindows.
    */
   private final Collection<ModuleUi> holders = new ArrayList<ModuleUi>();

   public void addHolder(final ModuleUi holder) {
      holders.add(holder);
   }

   /**
    * Set by the factory before the application is started; close fails with a null pointer if it
    * is never set.
    */
   ApplicationCloseListener closeListener;

   @Override
   public void init() {
      // Every window is named "holder__window" so windows of different holders cannot clash in
      // this application.
      setTheme("runo");

      setMainWindow(new Window());

      for (final ModuleUi holder : holders) {
         final String name = holder.getName();
         // Initialize the VaadinWindow's of all holders.
         try {
            for (final Window window : holder.getWindows()) {
               // Prefix with holder names so they are unique
               window.setName(name + "__" + window.getName());
               addWindow(window);
            }
         } catch (final Exception e) {
            PriroTorVaadinApplication.logger.error("Failed to add Vaadin windows for holder '" + name + "'", e);
         }
      }
   }

   /**
    * To be called whenever the needed windows for a holder have changed.
    * 
    * @param holder
    *           The holder whose windows are to be refreshed.
    */
   public void updateWindows(@NonNull final ModuleUi holder) {
      final String name = holder.getName();
      // Initialize the VaadinWindow's of all holders.
      for (final Window window : holder.getWindows()) {
         // Prefix with holder names so they are unique
         window.setName(name + "__" + window.getName());
         // Drops any window already registered under the prefixed name, then re-adds the current
         // one so it replaces the old one.
         removeWindow(getWindow(window.getName()));
         removeWindow(window);
         addWindow(window);
      }
      if (PriroTorVaadinApplication.logger.isDebugEnabled()) {
         PriroTorVaadinApplication.logger.debug("Updating Vaadin windows for " + holder.toString());
      }
   }

   @Override
   public void close() {
      // The listener runs after the superclass close, so the application is already closed when it
      // is unregistered.
      super.close();
      closeListener.applicationClose();
   }

   public static interface ApplicationCloseListener {
      public abstract void applicationClose();
   }

}
