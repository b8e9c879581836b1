/*
 * FIFO job queue shared by map worker threads and guarded by its own monitor. Producers enqueue
 * and wake every waiter, and workers block in take until a job arrives. Closing nulls the list,
 * which marks the queue closed and wakes blocked takers so they return null.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class JobQueue2 {
   private ArrayList<MapJob> jobs = new ArrayList<>();

   public final synchronized int size() {
      return this.jobs.size();
   }

   public final synchronized void enqueue(@NonNull MapJob job) {
      this.jobs.add(job);
      this.notifyAll();
   }

   /** Blocks until a job is available; returns null once the queue has been closed. */
   @Nullable
   public final synchronized MapJob take() {
      while(this.jobs != null) {
         if (!this.jobs.isEmpty()) {
            MapJob job = this.jobs.get(0);
            this.jobs.remove(0);
            return job;
         }

         try {
            this.wait();
         } catch (InterruptedException e) {
         }
      }

      return null;
   }

   public final synchronized void close() {
      // The null list is the closed marker that both take and isClosed test.
      this.jobs = null;
      this.notifyAll();
   }

   public final synchronized boolean isClosed() {
      return this.jobs == null;
   }
}
