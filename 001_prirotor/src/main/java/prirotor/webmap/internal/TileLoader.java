package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.io.IOException;

import prirotor.RaveException;

public abstract class TileLoader implements Runnable
{
	// ********************************************************
	// Declarations
	private static final Logger log = Logger.get("prirotor.TileLoader");

	/**
	 * A distinct String instance, so listeners can test for this event by identity rather than by
	 * content.
	 */
	public static final Object busyEvent = new String("TileLoader.BUSY_EVENT");

	private final Thread worker;
	// job states: 0 waiting, 2 requested, 3 data delivered, 4 loaded, 5 failed
	protected final ObjectList jobs = new ObjectList();	
	/**
	 * Guards jobs, started and the job states; the worker waits on it and every state change that
	 * can unblock the worker is followed by notifyAll.
	 */
	protected final Object lock = new Object();
	private MapMarker listener = null;
	private boolean started = false;

	///////////////////////////////////////////////////////////////////
	/**
	* Constructor
	* @throws RaveException if the worker thread cannot be created.
	*/
   	TileLoader() throws RaveException
	{
		try {
			worker = new Thread(this, "TileLoader");
		}
		catch(IllegalArgumentException ex) {
			// Thread creation failure is reported as the library's own checked exception.
			throw new RaveException(ex.getMessage());
		}
	}

	// ********************************************************
	// Public methods

	///////////////////////////////////////////////////////////////////
	/**
	* Releases subclass resources before the worker is stopped. 
	*/
	protected abstract void prepare();

	///////////////////////////////////////////////////////////////////
	/**
	* Stops the worker thread and waits for it to finish.
	*/
	public final void shutdown()
	{
		// Runs before the worker is stopped, outside the lock, so a worker blocked on subclass I/O
		// can return and see started cleared.
		prepare();
		synchronized(lock) {
			// Shutdown before the first request, or a second shutdown, returns without joining a
			// never started thread.
			if(!started) return;
			started = false;
			lock.notifyAll();
		}
		try {
			worker.join();
		}
		catch(InterruptedException ex) {} // not interesting
	}

	///////////////////////////////////////////////////////////////////
	/**
	* Callback from cancelJobs() for each released tile.
	* Override in subclass to keep tiles in cache.
	*@param tile the top level tile whose data has changed
	*/
	protected void storeTiles(TileNode tile) {}

	///////////////////////////////////////////////////////////////////
	/**
	* Releases the loaded jobs of a dataset and drops failed jobs.
	*/
	public final void cancelJobs(GeoDataset dataset)
	{
		synchronized(lock) {
			// Removal shifts later elements down, so i is stepped back after each removeAt to
			// revisit the shifted slot.
			for(int i=0; i<jobs.size; i++) {
				TileKey job = (TileKey)jobs.elements[i];
				if(job.state == 4) {
					if(job.tile.database == dataset) {
						job.tile.attachChild(
							job.owner, job.zoom, job.tile.database.budget);
						if(job.owner instanceof MapTile)
							((MapTile)job.owner).buildEdgePoints();
						// Called while holding lock; overrides must not wait on the worker.
						storeTiles(job.owner);
						jobs.removeAt(i);
						i--;
					}
				}
				else if(job.state == 5) { // failed
					jobs.removeAt(i);
					i--;
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////
	/**
	* Gets the deepest occupied zoom level under a given area
	*@param t the area of interest
	*@return the number of the deepest zoom level occupied by data
	*@see #requestTiles
	*/
	protected final int maxLevel(TileBounds t)
	{
		// Starts from the requested top level, so the result is never shallower than the request.
		int result = t.sizeX;
		for(int i=0; i<jobs.size; i++) {
			TileKey n = (TileKey)jobs.elements[i];
			// Only jobs still pending (not loaded) count towards the deepest level still being
			// filled.
			if(n.state == 4) continue;
			if(n.headerData == t ||
				WebMapUtils.boundsOverlap(
					t.xs, t.ys, n.headerData.xs, n.headerData.ys))
			{
				result = Math.max(result, n.tile.rootLevel);
			}
		}
		return result;
	}

	///////////////////////////////////////////////////////////////////
	/**
	* Requests loading of multiple tiles for one top level tile.
	*@param tiles the jobs for the tiles to load
	*@param topLevel the root level
	*@param xs the first corner of the area
	*@param ys the second corner of the area
	*@param result a bounds record to reuse, or null
	*@return an output bounds record
	*/
	public final TileBounds requestTiles(ObjectList tiles, int topLevel, int[] xs, int[] ys, TileBounds result)
	{
		boolean newTiles = false;
		synchronized(lock) {
			// Nothing to load: the bounds collapse to the top level, and a null result stays null.
			if(tiles.size == 0) {
				if(result != null) {
					result.sizeY = result.sizeX = (short)topLevel;
				}
				return result;
			}
			if(result == null) result = new TileBounds();
			result.sizeX = (short)topLevel;
			// Provisional depth; replaced by maxLevel below once the new jobs are queued.
			result.sizeY = 20;
			result.xs = xs;
			result.ys = ys;

			// remove waiting jobs for the same bounds
			for(int i=0; i<jobs.size; i++) {
				TileKey done = (TileKey)jobs.elements[i];
				if(done.state == 0 &&
					done.headerData == result)
				{
					jobs.removeAt(i);
					i--;
				}
			}
			// scan all the new requests
			for(int i=0; i<tiles.size; i++) {
				int j=0;
				for(; j<jobs.size; j++) {
					// Relies on TileKey.equals to skip tiles already queued in any state.
					if(jobs.elements[j].equals(tiles.elements[i])) break;
				}
				if(j == jobs.size) {
					TileKey k = (TileKey)tiles.elements[i];
					TileNode parent = k.tile;
					short kIndex = parent.findChildIndex(k.x, k.y);
					// Tiles whose child slot is already filled are not queued again.
					if(parent.children[kIndex] == null) {
						k.headerData = result;
						k.state = 0;
						jobs.push(k);
						newTiles = true;
					}
				}
			}
			result.sizeY = (short)maxLevel(result);
		}
		// The thread is started and woken only when a job was actually added.
		if(!newTiles) return result;
		// started is read and set outside the lock, so requestTiles is expected to be called from
		// one thread at a time.
		if(!started) {
			started = true;
			worker.setPriority(Thread.MIN_PRIORITY);
			worker.start();
		}
		synchronized(lock) {
			lock.notifyAll();
		}
		return result;
	}

	// ********************************************************
	// Private methods

	///////////////////////////////////////////////////////////////////
	/**
	* Returns the first job in the given state, or null.
	*/
	protected TileKey findJob(int state)
	{
		for(int i=0, size=jobs.size; i<size; i++) {
			TileKey job = (TileKey)jobs.elements[i];
			if(job.state == state) return job;
		}
		return null;
	}

	///////////////////////////////////////////////////////////////////
	/**
	* Waits for the next job to process; returns null when stopped.
	*/
	private final TileKey nextJob()
	{
		synchronized(lock) {
			try {
				for(;;) {
					if(!started) break;

					// waiting jobs first, then jobs with delivered data
					TileKey result = findJob(0);
					if(result != null) {
						// Marked as requested under the lock so no second pass picks the same job.
						result.state = 2;
						return result;
					}
					result = findJob(3);
					if(result != null) return result;

					lock.wait();
				}
			}
			catch(java.lang.InterruptedException ex) {
				// An interrupt after shutdown is expected and not logged.
				if(started) log.error("TileLoader intterrupted while waiting for jobs", ex);
			}
			return null;
		}
	}

	///////////////////////////////////////////////////////////////////
	/**
	* Callback for processing job.
	* @param job the job to complete
	*/
	protected abstract void processJob(TileKey job)
		throws IOException;

	///////////////////////////////////////////////////////////////////
	/**
	* Drops a loaded job when memory is low and many loaded jobs are kept.
	* Does nothing if memory is enough, or if not enough jobs are loaded.
	*@see #loadTile
	*/
	protected final void evictIfLowMemory()
	{

		final long freeMemory = Runtime.getRuntime().freeMemory();
		// Below roughly 350 000 bytes of free heap eviction is considered; otherwise nothing
		// happens.
		if(freeMemory > 350000L) return;

		TileKey found1 = null, found2 = null;
		int i1, size1, index = 0, tiles = 0;
		synchronized(lock) {
			for(i1=0, size1=jobs.size; i1<size1; i1++) {
				TileKey n = (TileKey)jobs.elements[i1];
				if(n.state != 4) continue;
				tiles++;
				if(found1 == null) found1 = n;
				// found2 ends as the last loaded job sharing the first loaded job's bounds, and
				// index is its position.
				if(n.headerData == found1.headerData) {
					found2 = n;
					index = i1;
				}
			}
		}
		// Fewer than 20 loaded jobs are kept regardless of memory.
		if(tiles < 20) return;

		found1.headerData.sizeY = (short)maxLevel(found1.headerData);
		found1.headerData.reset();
		try {
			// Pauses the worker to give the collector time after the reset.
			Thread.sleep(800);
		}
		catch(InterruptedException ex) {} // ignore

		// keep the job if it moved while the list shrank
		synchronized(lock) {
			// If the list shrank meanwhile and the slot now holds another job, found2 is kept.
			if(jobs.size > index && jobs.elements[index] != found2 &&
				jobs.size < size1)
			{	
				return;
			}
			jobs.remove(found2);
		}
	}

	///////////////////////////////////////////////////////////////////
	/**
	* Loads and decodes tile data and queues the missing children in the job's bounds.
	*@param job the job of the tile
	*@param keyedTile source of the tile data
	*@throws RaveException if decoding the data fails
	*/
	protected final void loadTile(TileKey job, BlockSource keyedTile)
		throws RaveException
	{
		final Cluster node = job.tile.getChild(job.zoom, keyedTile, null);
		// Holds the loader monitor while publishing the decoded tile and its queued children.
		synchronized(this) {
			job.owner = (TileNode)node;
			job.state = 4;
			synchronized(lock) {
				final TileNode newChild = (TileNode)node;
				final TileBounds loadedBounds = job.headerData;
				// Children are queued only while the bounds' top level is shallower than the new
				// tile's root level.
				if(newChild != null &&
					loadedBounds.sizeX < newChild.rootLevel)
				{
					int childDim = newChild.getDimension();
					for(short next=0; next<(short)newChild.children.length; next++) {
						if(newChild.children[next] != null) continue;
						int[] nextFirst = new int[childDim];
						int[] nextSecond = new int[childDim];
						newChild.getParentBounds(next, nextFirst);
						newChild.getChildBounds(next, nextSecond);
						// Children outside the requested area are skipped.
						if(!WebMapUtils.boundsOverlap(
							loadedBounds.xs, loadedBounds.ys, nextFirst, nextSecond))
							continue;
						final int x1 = newChild.getHeaderFirst(next);
						final int y1 = newChild.getHeaderSecond(next);
						short index = newChild.findChildIndex(x1, y1);
						TileKey job1 = new TileKey(newChild, x1, y1, index);
						job1.headerData = loadedBounds;
						job1.state = 0;
						jobs.push(job1);
					}
				}
				int maxLevel = maxLevel(loadedBounds);
				// The bounds depth only ever shrinks here; reset is called only when it changes.
				if(maxLevel < loadedBounds.sizeY) {
					loadedBounds.sizeY = (short)maxLevel;
					loadedBounds.reset();
				}
			}
		}
		evictIfLowMemory();
	}

	///////////////////////////////////////////////////////////////////
	/**
	* Worker loop: processes jobs until the loader is shut down.
	*/
	public final void run()
	{
		for(;;) {
			try {
				TileKey job = nextJob();
				if(job != null) processJob(job);
				// Checked after each job, so shutdown takes effect once the current job returns.
				if(!started) break;
			}
			catch(Throwable e) {
				// Any failure is logged and the loop keeps serving jobs.
				log.error("TileLoader", e);
			}
		}
	}

	// ****************************************************
	// Subclasses for a server are non-public
	public abstract void getRoot(String datasetName, ResponseWriter out);

	public abstract ResourceBase getMetadata();

	public abstract boolean isRemote();

	public abstract void getDynamicData(
		String datasetName, PayloadReader geometry, String[] names, String[] values,
		Object queryResult, MapMarker template);
}
