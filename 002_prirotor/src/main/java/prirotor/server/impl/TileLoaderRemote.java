package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

import prirotor.RaveException;
import prirotor.cache.Cache;
import prirotor.misc.EventReceiver;
import prirotor.misc.ObjectArray;

/**
 * Helps integrate remote tile loading with the offline cache mechanism.
 */
public final class TileLoaderRemote {
   private static final Logger log = Logger.get("prirotor.internal.TileLoaderRemoteHelper");

   /**
    * Response codes 999990 to 999999 inclusive are error codes; any smaller value in the same
    * header field is a payload length.
    */
   public static boolean isErrorCode(int headerValue) {
      return headerValue>=999990 && headerValue<=999999;
   }

   // Events. Signaled as an event receiver callback when some dynamic data is loaded, or an error happened.
   public static final Object geodataEvent = new String("TileLoader.GEODATA_EVENT");

   // Temporary storage for tile loading tasks. They are queued while we wait for open to complete.
   private final ObjectArray pendingTasks = new ObjectArray();

   // Cache instance to use.
   public final Cache cache;

   // Executor to use for background requests.
   public final ThreadPool executor;

   // Owned connector
   public RemoteTileLoaderConnection connector;

   /**
    * Opens a remote connection for loading tiles and dynamic data.
    */
   public TileLoaderRemote(String baseUrl, String cookie, int offset, EventReceiver eventReceiver, Cache cache, boolean supportCleanup, ThreadPool executor) throws RaveException {
      // The listener runs when the connection finishes opening, so tasks queued before then are
      // started at that point.
      connector = RemoteTileLoaderConnection.open(baseUrl, cookie, eventReceiver, offset, executor, supportCleanup, new RemoteTileLoaderConnection.Listener() { @Override public final void onLoaded() {
         // Run the tasks that were queued while the connection was opening.
         flushPending();
      }});
      // The listener may call flushPending, which uses executor; if it fires before this
      // assignment completes, executor is still null.
      this.cache = cache;
      this.executor = executor;
   }

   /**
    * Hands every queued task to the executor in queue order, then empties the queue even if
    * execute throws, so a failed task is never resubmitted.
    */
   private void flushPending() {
      synchronized(pendingTasks) {
         try {
            for(int i=0; i<pendingTasks.size(); i++) {
               Runnable task = (Runnable)pendingTasks.get(i);
               executor.execute(task);
            }
         } finally {
            pendingTasks.clear();
         }
      }
   }

   /**
    * A task is queued first and only flushed once the connector has a handle; otherwise it waits
    * for the open listener to flush it.
    */
   private void enqueue(Runnable task) {
      synchronized(pendingTasks) {
         pendingTasks.add(task);
         if(connector.getHandle()!=null) flushPending();
      }
   }

   /** When a remote request has completed, use this to validate the result and then continue loading. */
   private void handleTile(byte[] read, String applicationKey, final ReaderCallback callback) {
      // Interpret the header. It can contain an error code.
      int headerValue = RlibReader.readUInt24At0(read);
      if(isErrorCode(headerValue)) {
         // Errors should not be put in the cache.
         if(headerValue==999996) {
            // Handle rejected. Reset it and retry.
            connector.refreshIfStale(false);
            // The retry uses file 1, tile 0, the same key the dataset root is stored under, so the
            // reopened root replaces the rejected one.
            String cacheID = cacheId(applicationKey, 1, 0);
            enqueue(new DatasetOpenTask(this, applicationKey, callback, cacheID));
         } else {
            // Report the failure.
            callback.onError(headerValue==999997? "Not found" : "code="+headerValue);
         }
         // Erase error response from cache.
         cache.delete(cacheId(applicationKey, 1, 0));
         // The error response is deleted from the cache on every error path, after a retry has
         // been queued or the error reported.
         return;
      } 
      // Not an error, so the header value is the payload length in bytes.
      int length = headerValue;

      // Illegal size (sanity check)
      if(length>200000) {
         // Lengths above 200000 are rejected before allocating the content array.
         callback.onError("Illegal tile size");
         return;
      }

      byte[] content = new byte[length];
      // Payload starts after a 10-byte header; a response shorter than 10 plus length bytes makes
      // arraycopy throw.
      System.arraycopy(read, 10, content, 0, length);
      callback.onSource(new ByteArrayBlockSource(content, content.length));
   }

   private void handleDynamic(byte[] read, String[] names, String[] values, Object identity, EventReceiver eventReceiver, String applicationKey, StreamProcessor callback) {
      // Interpret the header. It can contain an error code.
      int headerValue = RlibReader.readUInt24At0(read);
      // Unlike handleTile, code 999998 is also retried here, and nothing is deleted from the
      // cache.
      if(isErrorCode(headerValue)) {
         // Errors should not be put in the cache.
         if(headerValue==999996 || headerValue==999998) {
            // Handle rejected. Reset it and retry.
            connector.refreshIfStale(false);
            enqueue(new DynamicLoad(this, identity, applicationKey, names, values, eventReceiver, callback));
         } else {
            log.error("Failed to load dynamic data with ID "+identity+", got error code "+headerValue+".");
            reportError(identity, eventReceiver);
         }
         return;
      }

      ByteArrayBlockSource blocks = new ByteArrayBlockSource(read, read.length);
      try {
         // Skips the same 10-byte header as handleTile before the stream processor reads.
         blocks.offset(10);
      } catch (RaveException e1) {
         log.error("TileLoaderRemote, connector.offset throw", e1);
         return;
      }

      try {
         callback.process(blocks);
      } catch (RaveException e) {
         reportError(identity, eventReceiver);
         log.error("Failed to load dynamic tile", e);
         return;
      }
      // Success is signalled only after process returns without an exception.
      if(eventReceiver!=null) eventReceiver.event(geodataEvent, identity, null, null);
   }

   private static void reportError(Object identity, EventReceiver eventReceiver) {
      if(eventReceiver!=null) eventReceiver.error(geodataEvent, identity, null, "Failed to load data");
   }

   /**
    * Example: a qualified key of "k" with file 1 and tile 0 gives "k_1_0".
    */
   public final String cacheId(String applicationKey, int fileID, int tileID) {
      return connector.qualify(applicationKey)+'_'+fileID+'_'+tileID;
   }

   /**
    * Runnable that requests dynamic data with the current handle and passes the response to
    * handleDynamic; retries re-create it with the same arguments.
    */
   public static final class DynamicLoad implements Runnable {
      DynamicLoad(TileLoaderRemote instance, Object identity, String applicationKey, String[] names, String[] values, EventReceiver eventReceiver, StreamProcessor callback) {
         this.instance = instance;
         this.identity = identity;
         this.names = names;
         this.values = values;
         this.applicationKey = applicationKey;
         this.eventReceiver = eventReceiver;
         this.callback = callback;
      }

      private final TileLoaderRemote instance;
      private final Object identity;
      private final String[] names;
      private final String[] values;
      private final String applicationKey;
      private final EventReceiver eventReceiver;
      private final StreamProcessor callback;

      @Override
      public final void run() {
         // Make request
         StringBuffer sb = new StringBuffer();
         sb.append("handle=");
         sb.append(instance.connector.getHandle());
         sb.append("&ds=");
         sb.append(applicationKey);
         // names and values are paired by index; values must have at least as many entries as
         // names. Only values are URL-encoded.
         for(int i=0; i<names.length; i++) {
            sb.append('&');
            sb.append(names[i]);
            sb.append('=');
            sb.append(ServerUtils.urlEncode(values[i]));
         }
         String query = sb.toString();
         try {
            ContentSource content = instance.connector.createRequest("DatasetDynamic", query).build();
            try {
               // Wait completely for read to complete.
               InputStream stream = content.getStream();
               byte[] dest = Streams.readAll(stream);
               // Handle the response.
               instance.handleDynamic(dest, names, values, identity, eventReceiver, applicationKey, callback);
            } finally {
               // Closed in finally so the connection is released even when reading or handling
               // throws.
               RemoteTileLoaderConnection.closeConnection(content);
            }
         } catch (IOException e) {
            log.error("Failed to load dynamic data with ID "+identity+".", e);
            reportError(identity, eventReceiver);
         }
      }
   }

   /**
    * Common state for tasks that load a tile and report through a ReaderCallback under a fixed
    * cache key.
    */
   static abstract class LoadTask implements Runnable {
      private LoadTask(TileLoaderRemote instance, String applicationKey, ReaderCallback callback, String cacheID) {
         this.instance = instance;
         this.applicationKey = applicationKey;
         this.cacheKey = cacheID;
         this.callback = callback;
      }
      protected final TileLoaderRemote instance;
      protected final String applicationKey;
      protected final ReaderCallback callback;
      protected final String cacheKey;
   }

   public static final class DatasetOpenTask extends LoadTask {
      DatasetOpenTask(TileLoaderRemote instance, String applicationKey, ReaderCallback callback, String cacheID) {
         super(instance, applicationKey, callback, cacheID);
      }
      @Override
      public final void run() {
         try {
            // Make request to server.
            String query = "handle="+instance.connector.getHandle()+"&ds="+applicationKey;
            // Marked non-cacheable at the request level; the response is stored explicitly under
            // cacheKey below.
            ContentSource content = instance.connector.createRequest("DatasetOpen", query).cacheable(false).build();
            try {
               // Wait completely for read to complete.
               InputStream stream = content.getStream();
               byte[] dest = Streams.readAll(stream);
               // Cache it, then handle it.
               try {
                  // Failure to store is only logged; the response is still handled.
                  instance.cache.store(cacheKey, (byte)1, dest);
               } catch (IOException e) {
                  log.error("Failed to store dataset root with cache ID "+cacheKey, e);
               }
               instance.handleTile(dest, applicationKey, callback);
            } finally {
               RemoteTileLoaderConnection.closeConnection(content);
            }
         } catch(IOException ex) {
            callback.onError(ex.getMessage());
         }
      }
   }

   public static final class TileFetchTask extends LoadTask {
      TileFetchTask(TileLoaderRemote instance, String applicationKey, ReaderCallback callback, String cacheID) {
         super(instance, applicationKey, callback, cacheID);
      }
      @Override
      public final void run() {
         // Serves a tile from the cache only; the retrieved bytes go through the same header and
         // error checks as a network response.
         byte[] cached = instance.cache.retrieve(cacheKey);
         instance.handleTile(cached, applicationKey, callback);
      }
   }
}
