/*
 * Loads grid tiles for a dataset from a remote server, using a local Cache where it can. Work is
 * tracked as CacheEntry jobs in the inherited jobs list, guarded by lock, whose state goes from 0
 * to 2 when batched into a network request by buildRequest, to 3 when DatasetReadTask attaches the
 * response stream, and to 4 once loadSubtiles has stored the tile, with 5 marking failure.
 * loadTile drives both halves: in state 2 it serves a block from the cache or starts a request,
 * and in state 3 it reads length-prefixed records from the stream, builds child nodes, queues jobs
 * for their subtiles and stores each record in the cache. loadRoot and loadDynamicData only hand
 * tasks from TileLoaderRemote to its executor.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

import prirotor.GeoDataset;
import prirotor.LoadJob;
import prirotor.RaveException;
import prirotor.cache.Cache;
import prirotor.misc.EventReceiver;

/**
 * Tile loader that reads from a server
 */
public final class RemoteTileLoader extends TileLoader {
    /**
     * Logger is named "prirotor.TileLoaderRemote", not after this class, so log filters must use
     * that name.
     */
    private static final Logger log = Logger.get("prirotor.TileLoaderRemote");

    /**
     * Max number of tiles in request
     */
    private static final int MAX_TILE_REQUEST = 25;

    /**
     * The same Cache given to TileLoaderRemote; this class reads, stores and touches tile blocks
     * in it directly.
     */
    private final Cache cache;
    /**
     * Runs DatasetReadTask; loadRoot and loadDynamicData submit to loaderContext.executor instead.
     */
    private final ThreadPool executor;

    /**
     * Wether the tile cache has failed. This is used to only show one error notification.
     */
    private boolean cacheFailed = false;
    private final boolean disabled = false;

    /**
     * The connector of loaderContext, captured once; supplies the request handle, cacheKey,
     * layerName and the cacheable flag checked before network work.
     */
    private RemoteTileLoaderConnection datasetInfo;
    private TileLoaderRemote loaderContext;

    public RemoteTileLoader(String url, final String appId, final int retryPeriodSeconds,
        final EventReceiver postError, final Cache cache, final boolean allowNetwork, final ThreadPool executor)
        throws RaveException
    {
        // Every argument goes to TileLoaderRemote, and a RaveException from it leaves this loader
        // unbuilt.
        loaderContext = new TileLoaderRemote(url, appId, retryPeriodSeconds, postError,
            cache, allowNetwork, executor);
        datasetInfo = loaderContext.connector;
        this.cache = cache;
        this.executor = executor;
    }

    @Override
    public final boolean supportsDynamicData() {
        return true;
    }

    @Override
    protected final void flush() {
        // Closes the connector held by loaderContext.
        loaderContext.connector.close();
    }

    /**
     * Starts loading a dataset root on loaderContext.executor. A cached root block (level 1,
     * offset 0) is read by TileFetchTask; otherwise, when the connector is cacheable,
     * DatasetOpenTask opens the dataset; with neither, nothing can supply the root and a
     * RuntimeException is thrown on the caller's thread.
     */
    @Override
    public final void loadRoot(final String name, final ReaderCallback receiver)
    {
        ServerUtils.requireNonNull(name, "datasetName");
        ServerUtils.requireNonNull(receiver, "receiver");
        final String blockId = loaderContext.cacheId(name, 1, 0);
        if (loaderContext.cache.exists(blockId)) {
            // Root is available in the cache
            loaderContext.executor.execute(new TileLoaderRemote.TileFetchTask(loaderContext, name,
                receiver, blockId));
            return;
        }
        if (loaderContext.connector.cacheable) {
            loaderContext.executor.execute(new TileLoaderRemote.DatasetOpenTask(loaderContext, name,
                receiver, blockId));
            return;
        }
        throw new RuntimeException("offline and no data in getRoot");
    }

    /**
     * Hands a DynamicLoad task to loaderContext.executor; refused with an unchecked
     * RuntimeException, not RaveException, when the connector is not cacheable.
     */
    @Override
    public final void loadDynamicData(final String handle, final StreamProcessor receiver,
        final String[] dataParams, final String[] dataValues, Object dataset,
        final EventReceiver postError)
        throws RaveException
    {
        if (!loaderContext.connector.cacheable) {
            throw new RuntimeException("dynamic data not available in offline mode");
        }
        loaderContext.executor.execute(new TileLoaderRemote.DynamicLoad(loaderContext, dataset,
            handle, dataParams, dataValues, postError, receiver));
    }

    /**
     * Touches the cache block of the node and of each ancestor up to the root, passing 1 for the
     * node and one more per step up; for a node two levels below the root, the node gets 1, its
     * parent 2 and the root 3. Each block id comes from the dataset name, the node's level and its
     * parent offset.
     */
    @Override
    protected final void onTileReady(final GridNode node) {
        final String datasetName = node.dataset.getName();

        int level = 1;

        GridNode current = node;
        while(current != null) {
            cache.touch(loaderContext.cacheId(datasetName, current.getLevel(),
                current.getParentOffset()), level++);
            current = (GridNode)current.parent;
        }
    }

    /**
     * Builds the query string for one network request, or returns null when the connector has no
     * handle yet, in which case loadTile starts no request. The result has handle, ds, optional v,
     * bounds, level and tileinfo parameters joined with '&'.
     */
    private String buildRequest(final CacheEntry job)
    {
        final String handle = datasetInfo.getHandle();
        if (handle == null) {
            return null;
        }

        final LoadJob loadJob = job.loadJob;

        final StringBuffer params = new StringBuffer(200);
        params.append("handle=");
        params.append(handle);
        params.append('&');
        params.append("ds=");
        params.append(job.owner.dataset.getName());
        params.append('&');
        final int version = job.owner.dataset.getDatasetVersion();
        // A version of 0 leaves the v parameter out.
        if (version != 0) {
            params.append("v=");
            params.append(version);
            params.append('&');
        }
        params.append("bounds=");
        params.append(loadJob.minPoint[0]);
        params.append('+');
        params.append(loadJob.minPoint[1]);
        params.append('+');
        params.append(loadJob.maxPoint[0]);
        params.append('+');
        params.append(loadJob.maxPoint[1]);
        params.append('&');
        params.append("level=");
        params.append(loadJob.level);
        params.append('&');
        params.append("tileinfo=");

        // tilesJob names this request: every tile batched here gets it as pendingJob, and
        // DatasetReadTask, handleStatus and loadSubtiles find the batch by comparing that
        // reference.
        final LoadJob tilesJob = new LoadJob();
        tilesJob.level = loadJob.getLevel();
        tilesJob.minPoint = loadJob.getMinPoint();
        tilesJob.maxPoint = loadJob.getMaxPoint();
        job.pendingJob = tilesJob;

        // Add tiles to request string
        synchronized (lock) {
            int count = 0;
            // A job joins the batch if it belongs to the same loadJob and is idle (state 0), or is
            // the requested job itself whatever its state; a job whose child node already exists
            // is skipped.
            for (int i=0; i<jobs.size(); i++) {
                final CacheEntry tile = (CacheEntry) jobs.get(i);
                // Only idle tiles of the same load job, or the requested job itself
                if (tile.loadJob != loadJob ||
                    (tile.state != 0 && tile != job)
                ) {
                    continue;
                }

                final GridNode tileOwner = tile.owner;
                final int dim = tileOwner.getDimension2();
                final short childIndex = tileOwner.findChildIndex(tile.row, tile.column);
                if (tileOwner.children[childIndex] != null) {
                    continue;
                }

                // New tile
                final int[] parentMin = new int[dim]; // min
                final int[] parentMax = new int[dim]; // max
                tileOwner.readParentCoords(childIndex, parentMin);
                tileOwner.readCoords(childIndex, parentMax);

                // Each tile adds seven values: the two coordinates from readParentCoords, the two
                // from readCoords, child level, row and column. Tiles are separated by '+' too, so
                // tileinfo is a flat list read in groups of seven, e.g.
                // "tileinfo=10+20+30+40+3+5+6".
                if (count > 0) {
                    params.append("+");
                }
                params.append(parentMin[0]);
                params.append('+');
                params.append(parentMin[1]);
                params.append('+');
                params.append(parentMax[0]);
                params.append('+');
                params.append(parentMax[1]);
                params.append('+');
                params.append(tileOwner.getChildLevel(childIndex));
                params.append('+');
                params.append(tile.row);
                params.append('+');
                params.append(tile.column);

                // Requested from the network
                tile.state = 2;
                // Together with state 2 this marks the tile as waiting on this request, so the
                // filter above keeps later requests from taking it again.
                tile.pendingJob = tilesJob;

                // At most 25 tiles per request; idle tiles beyond that stay in state 0 for a later
                // request.
                if (++count >= MAX_TILE_REQUEST) {
                    break;
                }
            }
        }

        return params.toString();
    }

    /**
     * Withholds jobs of type 0 while the connector is cacheable but has no handle, since
     * buildRequest could not form a request yet.
     */
    @Override
    protected final CacheEntry findJob(int jobType)
    {
        if (disabled ||
            (datasetInfo.cacheable && jobType == 0 && datasetInfo.getHandle() == null))
        {
            return null;
        }
        return super.findJob(jobType);
    }

    /**
     * Handles one record from a response stream. The job is matched by row, column and dataset
     * among jobs with a pendingJob; none means a stale record and null is returned, so the caller
     * skips caching. Otherwise the data becomes the job's child node, the job moves to state 4,
     * jobs are queued for the child's empty slots and the cache id for the record is returned.
     */
    private final String loadSubtiles(final byte[] data,
        final int dataLen, final int row,
        final int column, GeoDataset dataset)
        throws RaveException
    {
        // Load data
        final ByteArrayBlockSource tileData = new ByteArrayBlockSource(data, dataLen);

        CacheEntry job = null;
        synchronized (lock) {
            // Find job
            for (int i=0; i<jobs.size(); i++) {
                job = (CacheEntry) jobs.get(i);
                final boolean column2 = (job.column == column);
                final boolean row2 = (job.row == row);
                final boolean dataset2 = job.owner.dataset == dataset;
                final boolean palette2 = (job.pendingJob != null);
                if (column2 && row2 && dataset2 && palette2) {
                    break;
                } else {
                    job = null;
                }
            }
            if (job == null) {
                // Stale load. No matching job.
                return null;
            }
        }

        // Store tiles data
        final Cluster2 child = job.owner.getChild(job.kind, tileData, null);
        // Stored outside the lock; only the job search and the job creation below run under it.
        job.next = (GridNode)child;
        job.state = 4;

        // Signal tiles have arrived
        synchronized (lock) {
            final GridNode owner = (GridNode)child;
            final LoadJob loadJob = job.loadJob;
            final LoadJob pendingJob = job.pendingJob;

            // Subtiles are queued only when a child was built and at least one of the two jobs has
            // a level under the child's level2.
            if (child == null ||
                (loadJob.level >= owner.level2 && pendingJob.level >= owner.level2))
            {
                // No subtiles to load
            } else {
                // Create jobs
                final int dim = owner.getDimension2();
                for (short childId=0; childId<(short)owner.children.length; childId++) {
                    if (owner.children[childId] != null) {
                        continue;
                    }

                    final int[] parentMin = new int[dim];
                    final int[] parentMax = new int[dim];
                    owner.readParentCoords(childId, parentMin);
                    owner.readCoords(childId, parentMax);

                    int newState;
                    LoadJob newPendingJob;
                    // A slot inside the bounds of the running request joins it in state 2, since
                    // its data is expected on the same stream; otherwise a slot inside the load
                    // job's bounds waits in state 0 for a new request; any other slot gets no job.
                    // The running request wins when both match.
                    if (pendingJob.level < owner.level2 &&
                        ServerUtils.boxesOverlap(pendingJob.minPoint, pendingJob.maxPoint,
                            parentMin, parentMax))
                    {
                        // Already part of the pending network request
                        newState = 2;
                        newPendingJob = pendingJob;
                    } else if (loadJob.level < owner.level2 &&
                        ServerUtils.boxesOverlap(loadJob.minPoint, loadJob.maxPoint,
                            parentMin, parentMax))
                    {
                        newState = 0;
                        newPendingJob = null;
                    } else {
                        continue; // We don't need to load this tile.
                    }

                    final CacheEntry newJob = new CacheEntry(owner,
                        owner.getHeaderOffset(childId),
                        owner.getHeaderCount(childId), childId);
                    newJob.loadJob = loadJob;
                    newJob.pendingJob = newPendingJob;
                    newJob.state = newState;

                    int i;
                    // A job that matches() the new one is replaced in place; when none does, the
                    // loop ends with i equal to size and the new job is appended.
                    for (i=0; i<jobs.size(); i++) {
                        final CacheEntry other = (CacheEntry) jobs.get(i);
                        if (other.matches(newJob)) {
                            jobs.set(i, newJob);
                            break;
                        }
                    }
                    if (i==jobs.size()) {
                        jobs.add(newJob);
                    }
                }
            }

            // Now that we've added the jobs we can determine what the priority should be.
            final int loadedPriority = maxPriority(loadJob);
            // loadedLevel is lowered, and callback fired, only when maxPriority over the updated
            // jobs is below it.
            if (loadedPriority < loadJob.loadedLevel) {
                loadJob.loadedLevel = (short)loadedPriority;
                loadJob.callback();
            }
        }
        // Eviction runs after the lock is released.
        evictTiles();
        // Same id form that loadTile uses to look up a block in state 2.
        return loaderContext.cacheId(job.owner.dataset.getName(), job.row, job.column);
    }

    /**
     * Advances one job. In state 2 the block comes from the cache, is expanded empty when the
     * connector is not cacheable, or is requested from the network; in state 3 the attached
     * response stream is read to its end. Any Throwable marks the job failed (state 5), closes and
     * clears its stream and is logged; an IOException from that close propagates.
     */
    @Override
    protected final void loadTile(final CacheEntry job)
        throws IOException, RaveException
    {
        try {
            switch (job.state) {
                default:
                    break;
                case 2: {
                    final String blockId = loaderContext.cacheId(job.owner.dataset.getName(),
                        job.row, job.column);
                    final byte[] tileData = cache.retrieve(blockId);
                    // With a cacheKey, the block passes through DecryptingInputStream.encrypt with
                    // the dataset name, row, column and layer name, the same call made before
                    // storing in state 3.
                    if (tileData != null && datasetInfo.cacheKey != null) {
                        DecryptingInputStream.encrypt(tileData, job.owner.dataset.getName(),
                            job.row, job.column,
                            datasetInfo.layerName);
                    }
                    // Runs for every state-2 job, whether or not the block was cached.
                    onTileReady(job.owner);

                    if (tileData != null) {
                        expandTile(job, new ByteArrayBlockSource(tileData, tileData.length));
                    } else if (!datasetInfo.cacheable) {
                        expandTile(job, null);
                    } else {
                        final String params = buildRequest(job);
                        // Without a handle no task is started and the job stays in state 2.
                        if (params != null) {
                            executor.execute(new DatasetReadTask(this, job, params));
                        }
                    }
                    break;
                }

                // The stream is a series of records, each a 10-byte header followed by its data:
                // an unsigned 24-bit length at byte 0, a 24-bit row at byte 3 and a 32-bit column
                // at byte 6. Reading stops at end of stream or at a status record.
                case 3: {
                    final InputStream stream = job.stream;
                    final byte[] header = new byte[10];
                    for(;;) {
                        try {
                            Streams.readFully(stream, header);
                        } catch(final IOException ie) {
                            // End of stream
                            stream.close();
                            // A stream that ends without a status record leaves the job in state
                            // 3, so it is marked failed here.
                            if (job.state == 3) {
                                log.warning("TileLoader invalid status");
                                job.state = 5;
                            }
                            job.stream = null;
                            break;
                        }

                        final int dataLen = RlibReader.readUInt24At0(header);
                        // A length in the error-code range is a status, not a data length; the
                        // stream is closed and reading stops.
                        if (handleStatus(job, dataLen)) {
                            stream.close();
                            break;
                        } else if(dataLen > 200000) {
                            throw new RaveException("Read failed. Illegal data.");
                        }

                        final byte[] data = new byte[dataLen];
                        try {
                            Streams.readFully(stream, data);
                        } catch(final IOException ie) {
                            throw new RaveException("Read failed");
                        }

                        // Row and column come from the record header, so the record may belong to
                        // any tile of the batch, not only this job.
                        final String blockId = loadSubtiles(data, dataLen,
                            RlibReader.readUInt24At3(header),
                            RlibReader.readUInt32At6(header),
                            job.owner.dataset);
                        // Only records that matched a job are stored.
                        if (blockId != null) {
                            try {
                                if (datasetInfo.cacheKey != null) {
                                    DecryptingInputStream.encrypt(data,
                                            job.owner.dataset.getName(),
                                            RlibReader.readUInt24At3(header),
                                            RlibReader.readUInt32At6(header),
                                            datasetInfo.layerName);
                                }

                                cache.store(blockId,
                                    job.owner.dataset.getCachePriority(), data);
                                onTileReady(job.owner);
                            } catch (final OutOfMemoryError e) {
                                // Out-of-memory failures are logged every time; other failures are
                                // logged only the first time, and cacheFailed stays true
                                // afterwards.
                                log.error("TileLoader failed to cache", e);
                            } catch (final Throwable e) {
                                if (!cacheFailed) {
                                    log.error("TileLoader failed to cache", e);
                                }
                                cacheFailed = true;
                            }
                        }
                    }
                    break;
                }
            }
        } catch(final Throwable e) {
            job.state = 5;
            if (job.stream != null) {
                job.stream.close();
                job.stream = null;
            }
            log.error("TileLoader", e);
        }
    }

    /**
     * Fails every job not yet done (state 4) and closes and clears every stream, ignoring close
     * errors. Used for fatal status codes and failed requests, so it affects all batches, not just
     * one.
     */
    private void failPending()
    {
        synchronized (lock) {
            for (int i=0; i<jobs.size(); i++) {
                final CacheEntry job = (CacheEntry) jobs.get(i);
                // Every job that is not done fails
                if (job.state != 4) {
                    job.state = 5;
                }
                if (job.stream != null) {
                    try {
                        job.stream.close();
                    } catch(final IOException e) {}
                    job.stream = null;
                }
            }
        }
    }

    /**
     * Returns false when dataLen is an ordinary length. For the code 999996 the connector is asked
     * to refresh and every job of the same batch goes back to state 0 so a later request retries
     * it; any other error code fails all pending jobs. True tells the caller to stop reading.
     */
    private boolean handleStatus(final CacheEntry job, final int dataLen)
    {
        if (!TileLoaderRemote.isErrorCode(dataLen)) {
            return false;
        }

        if (dataLen == 999996) {
            datasetInfo.refreshIfStale(false);
            synchronized (lock) {
                for (short i=0; i<jobs.size(); i++) {
                    final CacheEntry other = (CacheEntry) jobs.get(i);
                    if (other.pendingJob == job.pendingJob) {
                        other.state = 0;
                    }
                }
            }
        } else {
            failPending();

            log.error("createTile: " + dataLen);
        }

        return true;
    }

    /**
     * Deletes every cache block whose id starts with the connector-qualified source name.
     */
    @Override
    public final void removeSource(final String sourceName)
    {
        final String prefix = loaderContext.connector.qualify(sourceName);
        loaderContext.cache.deleteWithPrefix(prefix);
    }

    @Override
    public final TileLoaderConnection getSource()
    {
        return datasetInfo;
    }

    /**
     * Fetch tile
     */
    static final class DatasetReadTask implements Runnable {
        private final RemoteTileLoader owner;
        private final CacheEntry job;
        private final String request;

        private DatasetReadTask(final RemoteTileLoader owner,
            final CacheEntry job, final String request)
        {
            this.owner = owner;
            this.job = job;
            this.request = request;
        }

        @Override
        public final void run() {
            // Only requests longer than 200 characters are marked cacheable.
            final boolean canCache = request.length() > 200;
            try {
                final ContentSource.Builder builder
                    = owner.datasetInfo.createRequest("DatasetRead", request);
                builder.cacheable = canCache;
                final ContentSource source = builder.build();
                final StreamSourceInputStream stream = new StreamSourceInputStream(source);
                // The whole batch shares one response stream; it is given to the first job
                // carrying the same pendingJob, which moves to state 3 and is then read by
                // loadTile. If no job matches, the stream is closed.
                final LoadJob pendingJob = job.pendingJob;
                synchronized (owner.lock) {
                    boolean found = false;
                    for (int i=0, count=owner.jobs.size(); i<count; i++) {
                        final CacheEntry dataJob = (CacheEntry) owner.jobs.get(i);
                        if (dataJob.pendingJob != pendingJob) {
                            continue;
                        }
                        if (dataJob.state != 2) {
                            log.warning("TileLoader wrong status 2");
                        }
                        dataJob.stream = stream;
                        dataJob.state = 3;
                        found = true;
                        break;
                    }
                    if (!found) {
                        try {
                            stream.close();
                        } catch(final IOException ie) {}
                        log.warning("TileLoader, missing matching job");
                    }
                    // Wakes threads waiting on lock, whether or not a job was found.
                    owner.lock.notifyAll();
                }
            } catch (final IOException e) {
                // A failed request fails all pending jobs, not only this batch; exceptions other
                // than IOException are not caught here.
                log.error("Failed to load tile job", e);
                owner.failPending();
            }
        }
    }

}
