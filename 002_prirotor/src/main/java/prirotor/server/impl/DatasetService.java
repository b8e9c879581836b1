/*
 * Serves one dataset opened from a database. writeTile polls the dataset for a tile and streams it
 * through a DatasetWriter. writeDynamicData asks the dataset to load dynamic data and blocks until
 * a CompletionListener signals progress or failure. Both writers receive the optional tiling
 * projection. Tile fetches lock on the service instance, while each dynamic-data request waits on
 * its own flag object.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.RaveException;
import prirotor.misc.EventReceiver;

/**
 * Writes tiles and dynamic data of a single dataset.
 */
public final class DatasetService {
    static final Logger logger = LogManager.getLogger("prirotor.server.webmap5module.DatasetService");

    @NonNull
    public final String name;

    @NonNull
    public final GeoDataset dataset;

    @Nullable
    public final Projection tiling;

    /**
     * Throws RaveException when the database returns no dataset or rejects the name with
     * IllegalArgumentException, keeping the latter as the cause. The name field stores the shared
     * resources keyword, not datasetName.
     */
    public DatasetService(@NonNull String sharedResourcesKeyword, @NonNull GeoDatabase database,
    			@NonNull String datasetName, @Nullable String tiling) throws RaveException {
        try {
            final GeoDataset dataset = database.getDataset(datasetName);

            if (dataset == null) {
                throw new RaveException("Could not open dataset '" + datasetName + "'.");
            }

            this.dataset = dataset;
        } catch (IllegalArgumentException e) {
            throw (RaveException) new RaveException("Could not open dataset '" + datasetName + "'.").initCause(e);
        }

        this.name = sharedResourcesKeyword;
        
        // Only EPSG:3857, compared ignoring case, yields a MercatorProjection; null or any other
        // value leaves tiling null.
        if ("EPSG:3857".equalsIgnoreCase(tiling)) {
            this.tiling = new MercatorProjection(this.dataset);
        } else {
            this.tiling = null;
        }
    }
    
    public final void writeTile(long tileCode, @NonNull OutputStream out, boolean compressed) throws RaveException, IOException {
        DatasetTile tile = null;
        int triesTimeout = 0;
        long timeout = 10;
        
        // Implement timeout and wait next
        while (true) {
	        // The fetch, the cache trim and the DatasetTile construction run under the service's
	        // monitor, so two writeTile calls never do these steps together; the lock is released
	        // before sleeping.
	        synchronized (this) { 
	            GridNode tileData = dataset.getTileAsync(tileCode, null);
	
	            if (tileData == null) {
	            	tile = null;
	            } else {
	                dataset.cache_.trim(1);
	                tile = new DatasetTile(dataset, tileData);
	            }
	        } 
	        if (tile != null) break;
	        
	        triesTimeout++;
        	
	        // Worked timing: polls 1 to 21 each sleep 10 ms, because timeout becomes 100 only
	        // after the 21st sleep. Polls 22 to 101 each sleep 100 ms, and poll 102 fails this
	        // check and leaves the loop. That is about 8.2 s of waiting before the Timeout
	        // exception.
	        if (triesTimeout <= 101) {
	        	try {
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
					
				}
	        	
	        	if (triesTimeout > 20) {
	        		timeout = 100;
	        	}
	        } else break;
        }
        
        if (tile == null) {
        	throw new RaveException("Timeout");
        }

        DatasetWriter writer = new DatasetWriter(tile, tiling);
        
        writer.writeTo(out, compressed);
    }

    public final void writeDynamicData(@NonNull String[] params, @NonNull String[] values, @NonNull OutputStream out, boolean compressed)
            throws RaveException, IOException {
        DatasetTile tile = null;
        int triesTimeout = 0;

        final AtomicBoolean key = new AtomicBoolean();
        final CompletionListener listerner = new CompletionListener(key);

      
        // Holding key's monitor across loadDynamicData means a listener on another thread cannot
        // reach notifyAll until wait releases the monitor, so a completion signalled just after
        // the load starts is not lost.
        synchronized (key) {
            dataset.loadDynamicData(params, values, null, listerner);

            waitForDynamicData(key);
            
            // Once the dataset reports the data added, output comes from DatasetTile.of and
            // findTile with index 0 rather than from a tile code, and the write still happens
            // inside the lock.
            tile = DatasetTile.of(dataset);
                  
            DatasetWriter writer = new DatasetWriter(DatasetTile.findTile(tile.dataset, tile.tileData, 0), tiling); 
                
            writer.writeTo(out, compressed);
        }
    }

    /**
     * Waits until the dataset has added the dynamic data.
     */
    private void waitForDynamicData(@NonNull final AtomicBoolean key) throws IOException {
          // The loop checks the dataset state again after every wake, so spurious wakeups do
          // not end the wait early; a reported error ends it with an exception.
          while (!dataset.checkAddDynamicData()) {
            if (key.get()) {
                throw new IOException("Could not load dynamic data");
            }

            try {
                key.wait();
            } catch (InterruptedException e) {
                throw new IOException("Interrupted while waiting for data " + e);
            }
        }
    }

    /**
     * Both callbacks wake every thread waiting on the shared flag; only error also sets it, which
     * makes waitForDynamicData throw.
     */
    static final class CompletionListener implements EventReceiver {

        private final AtomicBoolean lock;

        public CompletionListener(AtomicBoolean lock) {
            this.lock = lock;
        }

        @Override
        public final void event(Object source, Object handle, Object tile, Object data) {
            notifyWaiters();
        }

        @Override
        public final void error(Object source, Object handle, Object tile, String message) {
            lock.set(true);
            notifyWaiters();
        }

        private void notifyWaiters() {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
