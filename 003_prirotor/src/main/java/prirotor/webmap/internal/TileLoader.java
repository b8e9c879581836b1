package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.io.IOException;

import prirotor.RaveException;

/**
 * Loads tiles into memory asynchronously.
 */
public abstract class TileLoader implements Runnable
{
    private static final Logger LOG = Logger.get("prirotor.TileLoader");

	/**
	 * A new String instance, so only this object compares identical to it, never an equal interned
	 * literal.
	 */
	public static final Object BUSY_EVENT = new String("TileLoader.BUSY_EVENT");


	private final Thread thread;

	protected final ObjectList jobs = new ObjectList();
	protected final Object lock = new Object();

	private LoaderListener listener = null;
	private boolean running = false;

	TileLoader() throws RaveException
	{
		try {
			thread = new Thread(this, "TileLoader");
		} catch (IllegalArgumentException e) {
			// Thread creation failure is rethrown as the library's own checked exception.
			throw new RaveException(e.getMessage());
		}
	}

	protected abstract void flush();

	public abstract TileSource getSource();

	/**
	 * <p>Cancel any pending requests and block until it is safe to exit.</p>
	 */
	public final void stop()
	{
		// flush jobs, cancel pending requests
		flush();

		// stop thread
		synchronized(lock) {
			// Stopping twice, or before any request started the thread, returns without joining.
			if(!running)
				return;
			running = false;
			lock.notifyAll();
		}
		try {
			// Waits for run to see running false; nextJob wakes from wait because of notifyAll
			// above.
			thread.join();
		} catch (InterruptedException e) {
		}
	}

	public abstract void getRoot(String dataset, RootReceiver receiver);

	/**
	 * <p>Cache a tile to localstore.</p>
	 *
	 * @param tile The tile to cache.
	 */
	protected void cacheTile(Tile tile)
	{
	}

	/**
	 * <p>Links the loaded tiles of "dataset" into their parents and removes them from the job queue.
	 * Failed jobs are removed as well.</p>
	 *
	 * @param dataset The dataset whose loaded tiles are linked.
	 */
	public final void removeDatasetJobs(Dataset dataset)
	{
		synchronized(lock) {
			for(int i = 0; i < jobs.size; i++) {
				TileJob job = (TileJob)jobs.items[i];
				// loaded tile
				if(job.state == 4) {
					if(job.tile.dataset == dataset) {
						// link the loaded tile into its parent
						job.tile.setChild(job.data, job.index, job.tile.dataset.context);

						// mark for caching
						if(job.data instanceof DataTile)
							((DataTile)job.data).markForCaching();
						cacheTile(job.data);

						// The index is decremented so the element that slides into slot i is not
						// skipped.
						jobs.removeAt(i--);
					}
				} else if(job.state == 5)
					jobs.removeAt(i--);
			}
		}
	}

	/**
	 * <p>Calculates the maximum level of all tiles waiting to be loaded.</p>
	 *
	 * @param block The request block; only jobs of this block or of intersecting blocks count.
	 * @return The maximum level.
	 */
	protected final int maxLevelFor(RequestBlock block)
	{
		int level = block.maxLevel;
		for(int i = 0; i < jobs.size; i++) {
			TileJob job = (TileJob)jobs.items[i];
			// Loaded jobs do not count, and only jobs of this block or of a block whose box
			// overlaps it raise the level.
			if(job.state == 4 || job.request != block && !Utils.intersects(block.boxMin, block.boxMax, job.request.boxMin, job.request.boxMax))
				continue;
			level = Math.max(level, job.tile.level);
		}
		return level;
	}

	/**
	 * <p>
	 * Request a selection of tiles.</p>
	 *
	 * @param tiles The selection of tiles.
	 * @param maxLevel The maximum tile level.
	 * @param boxMin The lower corner of the requested bounds.
	 * @param boxMax The upper corner of the requested bounds.
	 * @param block The block to reuse, or null.
	 * @return the given block, or a new one if none was given and tiles are requested.
	 */
	public final RequestBlock request(ObjectList tiles, int maxLevel, int[] boxMin, int[] boxMax, RequestBlock block)
	{
		// Stays true when every requested child is already present, so the thread is neither
		// started nor notified.
		boolean onlyCached = true;
		synchronized(lock) {
			// nothing requested
			if(tiles.size == 0) {
				if(block != null)
					block.pendingLevel = block.maxLevel = (short)maxLevel;
				return block;
			}

			// add new tiles to queue
			if(block == null)
				block = new RequestBlock();
			block.maxLevel = (short)maxLevel;
			// Raised high before the recount below, so maxLevelFor sets the real value.
			block.pendingLevel = 20;
			block.boxMin = boxMin;
			block.boxMax = boxMax;

			// remove all waiting jobs of this block,
			// jobs that are already being loaded are left
			for(int i = 0; i < jobs.size; i++) {
				TileJob job = (TileJob)jobs.items[i];
				// Only jobs still queued (state 0) are dropped; jobs already in flight keep their
				// block.
				if(job.state != 0 || job.request != block)
					continue;
				jobs.removeAt(i--);
			}

			// add new jobs that haven't been added yet
			for(int i = 0; i < tiles.size; i++) {
				int j;
				// A linear search with equals, so tiles already queued from any block are not
				// added twice.
				for(j = 0; j < jobs.size && !jobs.items[j].equals(tiles.items[i]); j++)
					;
				if(j != jobs.size)
					continue;

				TileJob job = (TileJob)tiles.items[i];
				Tile tile = job.tile;
				short index = tile.indexOf(job.x, job.y);

				// Children already in the tree are skipped and never queued.
				if(tile.children[index] == null) {
					onlyCached = false;
					job.request = block;
					job.state = 0;
					jobs.add(job);
				}

			}

			// sync with pending requests
			block.pendingLevel = (short)maxLevelFor(block);
		}

		if(onlyCached)
			return block;

		// start tiles if thread is not running
		if(!running)
		{
			// Started at most once; this check is made outside the lock, so concurrent first
			// requests rely on the caller.
			running = true;
			// Priority 1 is Thread.MIN_PRIORITY, which keeps loading behind the calling threads.
			thread.setPriority(1);
			thread.start();
		}

		// notify thread
		synchronized(lock) {
			lock.notifyAll();
		}

		return block;
	}

	/**
	 * <p>
	 * Returns the first job that can be found with the given state.</p>
	 *
	 * @param state The <code>TileJob</code> state.
	 * @return a <code>TileJob</code>, or null.
	 */
	protected TileJob findJob(int state)
	{
		for(int i = 0, size = jobs.size; i < size; i++) {
			TileJob job = (TileJob)jobs.items[i];
			if(job.state == state)
				return job;
		}
		return null;
	}

	/**
	 * <p>
	 * Waits for the next job to be executed: first a queued job, then a job with a stream to read.</p>
	 *
	 * @return The <code>TileJob</code> to be executed next, or null if the loader was stopped.
	 */
	private final TileJob nextJob()
	{
		synchronized(lock)
		{
			try {

				while(running)
				{
					// get first processable
					TileJob job = findJob(0);
					if(job != null) {
						// Claimed under the lock, so no other caller can take the same queued job.
						job.state = 2;
						return job;
					}

					// then jobs with a stream to read
					job = findJob(3);
					if(job != null)
						return job;

					// no more jobs, wait for new jobs...
					lock.wait();
				}

			} catch(InterruptedException e) {

				// An interrupt during stop is expected and not logged; any other interrupt is
				// logged.
				if(running)
					LOG.error("TileLoader intterrupted while waiting for jobs", e);
			}
		}
		return null;
	}

	/**
	 * <p>Reads a tile from the source.</p>
	 *
	 * @param job The <code>TileJob</code> to process.
	 * @throws IOException on read error.
	 */
	protected abstract void processJob(TileJob job) throws IOException;

	/**
	 * <p>Removes tiles from child tree to get some memory back.</p>
	 */
	protected final void evictIfLowMemory()
	{
		long memory = Runtime.getRuntime().freeMemory();
		// Eviction runs only when free heap is 350000 bytes or less.
		if(memory > 350000)
			return;

		// find number of tiles and return if not enough
		int numTiles = 0;
		TileJob firstTile = null;
		TileJob firstTile2 = null;
		int firstIndex2 = 0;
		int size = 0;
		synchronized(lock)
		{
			size = jobs.size;
			for(int i = 0; i < size; i++) {
				TileJob job = (TileJob)jobs.items[i];
				if(job.state != 4)
					continue;
				numTiles++;

				// last loaded job of the first job's block
				if(firstTile == null)
					firstTile = job;
				// Tracks the last loaded job that shares the first loaded job's block, and where
				// it sits in the queue.
				if(job.request == firstTile.request) {
					firstTile2 = job;
					firstIndex2 = i;
				}
			}
		}
		// Fewer than 20 loaded but unlinked tiles are not worth evicting.
		if(numTiles < 20)
			return;

		// shrink leftovers
		int maxLevel = maxLevelFor(firstTile.request);
		firstTile.request.pendingLevel = (short)maxLevel;
		firstTile.request.levelChanged();

		// wait for jobs to finish
		try {
			// Gives in-flight jobs time to finish before the queue is checked again.
			Thread.sleep(800);
		} catch (InterruptedException e) {
		}

		// remove obsolete jobs so leftovers wont be stored
		synchronized(lock) {
			// The job is removed if the queue shrank or did not move; removal is by identity, so a
			// shifted index is harmless.
			if(jobs.size <= firstIndex2 || jobs.items[firstIndex2] == firstTile2 || jobs.size >= size)
				jobs.remove(firstTile2);
		}
	}

	/**
	 * <p>Called by loaders when a tile informaton has been transmitted to memory.</p>
	 *
	 * @param job The current job.
	 * @param reader The reader for the tile data.
	 * @throws RaveException on createleaf error.
	 */
	protected final void storeTile(TileJob job, TileReader reader) throws RaveException
	{
		// Parsed outside the lock; only linking state and queueing kids are synchronized.
		TreeNode tile = job.tile.loadChild(job.index, reader, null);

		// link tile
		synchronized (this)
		{
			job.data = (Tile)tile;
			job.state = 4;

			synchronized(lock)
			{
				RequestBlock block = job.request;
				// A tile that is still below the requested depth fans out into queued jobs for its
				// missing children that overlap the box.
				if(tile != null && block.maxLevel < ((Tile)tile).level)
				{
					// queue jobs for the kids in the block that are not yet loaded
					int dim = ((Tile)tile).dimension();
					for(short kid = 0; kid < ((Tile)tile).children.length; kid++)
					{
						if(((Tile)tile).children[kid] != null)
							continue;

						int[] kidmin = new int[dim];
						int[] kidmax = new int[dim];
						((Tile)tile).getChildMin(kid, kidmin);
						((Tile)tile).getChildMax(kid, kidmax);

						if(!Utils.intersects(block.boxMin, block.boxMax, kidmin, kidmax))
							continue;

						// load job
						int kidX = ((Tile)tile).getChildX(kid);
						int kidY = ((Tile)tile).getChildY(kid);
						short index = ((Tile)tile).indexOf(kidX, kidY);
						TileJob nj = new TileJob((Tile)tile, kidX, kidY, index);
						nj.request = block;
						nj.state = 0;
						jobs.add(nj);
					}
				}

				// sync max level
				int maxLevel = maxLevelFor(block);
				// The pending level only moves down, and listeners hear of it only when it
				// changes.
				if(maxLevel < block.pendingLevel) {
					block.pendingLevel = (short)maxLevel;
					block.levelChanged();
				}
			}
		}

		// shrink data
		evictIfLowMemory();
	}

	/**
	 * <p>Main tile executing loop.</p>
	 */
	public final void run()
	{
		// Any throwable from a job is logged and the loop continues, so one bad tile cannot stop
		// the loader.
		while(running)
		{
			try {

				TileJob job = nextJob();
				if(job == null)
					continue;

				processJob(job);

			} catch(Throwable e) {

				LOG.error("TileLoader", e);
			}
		}
	}

	public abstract boolean isAsynchronous();

	public abstract void requestDynamic(String dataset, DataConverter converter, String[] names, String[] values, Object datatype, LoaderListener listener);
}
