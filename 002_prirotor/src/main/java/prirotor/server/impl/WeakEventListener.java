/*
 * Forwards module load, unload, start and stop events to a listener it holds only weakly, so being
 * registered with the module manager does not keep that listener alive. Every event first fetches
 * the referent. Once the referent has been collected, the wrapper removes itself from the
 * manager's listener collection and drops the event.
 */
package prirotor.server.impl;

import java.lang.ref.WeakReference;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A {@link ModuleListener} that uses a {@link WeakReference} to delegate to
 * another {@link ModuleListener} to prevent memory leaks.<br>
 * 
 */
public final class WeakEventListener extends WeakReference<ModuleListener> implements ModuleListener {

   private final ModuleManager manager;

   public WeakEventListener(@NonNull final ModuleListener o, @NonNull final ModuleManager manager) {
      // The manager is held strongly, so the wrapper can still unregister itself after its
      // listener is gone.
      super(o);
      this.manager = manager;
   }

   @Nullable
   private ModuleListener getListener() {
      @Nullable
      final ModuleListener listener = get();
      // Cleanup is lazy: a collected listener stays registered until the next event reaches this
      // wrapper.
      if (listener == null) {
         this.manager.listeners.remove(this);
      }
      return listener;
   }

   @Override
   public void onModuleLoaded(@NonNull final ModuleHolder holder) {
      final ModuleListener listener = getListener();
      if (listener != null) {
         listener.onModuleLoaded(holder);
      }
   }

   @Override
   public void onModuleUnloaded(@NonNull final ModuleHolder holder) {
      final ModuleListener listener = getListener();
      if (listener != null) {
         listener.onModuleUnloaded(holder);
      }
   }

   @Override
   public void onModuleStarted(@NonNull final ModuleHolder holder) {
      final ModuleListener listener = getListener();
      if (listener != null) {
         listener.onModuleStarted(holder);
      }
   }

   @Override
   public void onModuleStopped(@NonNull final ModuleHolder holder) {
      final ModuleListener listener = getListener();
      if (listener != null) {
         listener.onModuleStopped(holder);
      }
   }

}
