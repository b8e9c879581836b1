/*
 * Runs one map renderer on its own thread, pulling jobs from its pool's queue until the queue
 * closes, and then closes the renderer. For each job it reads parameters, prepares the map,
 * renders or reuses an image, records the elapsed time in the pool, unprepares the map and wakes
 * the thread waiting on the job. The pool field must be set before the thread starts, since the
 * loop reads the pool's queue right away.
 */
package prirotor.server.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.map.GeoMap;

public final class MapWorker {
   private final MapRenderer mapHolder;
   private final String workerName;
   private final ParameterHandlers parameters;
   static final Logger LOG = LogManager.getLogger("prirotor.server.mapmodule.MapWorker");
   /**
    * Created in the constructor but started by MapWorkerPool after it assigns pool.
    */
   final Thread thread;
   MapWorkerPool pool;

   public final GeoMap getMap() {
      return this.mapHolder.map;
   }

   public MapWorker(@NonNull String name, @NonNull MapRenderer mapHolder) {
      this(name, mapHolder, ParameterHandlers.empty());
   }

   public MapWorker(@NonNull String name, @NonNull MapRenderer mapHolder, @NonNull ParameterHandlers handlers) {
      this.thread = new Thread(new MapWorker.WorkerLoop(), "PriroTorMapWorker-" + name);
      this.mapHolder = mapHolder;
      this.workerName = name;
      this.parameters = handlers;
   }

   final class WorkerLoop implements Runnable {
      private MapWorker owner;

      private WorkerLoop() {
         this.owner = MapWorker.this;
      }

      @Override
      public final void run() {
         if (MapWorker.LOG.isDebugEnabled()) {
            MapWorker.LOG.debug("Worker " + this.owner.workerName + " started");
         }

         MapJob job;
         // take() returns null once the pool's queue has been closed
         while((job = this.owner.pool.queue.take()) != null) {
            try {
               try {
                  job.applyParameters(this.owner.parameters);
                  // Each job brings its own background colour, so the colour is set on the shared
                  // renderer per job.
                  this.owner.mapHolder.background = job.color;
               } catch (IllegalArgumentException e) {
                  job.errorMessage = e.getMessage();
                  job.failed = true;
                  // Notifying under the job's monitor wakes the pool thread blocked in wait on
                  // this job.
                  synchronized(job) {
                     job.notify();
                  }

                  job.unprepare(this.owner.mapHolder.map, this.owner.parameters);
                  continue;
               }

               GeoMap map = this.owner.mapHolder.map;
               // Timing starts before prepare, so the recorded time covers preparation as well as
               // rendering.
               long startTime = System.currentTimeMillis();

               try {
                  job.prepare(map, this.owner.parameters);
               } catch (Exception e) {
                  MapWorker.LOG.debug("Failed to prepare map.", e);
                  job.errorMessage = "Failed to prepare map: " + e.getMessage();
                  synchronized(job) {
                     job.notify();
                  }

                  job.unprepare(map, this.owner.parameters);
                  continue;
               }

               try {
                  boolean render = true;
                  if (job.reuseImage) {
                     // With reuseImage set, rendering happens only when prepareLayers returns
                     // true; otherwise job.image is left as it was.
                     render = this.owner.mapHolder.prepareLayers();
                  }

                  if (render) {
                     job.image = this.owner.mapHolder.render();
                  }

                  float seconds = (float)(System.currentTimeMillis() - startTime) / 1000.0F;
                  // Feeds the pool's moving average, which the pool's load figure is built from; a
                  // failed render records nothing.
                  this.owner.pool.recordTime(seconds);
               } catch (Exception e) {
                  MapWorker.LOG.debug("Failed to create image.", e);
                  job.errorMessage = "Failed to create image: " + e.getMessage();
               }

               job.unprepare(map, this.owner.parameters);
               synchronized(job) {
                  job.notify();
               }
            } catch (Throwable e) {
               MapWorker.LOG.error("Exception when processing job.", e);
               if (job.image == null && job.errorMessage == null) {
                  job.errorMessage = "Exception when processing job: " + e.getMessage();
               }

               synchronized(job) {
                  job.notify();
               }
            }
         }

         // Reached only after take returns null, that is, once the pool has closed the queue.
         try {
            this.owner.mapHolder.close();
            if (MapWorker.LOG.isDebugEnabled()) {
               MapWorker.LOG.debug("Worker " + this.owner.workerName + " ended");
            }
         } catch (Throwable e) {
            MapWorker.LOG.error("Exception when shutting down", e);
         }

      }
   }
}
