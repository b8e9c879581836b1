/*
 * Owns a job queue and a set of MapWorker threads that serve it, and counts toward server load
 * through PoolRegistry. processJob hands a job to the workers and blocks the caller until the job
 * is done, first asking for image reuse and then for a full render. Worker timings feed a moving
 * average which, multiplied by the queue length, gives the load.
 */
package prirotor.server.impl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

public final class MapWorkerPool implements LoadProvider {
   private static final Logger LOG = LogManager.getLogger("prirotor.server.mapmodule.MapWorkerPool.processJob");
   @NonNull
   final JobQueue2 queue;
   @NonNull
   private final String name;
   @NonNull
   private final Set<MapWorker> workers = new HashSet<>();
   private float tMap = 1.0F;
   private final float tAlpha = 0.1F;

   /**
    * Each worker's pool is set before its thread starts, because the worker loop reads pool.queue
    * as soon as it runs.
    */
   public MapWorkerPool(@NonNull String name, @NonNull MapWorker[] workers) {
      this.name = name;
      this.queue = new JobQueue2();
      int count = workers.length;

      for(int i = 0; i < count; ++i) {
         MapWorker worker = workers[i];
         worker.pool = this;
         worker.thread.start();
         this.workers.add(worker);
      }

      PoolRegistry.register(this);
   }

   public final void shutdown() {
      // Closing wakes every worker blocked in take so it can leave its loop; join then waits for
      // each worker to close its renderer.
      this.queue.close();
      Iterator<MapWorker> iterator = this.workers.iterator();

      while(iterator.hasNext()) {
         MapWorker worker = iterator.next();

         try {
            worker.thread.join();
         } catch (InterruptedException e) {
            MapWorker.LOG.warn("Interrupted when waiting for MapWorker to exit.", e);
         }

         iterator.remove();
      }

      PoolRegistry.unregister(this);
   }

   // exponential moving average of the job time
   final synchronized void recordTime(float tJob) {
      // The new time gets weight 0.1: with tMap 1.0 and a 2.0 s job, tMap becomes 0.2 + 0.9 = 1.1.
      this.tMap = 0.1F * tJob + 0.9F * this.tMap;
      if (LOG.isTraceEnabled()) {
         LOG.trace("MapWorkerPool.updateTjob:" + tJob + " tMap:" + this.tMap);
      }

   }

   @Override
   public final float getLoad() {
      synchronized(this.queue) {
         // Queued jobs times the average job seconds; for example, 4 jobs at 1.1 s give 4.4.
         return (float)this.queue.size() * this.tMap;
      }
   }

   public final void processJob(@NonNull MapJob job) {
      try {
         if (LOG.isTraceEnabled()) {
            LOG.trace("Processing job queue " + this.name + ", size " + this.queue.size());
         }

         int waited = 0;
         job.reuseImage = true;
         int delay = 50;

         // Up to five tries with reuse. The sleeps after failed tries are 50 ms, then 150 ms each,
         // so at most 650 ms of sleep besides the waits.
         while(waited < 5) {
            if (this.queue.isClosed()) {
               return;
            }

            // The job is enqueued while this thread holds the job's monitor, so the worker cannot
            // notify before wait has started, since notify needs the same monitor. Each wait ends
            // after 60 s in any case.
            synchronized(job) {
               this.queue.enqueue(job);
               job.wait(60000L);
            }

            if (this.queue.isClosed()) {
               return;
            }

            if (job.image != null) {
               break;
            }

            Thread.sleep((long)delay);
            delay = 150;
            ++waited;
         }

         LOG.debug("Waited " + waited);
         // If no try produced an image, one last pass runs with reuse off, and its result is not
         // checked here.
         if (job.image == null) {
            job.reuseImage = false;
            synchronized(job) {
               this.queue.enqueue(job);
               job.wait(60000L);
            }
         }
      } catch (InterruptedException e) {
         LOG.error("Interrupted when processing job.", e);
      }

   }
}
