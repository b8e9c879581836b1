/*
 * Loads map tiles from a remote server on the base loader's worker thread, sharing the inherited
 * job list and lock with callers and response handlers. When the worker picks a queued job,
 * processJob registers it and caches it up its parent chain. In threaded sessions, buildUrl then
 * packs up to 25 queued tiles of that job's request block into one query, sent through the
 * callback runner. The response stream comes back through attachStream, which moves one job to
 * state 3. processJob then reads length-prefixed tiles from that stream, and parseTile matches
 * each tile to its job by x, y and dataset, marks it loaded and queues deeper children. A status
 * code in place of a length either requeues the request after a lost connection or aborts all
 * jobs.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

import prirotor.RaveException;

final class RemoteTileLoader extends TileLoader
{
    private static final Logger LOG = Logger.get("prirotor.TileLoaderRemote");

	private RemoteSession session;

	/**
	 * Set after the first caching error other than OutOfMemoryError, after which such errors are
	 * no longer logged; nothing shown resets it.
	 */
	private boolean failed = false;
	private final TaskRunner callbacks;
	private RemoteConnection remote;
    private final LoaderSettings settings;

	RemoteTileLoader(String server, String agd, int port, LoaderListener listener_, LoaderSettings settings_, boolean permitStatistics_, TaskRunner callbacks_) throws RaveException
    {
        remote = new RemoteConnection(server, agd, port, listener_, settings_, permitStatistics_, callbacks_);
        // The loader keeps the connection's own session, so flush, findJob and buildUrl all read
        // the same handle and threaded flag.
        session = remote.session;
        settings = settings_;
        callbacks = callbacks_;
	}

	public final TileSource getSource()
	{
	    return session;
    }

	protected final void flush()
	{
		// stop() calls this before ending the worker thread, so closing the session is how
		// outstanding remote requests are cancelled.
		remote.session.close();
	}

	public final void getRoot(String dataset, RootReceiver receiver)
	{
		remote.getRoot(dataset, receiver);
	}

	public final boolean isAsynchronous()
	{
		return true;
	}

	public final void requestDynamic(String dataset, DataConverter converter, String[] names, String[] values, Object datatype, LoaderListener listener)
	{
		remote.requestDynamic(dataset, converter, names, values, datatype, listener);
	}

	// caches tile and its parents
	protected final void cacheTile(Tile tile)
	{
		Dataset dataset = tile.dataset;
		String path = dataset.name;

		// Registers the tile's own coordinates and then each ancestor's until a null parent; a
		// tile three levels below the root gives four registerTile calls.
		while(tile != null)
		{
			remote.registerTile(path, tile.getX(), tile.getY());
			tile = (Tile)tile.parent;
		}
	}

	private String buildUrl(TileJob firstJob)
	{
		// return if no handle is available
		String handle = session.getHandle();
		if(handle == null)
			return null;

		int numJobs = 0;

		RequestBlock block = firstJob.request;

		// handle and dataset
		StringBuffer buf = new StringBuffer(200);
		// A query starts like handle=H&ds=D&v=2&bounds=0+0+1024+1024&level=5&tileinfo=..., and v
		// is left out when the dataset version is 0.
		buf.append("handle=").append(handle).append('&');
		buf.append("ds=").append(firstJob.tile.dataset.name).append('&');
		int version = firstJob.tile.dataset.version;
		if(version != 0)
			buf.append("v=").append(version).append('&');

		// add bounds
		buf.append("bounds=");
		buf.append(block.boxMin[0]).append('+');
		buf.append(block.boxMin[1]).append('+');
		buf.append(block.boxMax[0]).append('+');
		buf.append(block.boxMax[1]).append('&');

		// add maxRequestLevel
		buf.append("level=").append(block.maxLevel).append('&');

		// block infos for reply
		buf.append("tileinfo=");
		// The reply block copies the level and shares the bound arrays; every job serialized below
		// points at it, which is how attachStream and handleStatus find the jobs answered by one
		// response.
		RequestBlock replyBlock = new RequestBlock();
		replyBlock.maxLevel = block.maxLevel;
		replyBlock.boxMin = block.boxMin;
		replyBlock.boxMax = block.boxMax;

		firstJob.pendingRequest = replyBlock;

		// serialize dynamic request
		synchronized (lock)
		{
			for(int i = 0; i < jobs.size; i++) {
				TileJob job = (TileJob)jobs.items[i];
				// Skips jobs of other blocks and jobs past queuing, except firstJob, which nextJob
				// has already moved to state 2.
				if(job.request != block || job.state != 0 && job != firstJob)
					continue;

				Tile tile = job.tile;
				int dim = tile.dimension();
				short index = tile.indexOf(job.x, job.y);

				// tile has already been loaded
				if(tile.children[index] != null)
					continue;

				int[] kidmin = new int[dim];
				int[] kidmax = new int[dim];
				tile.getChildMin(index, kidmin);
				tile.getChildMax(index, kidmax);

				// add following data
				if(numJobs > 0)
					buf.append("+");

				// bounds
				buf.append(kidmin[0]).append('+');
				// Each tile adds seven numbers using only the first two coordinates: child box 0,0
				// to 512,512 at level 4 for x 3, y 1 gives 0+0+512+512+4+3+1.
				buf.append(kidmin[1]).append('+');
				buf.append(kidmax[0]).append('+');
				buf.append(kidmax[1]).append('+');

				// level+x+y
				buf.append(tile.getChildLevel(index)).append('+');
				buf.append(job.x).append('+');
				buf.append(job.y);

				// Marked as requested so findJob(0) and later queries do not send it again.
				job.state = 2;
				job.pendingRequest = replyBlock;

				// at most 25 tiles in one request
				if(++numJobs >= 25)
					break;
			}
		}

		// done serializing
		return buf.toString();
	}

	protected final TileJob findJob(int state) {

		// stall new jobs while the online session has no handle
		if(session.threaded && state == 0) {
			String handle = session.getHandle();
			if(handle == null)
				return null;
		}

		return super.findJob(state);
	}

	private final String parseTile(byte[] data, int length, int x, int y, Dataset dataset) throws RaveException
	{
		ByteTileReader reader = new ByteTileReader(data, length);
		TileJob myJob = null;

		// find corresponding job
		synchronized (lock)
		{
			for(int i = 0; i < jobs.size; i++) {
				TileJob job = (TileJob)jobs.items[i];
				// Only jobs covered by a sent request can take the tile; if none is found, null
				// tells processJob not to cache it.
				if(job.y == y && job.x == x && job.tile.dataset == dataset && job.pendingRequest != null) {
					myJob = job;
					break;
				}
			}

			// tile load has been aborted
			if(myJob == null)
				return null;
		}

		// create the tile from the received data
		TreeNode newtile = myJob.tile.loadChild(myJob.index, reader, null);
		myJob.data = (Tile)newtile;
		myJob.state = 4;

		synchronized (lock)
		{
			RequestBlock block = myJob.request;
			RequestBlock replyBlock = myJob.pendingRequest;

			// Children are queued only when the new tile is deeper than the request block's or the
			// reply block's maxLevel.
			if(newtile != null && (block.maxLevel < ((Tile)newtile).level || replyBlock.maxLevel < ((Tile)newtile).level))
			{
				// queue jobs for the kids that are not yet loaded
				int dim = ((Tile)newtile).dimension();
				for(short kid = 0; kid < ((Tile)newtile).children.length; kid++) {
					if(((Tile)newtile).children[kid] != null)
						continue;

					int[] kidmin = new int[dim];
					int[] kidmax = new int[dim];
					((Tile)newtile).getChildMin(kid, kidmin);
					((Tile)newtile).getChildMax(kid, kidmax);

					// kids inside the reply block are already requested
					int state = 0;
					if(replyBlock.maxLevel < ((Tile)newtile).level && Utils.intersects(replyBlock.boxMin, replyBlock.boxMax, kidmin, kidmax)) {
						state = 2;
					} else if(block.maxLevel >= ((Tile)newtile).level || !Utils.intersects(block.boxMin, block.boxMax, kidmin, kidmax))
						continue;

					// Other unloaded kids are queued at state 0 only when the request block is
					// shallower than the tile and the kid overlaps its box; an existing job for
					// the same tile is replaced, dropping its old state.
					TileJob nj = new TileJob((Tile)newtile, ((Tile)newtile).getChildX(kid), ((Tile)newtile).getChildY(kid), kid);
					nj.request = block;
					nj.pendingRequest = state == 2 ? replyBlock : null;
					nj.state = state;
					int i;
					for(i = 0; i < jobs.size; i++)
						if(((TileJob)jobs.items[i]).sameTileAs(nj))
							break;
					if(i == jobs.size)
						jobs.add(nj);
					else
						jobs.items[i] = nj;
				}
			}

			// sync max level
			int maxLevel = maxLevelFor(block);
			// pendingLevel only decreases here, e.g. from 20 to 7 once no unfinished job in or
			// overlapping the block is deeper than 7, and only then is levelChanged called.
			if(maxLevel < block.pendingLevel) {
				block.pendingLevel = (short)maxLevel;
				block.levelChanged();
			}
		}

		// shrink data
		evictIfLowMemory();

		// register tile
		return remote.registerTile(myJob.tile.dataset.name, myJob.x, myJob.y);
	}

	protected final void processJob(TileJob job) throws IOException
	{
		try {
			Dataset dataset;
			switch(job.state) {
			case 2:	// tile not loaded, request all tiles in view
				dataset = job.tile.dataset;
				String path = dataset.name;
				remote.registerTile(path, job.x, job.y);

				// With a cache key, an entry with null data is stored for the requested tile
				// before any data arrives.
				if(session.cacheKey != null)
					TileCache.store(null, job.tile.dataset.name, job.x, job.y, session.geodataPath);

				// pack to local storage
				cacheTile(job.tile);

				// send request
				if(session.threaded)
				{
					String url = buildUrl(job);
					if(url != null) {
						callbacks.execute(new TileRequestTask(this, job, url));
					}
				} else {

					// Without a threaded session no request is sent; storeTile runs with a null
					// reader and loadChild decides what that yields.
					storeTile(job, null);
				}

				break;

			case 3:	// stream received, read and parse tiles until the stream ends
				InputStream stream = job.stream;
				// Each tile is preceded by a 10-byte header from which TileHeader extracts the
				// length and the x and y coordinates.
				byte buf[] = new byte[10];
				for(;;)
				{
					// get info
					try {
						StreamUtil.readFully(stream, buf);
					} catch(IOException e) {
						stream.close();
						// State 3 here means no parsed tile moved this job to 4 and no status code
						// changed it, so the job is marked failed.
						if(job.state == 3) {
							LOG.warning("TileLoader invalid status");
							job.state = 5;
						}
						job.stream = null;
						break;
					}

					int length = TileHeader.getLength(buf);
					// handleStatus has already updated the job states, so only the stream is
					// closed.
					if(handleStatus(job, length)) {
						stream.close();
						break;
					}

					// throw away too big files
					if(length > 200000)
						throw new RaveException("Read failed. Illegal data.");

					// read tile data
					byte data[] = new byte[length];
					// A short read, like a length above 200000, raises RaveException; the outer
					// catch marks the job failed and closes its stream.
					try {
						StreamUtil.readFully(stream, data);
					} catch(IOException e) {
						throw new RaveException("Read failed");
					}

					// parse tile
					int x = TileHeader.getX(buf);
					int y = TileHeader.getY(buf);
					// The matched job need not be this one, since one reply stream carries every
					// tile serialized into its request.
					String path2 = parseTile(data, length, x, y, job.tile.dataset);

					// path2 is null if no matching job was found
					if(path2 != null)
						try
						{
							if(session.cacheKey != null)
								TileCache.store(data, job.tile.dataset.name, x, y, session.geodataPath);

							// cache tile
							byte flags = job.tile.dataset.flags;
							cacheTile(job.tile);

						} catch(OutOfMemoryError e) {

							LOG.error("TileLoader failed to cache", e);

						} catch(Throwable e) {

							// too many messages, make all silent after first error occurred
							if (!failed)
								LOG.error("TileLoader failed to cache", e);
							failed = true;
						}
				}

				break;
			}
		} catch(Throwable e) {

			// Failed jobs are later dropped from the queue by removeDatasetJobs.
			job.state = 5;
			if(job.stream != null) {
				job.stream.close();
				job.stream = null;
			}
			LOG.error("TileLoader", e);
		}
	}

	private void abortJobs() {
		synchronized(lock) {
			for(int i = 0; i < jobs.size; i++) {
				TileJob job = (TileJob)jobs.items[i];
				// Loaded jobs keep state 4 so their tiles can still be linked; every other job
				// becomes 5.
				if(job.state != 4)
					job.state = 5;
				if(job.stream != null) {
					try {
						job.stream.close();
					} catch(IOException e) { }
					job.stream = null;
				}
			}
		}
	}

	// handles a status code read in place of a tile length, returns true if the stream ends here
	private boolean handleStatus(TileJob job, int code)
	{
        if(!RemoteConnection.isErrorCode(code))
			return false;

		if(code == 999996)
		{
			// connection lost, requeue the jobs of this request
			session.setConnected(false);
			synchronized (lock)
			{
				for(short i = 0; i < jobs.size; i++)
				{
					TileJob j = (TileJob)jobs.items[i];
					// Every job sharing this job's reply block returns to state 0, so findJob
					// sends it again once the session has a handle.
					if(j.pendingRequest != job.pendingRequest)
						continue;
					j.state = 0;
				}
			}
		} else {
			abortJobs();
			LOG.error(new StringBuffer("createTile: ").append(code).toString());
		}

		// True for every error code, so the caller closes the stream and stops reading.
		return true;
	}
    
    static RemoteSession sessionOf(RemoteTileLoader loader) {
        return loader.session;
    }
    
    static void attachStream(RemoteTileLoader loader, RequestBlock dynamicRequest, InputStream stream) {
    	synchronized(loader.lock) {
			boolean processed = false;
		    // Only the first job of the reply block gets the stream and state 3; its siblings stay
		    // at 2 and get their tiles through parseTile.
		    for(int i = 0, size = loader.jobs.size; i < size; i++)
			    if(((TileJob)loader.jobs.items[i]).pendingRequest == dynamicRequest) {
				    if(((TileJob)loader.jobs.items[i]).state != 2)
				    	LOG.warning("TileLoader wrong status 2");
				    ((TileJob)loader.jobs.items[i]).stream = stream;
				    ((TileJob)loader.jobs.items[i]).state = 3;
				    processed = true;
				    break;
			    }
			// A stream with no matching job is closed here, since no job would read it.
			if(!processed) {
				try {
					stream.close();
				} catch(IOException e) {
				}
				LOG.warning("TileLoader, missing matching job");
			}

			// Wakes the worker waiting in nextJob so it picks up the state-3 job.
			loader.lock.notifyAll();
		}
    }
    
    static Logger logger() {
        return LOG;
    }

	static void abortJobsOf(RemoteTileLoader loader)
	{
		loader.abortJobs();
	}
}
