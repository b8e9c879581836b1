package prirotor.server.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Handles multi-threaded automated generation of tiles.
 */
public final class TileBackgroundWorker implements Disposable
{
/**
 * Never set in the code shown here.
 */
public boolean finished = false;
public final Thread[] threads;

/** The current state of all background threads. At startup, <code>state.running == true</code>, which means that the threads may start their work.*/
public final WorkerState state;

/**
 * The default logger.
 *
 */
public static final Logger logger = LogManager.getLogger ("prirotor.server.mapmodule.tiling.cacher.TileBackgroundWorker");

/**
 * Label of the worker. Always <code>null</code>.
 *
 */
private final String label = null;

/**
 * Tile ranges sorted by zoom step.
 * 
 * @see #buildTileRanges(TileCacherInfo)
 * 
 */
private final TileRange[][] ranges;

/** Tile position of the next tile to be processed. */
private final TileCursor cursor;

/** Background threads handler tiles generation. Kept to be able to pause/restart all the threads. */
final TileWorkerThread[] workers;

/**
 * Creates new background worker.
 *
 * @param info The information about the cacher for which this class
 * 		runs a background worker.
 * @param threadCount The number of background threads to generate tiles.
 * @param store Creates the tiles.
 */
public TileBackgroundWorker (
    final @NonNull TileCacherInfo info,
    final int threadCount,
    final @NonNull TileCreator store)
    {
    this.ranges = buildTileRanges (info);
    this.cursor = new TileCursor ();
    // Needs at least one zoom step and one area, or indexing [0][0] throws.
    this.cursor.tileX = this.ranges [0][0].minX;
    this.cursor.tileY = this.ranges [0][0].minY;
    this.state = new WorkerState ();
    
    int backgroundWorkerCount = threadCount;
    
    this.threads = new Thread [backgroundWorkerCount];
    this.workers = new TileWorkerThread [backgroundWorkerCount];
    for (int i=0; i < backgroundWorkerCount; i++)
        {
        final TileWorkerThread worker = new TileWorkerThread (
            i,
            backgroundWorkerCount,
            store,
            this.state,
            info.tileSource.columns /* how many tiles to read in a row */,
            this.ranges, this.cursor);
        this.workers [i] = worker;
        
        // Threads are created but not started here.
        this.threads [i] = new Thread (worker, "TileBackgroundWorker" + i);
        }
    }

/**
 * Computes the tile index ranges of every area for every zoom step.
 *
 * @param info The cacher whose areas are covered.
 * @return The ranges, indexed by zoom step and area.
 */
@NonNull
private static TileRange[][] buildTileRanges (final @NonNull TileCacherInfo info) {
    /* Compute range of steps for each zoom step. */
    
    final TileCacherInfo.Area[] areas = info.areas;
    assert areas != null;
    // One row per zoom step of the geometry, each holding one range per area in configured order.
    TileRange[][] result = new TileRange [info.tileSource.geometry.tileWidthGeo.length][areas.length];
    for (int zs=0; zs < info.tileSource.geometry.tileWidthGeo.length; zs++)
        {
        /* For each area. */
        
        for (int i=0; i < areas.length; i++)
            {
            /* Compute range of steps for the zoom step. */
            
            final TileRange range = new TileRange ();
            // Rounds down to the tile holding the area's edge: -2.3 becomes -3 and 2.3 becomes 2.
            range.minX = (int) Math.floor ((areas [i].minX - info.tileSource.geometry.originX) / info.tileSource.geometry.tileWidthGeo [zs]);
                
            range.minY = (int) Math.floor ((areas [i].minY - info.tileSource.geometry.originY) / info.tileSource.geometry.tileHeightGeo [zs]);
                
            range.maxX = (int) Math.floor ((areas [i].maxX - info.tileSource.geometry.originX) / info.tileSource.geometry.tileWidthGeo [zs]);
                
            range.maxY = (int) Math.floor ((areas [i].maxY - info.tileSource.geometry.originY) / info.tileSource.geometry.tileHeightGeo [zs]);
                
            range.minZoomStep = areas [i].minGeneratedZoomStep;
            range.maxZoomStep = areas [i].maxGeneratedZoomStep;
            result [zs][i] = range;
            }
        }
    return result;
    }

@Override
public final void dispose() {
    for (final TileWorkerThread worker :  this.workers) {
        // Only re-arms the single wait before creation; threads keep running.
        worker.pending = true;
        }
    }

public final boolean isRunning() {
    // Reports running while paused even after finish.
    return this.state.paused || !this.finished;
    }

/**
 * Pauses or resumes the background threads.
 *
 * @param b Whether to pause.
 */
public final void setPaused(final boolean b) {
    // Logs the same message when resuming.
    logger.info ("Pausing background worker.");
    this.state.paused = b;
    }

/**
 * Sends shutdown signals to background threads and awaits that they stop.
 */
public final void shutdown() {
    // Unpauses first so sleeping workers wake and see stopped; otherwise join would block forever.
    this.state.paused = false;
    this.state.stopped = true;
    
    {
    for (final Thread th : this.threads) {
        try {
            // Joining a thread that was never started returns at once.
            th.join ();
            }
        catch (InterruptedException ex) {/**/}
        }
    }
    }

/**
 * Gets information about the progress of processing: the number of processed
 * and total tiles of each range, grouped by zoom step.
 *
 * @return The information about coverage.
 */
@NonNull
public final TileOffsets getCoverageMap () {
    final TileOffsets coverage = new TileOffsets ();
    
    for (int i = 0; i < this.ranges.length; i++)
        {
        /* One group per zoom step. */
        
        final TileOffsets.OffsetGroup zoomStepGroup = new TileOffsets.OffsetGroup ();
        coverage.groups.add (zoomStepGroup);
        
        for (int r=0; r < this.ranges [i].length; r++)
            {
            int width = 0;
            int total;
            // Ranges outside the area's generated steps report 0 of 0.
            if ((this.ranges [i][r].minZoomStep <= i) && (this.ranges [i][r].maxZoomStep >= i))
                {
                total = (this.ranges [i][r].maxX - this.ranges [i][r].minX + 1) * 
                        (this.ranges [i][r].maxY - this.ranges [i][r].minY + 1);
                if ((this.cursor.zoomStep == i) && (this.cursor.rangeIndex == r))
                    {
                    // Tiles before the cursor row, plus the cursor column's offset: for range x
                    // 0..9, y 0..4 and cursor (3, 2), done is 10*2+4 = 24 of 50.
                    width = (this.ranges [i][r].maxX - this.ranges [i][r].minX + 1) * (this.cursor.tileY - this.ranges[i][r].minY) +
                            (this.cursor.tileX - this.ranges [i][r].minX + 1);
                    }
                else if ((this.cursor.zoomStep > i) || ((this.cursor.zoomStep == i) && (this.cursor.rangeIndex > r)))
                    width = total;
                }
            else
                {
                total = 0;
                width = 0;
                }
            
            final IntPair pair = new IntPair (width, total);
            zoomStepGroup.offsets.add (pair);
            }
        }
    
    return coverage;
    }

}
