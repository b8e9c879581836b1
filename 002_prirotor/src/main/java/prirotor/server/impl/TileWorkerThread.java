package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

final class TileWorkerThread implements Runnable {
    /** If set, the worker waits once before creating the next missing tile. */
    boolean pending = true;
    
    /** Index of current thread. */
    private final int workerIndex;
    
    /** How many worker threads. */
    private final int workerCount;
    
    
    /** Shared state for all threads. */
    @NonNull
    private final WorkerState state;
    
    
    /** Tile position of the next tile to be processed. */
    @NonNull
    private final TileCursor cursor;
    
    
    /** Ranges of tile positions to cover. */
    @NonNull
    private final TileRange[][] ranges;
    
    /** How many tiles to read in a row. */
    private final int batchSize;
    
    
    
    /** Handles tile production. */
    @NonNull
    private final TileCreator creator;
    
    
    
    
    public TileWorkerThread (
        final int workerThreadIndex,
        final int workerCount,
        final @NonNull TileCreator creator,
        final @NonNull WorkerState state,
        final int batchSize,
        final @NonNull TileRange[][] ranges,
        final @NonNull TileCursor cursor) {
        this.workerIndex = workerThreadIndex;
        this.workerCount = workerCount;
        this.creator = creator;
        this.state = state;
        this.batchSize = batchSize;
        this.ranges = ranges;
        this.cursor = cursor;
        }
    
    @Override
    public final void run () {
        while (this.state.running) { // outer restart cycle
            TileBackgroundWorker.logger.info ("Starting background worker.");
            // Cleared at the start of each pass; setting running again mid-pass makes every loop
            // exit and the outer loop restart from zoom step 0.
            this.state.running = false; // reset running state for the next restart
            
            // The cursor is shared among all workers, so it reflects whichever thread wrote last.
            for (int zs=0; (zs < this.ranges.length) && !this.state.running; zs++) {
                this.cursor.zoomStep = zs;
                for (int rg=0; (rg < this.ranges [zs].length) && !this.state.running; rg++) {
                    this.cursor.rangeIndex = rg;
                    final TileRange range = this.ranges [zs][rg];
                    
                    // Ranges are built for every zoom step, so ones outside the area's generated
                    // steps are skipped here.
                    if ((range.minZoomStep <= zs) && (range.maxZoomStep >= zs)) {
                        
                        for (int ty=range.minY; (ty <= range.maxY) && !this.state.running; ty++) {
                            this.cursor.tileY = ty;
                            
                            // Workers interleave over X in blocks of batchSize: with 2 workers and
                            // batchSize 4, worker 0 takes minX..minX+3, worker 1 takes
                            // minX+4..minX+7, then worker 0 resumes at minX+8.
                            for (int tx=range.minX + this.workerIndex * batchSize; (tx <= range.maxX) && !this.state.running; tx += workerCount * batchSize) {
                                this.cursor.tileX = tx;
                                // The batch is not clipped to maxX, so the last block may request
                                // tiles past the range edge.
                                for (int i=0; i < batchSize; i++) {
                                    if (!this.processTile (new TileCoordinate (tx + i, ty, zs)))
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    /**
     * Ensures that tile is generated.
     *
     * @param coord The coordinates of the tile to generate.
     *
     * @return Whether to continue processing subsequent tiles.
     */
    private boolean processTile (final TileCoordinate coord) {
        /* Wait if paused. */
        
        while (this.state.paused) try {
            Thread.sleep (2000); // 2 secs
            } catch (InterruptedException ee) {/**/}
        
        /* Check if stopped or restart is requested. */
        
        if (this.state.stopped)
            return false;
        // A restart request skips remaining tiles quickly, returning true so loops unwind via
        // their running checks.
        if (this.state.running)
            return true;
        
        /* Generate tile if it does not exist yet. */
        
        try {
            final TileCreator creator = this.creator;
            
            // Existing tiles are skipped without the pending wait.
            if (creator.repository.exists3 (coord))
                return true;
            
            /* Wait once before creating the tile if requested. */
            
            while (this.pending) {
                // Cleared before sleeping, so the wait happens once per setting of pending.
                this.pending = false;
                try {
                    Thread.sleep (2000); // 2 secs
                    } catch (InterruptedException ee) {
                    TileBackgroundWorker.logger.error ("Background worker interrupted.", ee);
                    }
                }
            
            try {
                this.creator.createTile (coord);
                return true;
                }
            catch (Exception ee) {
                TileBackgroundWorker.logger.error (ee, ee);
                }
            // Any creation failure ends this worker's run entirely.
            return false;
            }
        catch (HttpStatusException ee) {
            /* Tile lookup failed; stop processing. */
            return false;
            }
        }
    
    }
