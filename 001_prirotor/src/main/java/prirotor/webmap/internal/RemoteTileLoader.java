/*
 * Loads map tiles from a remote dataset on the base class's worker thread, one batch per request.
 * A waiting job picked by the worker (state 2) becomes a query string that also claims up to 25
 * other waiting jobs of the same request bounds. A pool task runs the request and hands the stream
 * to deliverStream, which moves the job to state 3. The worker then reads tile after tile from
 * that stream and decodes each into the job with the same coordinates. Jobs of one batch share one
 * TileBounds object as bodyData, matched by reference, and all access to the jobs list holds lock.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

import prirotor.RaveException;

final class RemoteTileLoader extends TileLoader
{
	// *******************************************
	// Declarations
	private static final Logger log = Logger.get(
		"prirotor.TileLoaderRemote");

	private final EmptyHolder config;
	/**
	 * Pool that runs TileReadJob requests when the dataset is opened asynchronously.
	 */
	private final ServiceWorkers executor;

	/**
	 * Receives tile-key registrations and the delegated calls; prepare closes its geoConnection.
	 */
	private TileLoaderRemote session;
	/**
	 * Same object as session.geoConnection: its handle gates requests, and its asyncOpen flag
	 * chooses pooled or synchronous loading.
	 */
	private RemoteGeoConnection dataset;
	/**
	 * Set after the first non-memory failure in the cache step, so later ones are not logged
	 * again.
	 */
	private boolean failed = false;

	// *******************************************************
	// Constructors

	///////////////////////////////////////////////////////////////////
	/**
	* Internal contructor for a tile loader thread
	*@param listener listener to invoke on tile loading events
	*@param config configuration data
	*@param pool workers that run the remote requests
	*/
   	RemoteTileLoader(
		String path, String databaseName, int appId, MapMarker listener,
		EmptyHolder config, boolean synchronous, ServiceWorkers pool)
		throws RaveException
	{
		session = new TileLoaderRemote(
			path, databaseName, appId, listener, config, synchronous, pool);
		dataset = session.geoConnection;
		this.config = config;
		executor = pool;
	}

	public final boolean isRemote() { return true; }

	///////////////////////////////////////////////////////////////////
	/** Override to close the connection to the remote data*/
	protected final void	prepare()
	{
		// The base class's shutdown calls this before signalling the worker, so the connection
		// closes first.
		session.geoConnection.close();
	}

	public final void getRoot(
		String path, ResponseWriter out)
	{
		session.getRoot(path, out);
	}

	///////////////////////////////////////////////////////////////////
	/** Overriden to load from a remote data source.*/
	public final void getDynamicData(
		String datasetName, PayloadReader geometry,
		String[] names, String[] values,
		Object queryResult, MapMarker template)
	{
		session.getDynamicData(datasetName, geometry, names, values, queryResult, template);
	}

	///////////////////////////////////////////////////////////////////
	/**
	* Registers the tile and its ancestors with the session.
	*@param tile the root of the added tile
	*/
	protected final void storeTiles(TileNode tile)
	{
		// Walks from the tile up the parent links to the root and registers each level and start
		// offset with the session. The source of the starting tile is used for every ancestor.
		GeoDataset database = tile.database;
		String dataPath = database.source;
		while(tile != null) {
			int x = tile.getLevel();
			int y = tile.getStartOffset();
			session.tileKey(dataPath, x, y);
			tile = (TileNode)tile.parent;
		}
	}

	///////////////////////////////////////////////////////////////////
	/**
	* Holds back waiting jobs while the remote handle is not available.
	*/
	protected final TileKey findJob(int state)
	{
		// Holds back only waiting jobs (state 0), and only while an asynchronously opened dataset
		// has no handle. Jobs with delivered data (state 3) are still returned, so streams keep
		// being drained.
		if(dataset.asyncOpen && state == 0) {
			if(dataset.getHandle() == null) return null;
		}
		return super.findJob(state);
	}

	///////////////////////////////////////////////////////////////////
	/**
	* Creates a query string that identifies the data within a web service;
	* returns null if no handle is available.
	*/
	private String buildRequestUrl(TileKey requestingTile)
	{
		// With no handle nothing is submitted by processJob, and the job stays in state 2.
		String handle = dataset.getHandle();
		if(handle == null) return null;
		TileBounds job = requestingTile.headerData;
		StringBuffer result = new StringBuffer(200);
		// Parameters are joined by '&' and the values inside one parameter by '+'. For example,
		// bounds is xs[0]+xs[1]+ys[0]+ys[1], and level is the request's top level (sizeX).
		result.append("handle=");
		result.append(handle);
		result.append('&');
		result.append("ds=");
		result.append(requestingTile.tile.database.source);
		result.append('&');
		if(requestingTile.tile.database.baseIndex != 0) {
			result.append("v=");
			result.append(requestingTile.tile.database.baseIndex);
			result.append('&');
		}
		result.append("bounds=");
		result.append(job.xs[0]);
		result.append('+');
		result.append(job.xs[1]);
		result.append('+');
		result.append(job.ys[0]);
		result.append('+');
		result.append(job.ys[1]);
		result.append('&');
		// compute the cutoff level
		result.append("level=");
		result.append(job.sizeX);
		result.append('&');
		result.append("tileinfo=");
		TileBounds childBox = null;
		{
			// This fresh copy of level and corners identifies the batch. deliverStream and
			// handleError later find the batch's jobs by comparing bodyData with it by reference.
			TileBounds outer = new TileBounds();
			outer.sizeX = job.sizeX;
			outer.xs = job.xs;
			outer.ys = job.ys;
			requestingTile.bodyData = outer;
			childBox = outer;
		}
		// add the waiting tiles with the same bounds, at most 25
		synchronized(lock) {
			int key = 0;
			tileInfo:
			for(int i=0; i<jobs.size; i++) {
				TileKey newJob = (TileKey)jobs.elements[i];
				// Only jobs holding this same bounds object qualify, and of those only waiting
				// ones plus the requesting job, which nextJob has already set to 2.
				if(newJob.headerData != job || (newJob.state != 0 && newJob != requestingTile)) {
					continue tileInfo;
				}
				int dim = newJob.tile.getDimension();
				short newChild = newJob.tile.findChildIndex(newJob.x, newJob.y);
				// don't reload loaded child nodes
				if(newJob.tile.children[newChild] != null) continue;
				int[] nextFirst = new int[dim];
				newJob.tile.getParentBounds(newChild, nextFirst);
				int[] nextSecond = new int[dim];
				newJob.tile.getChildBounds(newChild, nextSecond);

				// Each job adds seven numbers: the first two entries of both child corners, the
				// child's level, and the job's x and y. Entries are joined by '+' as well, so they
				// are told apart only by counting in sevens.
				if(key > 0) result.append("+");
				result.append(nextFirst[0]);
				result.append('+');
				result.append(nextFirst[1]);
				result.append('+');
				result.append(nextSecond[0]);
				result.append('+');
				result.append(nextSecond[1]);
				result.append('+');
				result.append(newJob.tile.getLevel(newChild));
				result.append('+');
				result.append(newJob.x);
				result.append('+');
				result.append(newJob.y);
				// State 2 keeps nextJob from starting another request for this job. cacheTileData
				// needs the non-null bodyData to match a received tile to it.
				newJob.state = 2;
				newJob.bodyData = childBox;
				key++;
				// Jobs beyond 25 stay waiting for a later request.
				if(key >= 25) break tileInfo;
			}
		}
		return result.toString();
	}

	///////////////////////////////////////////////////////////////////
	/**
	* Decodes one received tile into its job and queues its missing children.
	*@return the tile key, or null if no job matches the tile
	*/
	private final String cacheTileData(
		byte[] cacheData, int headerLen, int x, int y, GeoDataset dataset)
		throws RaveException
	{
		ByteStreamSource bSource = new ByteStreamSource(cacheData, headerLen);
		TileKey job = null;
		synchronized(lock) {
			// Takes the first job with the received x, y and dataset that belongs to a batch. A
			// job removed in the meantime gives no match, and the tile is skipped.
			for(int i=0; i<jobs.size; i++) {
				job = (TileKey)jobs.elements[i];
				boolean region = job.y == y;
				region &= job.x == x;
				region &= job.tile.database == dataset;
				region &= job.bodyData != null;
				if(region) break;
				job = null;
			}
			if(job == null) return null; // assume evicted
		}

		// Decoding runs outside lock. The job then counts as loaded (4), so cancelJobs can attach
		// its owner.
		final Cluster node = job.tile.getChild(job.zoom, bSource, null);
		job.owner = (TileNode)node;
		job.state = 4;
		synchronized(lock) {
			final TileNode newChild = (TileNode)node;
			final TileBounds loadedBounds = job.headerData;
			final TileBounds loadedBody = job.bodyData;
			// Children are queued only when the new tile's rootLevel exceeds the top level of the
			// request bounds or of the batch. For example, with sizeX 3, a tile at rootLevel 3
			// queues nothing.
			if(newChild != null &&
				(loadedBounds.sizeX < newChild.rootLevel ||
				loadedBody.sizeX < newChild.rootLevel))
			{
				int childDim = newChild.getDimension();
				for(short next=0; next<(short)newChild.children.length; next++) {
					if(newChild.children[next] != null) continue;
					int[] nextFirst = new int[childDim];
					int[] nextSecond = new int[childDim];
					newChild.getParentBounds(next, nextFirst);
					newChild.getChildBounds(next, nextSecond);

					int rebuildIndex = 0;
					// A missing child that overlaps the batch area joins the running batch in
					// state 2, so a tile for it later in this stream finds a match. One that
					// overlaps only the request bounds waits in state 0 for a new request.
					if(loadedBody.sizeX < newChild.rootLevel && WebMapUtils.boundsOverlap(
						loadedBody.xs, loadedBody.ys, nextFirst, nextSecond))
					{
						rebuildIndex = 2; // part of the running request
					}
					else if (loadedBounds.sizeX < newChild.rootLevel && WebMapUtils.boundsOverlap(
						loadedBounds.xs, loadedBounds.ys, nextFirst, nextSecond))
					{
						rebuildIndex = 0; // to be requested
					}
					else continue;

					final int x1 = newChild.getHeaderFirst(next);
					final int y1 = newChild.getHeaderSecond(next);
					TileKey job1 = new TileKey(newChild, x1, y1, next);
					job1.headerData = loadedBounds;
					job1.bodyData = (rebuildIndex == 2 ? loadedBody : null);
					job1.state = rebuildIndex;

					// replace an equal job rather than adding it twice
					int existing = 0;
					for(; existing<jobs.size; existing++) {
						TileKey j = (TileKey)jobs.elements[existing];
						if(j.sameKey(job1)) break;
					}
					// An equal job is replaced in place, so each key is in the list once.
					if(existing == jobs.size) jobs.push(job1);
					else jobs.elements[existing] = job1;
				}
			}
			// maxLevel takes the top level or the deepest rootLevel of the unloaded overlapping
			// jobs. For example, top level 3 with a pending tile at 7 lowers the sizeY of 20 set
			// by requestTiles to 7, and calls reset().
			int maxLevel = maxLevel(loadedBounds);
			if(maxLevel < loadedBounds.sizeY) {
				loadedBounds.sizeY = (short)maxLevel;
				loadedBounds.reset();
			}
		}
		// Takes lock itself and may sleep, so it is called after lock is released.
		evictIfLowMemory();
		// processJob only checks this key for null.
		return session.tileKey(job.tile.database.source, job.x, job.y);
	}

	///////////////////////////////////////////////////////////////////
	/**
	* Processes a job: requests its tile data, or reads the delivered stream.
	*@param job the job to process
	*/
	protected final void	processJob(TileKey job)
		throws IOException
	{
		try {
			// nextJob hands out only states 2 and 3.
			switch(job.state) {
				case 2: // picked by the worker
					session.tileKey(job.tile.database.source, job.x, job.y);
					storeTiles(job.tile);
					// Asynchronous datasets get a pooled request. Otherwise loadTile decodes on
					// this thread with no block source.
					if(dataset.asyncOpen) {
						String requestUrl = buildRequestUrl(job);
						if(requestUrl != null)
							executor.submit(new TileReadJob(this, job, requestUrl));
					}
					else loadTile(job, null); // load synchronously
					break;
				case 3: { // stream delivered
					// Each tile is a 10-byte header and a body. The header gives the body length
					// or an error code, then the x and y passed to cacheTileData.
					InputStream data = job.stream;
					byte[] headerData = new byte[10];
					for(;;) { // the stream holds several tiles
						int headerLen = 0;
						// Reading stops at the first header that cannot be read in full. If no
						// tile moved this job out of state 3, it is marked failed.
						try {
							StreamUtils.readFully(data, headerData);
						}
						catch(IOException ex) {
							data.close();
							if(job.state == 3) {
								log.warning("TileLoader invalid status");
								job.state = 5;
							}
							job.stream = null;
							break;
						}
						headerLen = RlibReader.readFirstUInt24(headerData);
						// Error codes are checked before the size limit, so 999996 is not rejected
						// as a length.
						if(handleError(job, headerLen)) {
							data.close();
							break;
						}
						// This throw reaches the outer catch, which fails the job and closes the
						// stream.
						if(headerLen > 200000) throw new RaveException("Read failed. Illegal data.");
						byte[] bodyData = new byte[headerLen];
						try {
							StreamUtils.readFully(data, bodyData);
						}
						catch(IOException ex) {
							throw new RaveException("Read failed");
						}
						String key1 = cacheTileData(
							bodyData, headerLen,
							RlibReader.readSecondUInt24(headerData),
							RlibReader.readUInt32At6(headerData),
							job.tile.database);
						// The body has already been consumed, so the stream stays aligned for the
						// next header.
						if(key1 == null) continue;
						try {
							if(dataset.databaseName != null) {
								// Keyed by the dataset source, the batch job's x and y, and
								// cacheKey.
								KeyedBlockReader.applyKeySchedule(
									bodyData, job.tile.database.source, job.x , job.y, dataset.cacheKey);
							}
							byte shf = job.tile.database.keySize;
							storeTiles(job.tile);
						}
						catch(OutOfMemoryError e) {
							log.error("TileLoader failed to cache", e);
						}
						catch(Throwable e) {
							if(!failed) log.error("TileLoader failed to cache", e);
							failed = true;
						}
					}
					break;
					}
				default:
					break;
			}
		}
		catch(Throwable e) {
			// Failures are not rethrown. Only an IOException from close here reaches run().
			job.state = 5;
			if(job.stream != null) {
				job.stream.close();
				job.stream = null;
			}
			log.error("TileLoader", e);
		}
	}

	private void abortJobs()
	{
		// Every job not yet loaded becomes failed (5), so cancelJobs drops it, and any pending
		// stream is closed with close errors ignored.
		synchronized(lock) {
			for(int i=0; i<jobs.size; i++) {
				TileKey job = (TileKey)jobs.elements[i];
				if(job.state != 4) {
					job.state = 5;
				}
				if(job.stream != null) {
					try {
						job.stream.close();
					}
					catch(IOException e) {}
					job.stream = null;
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////
	/** Handles an error code read from the stream; returns false if the value is no error code.	*/
	private boolean handleError(TileKey job, int errorCode)
	{
		// Returns false for ordinary lengths. Code 999996 refreshes the connection and puts every
		// job of this batch back to waiting. Any other code aborts all jobs of the loader.
		if(!TileLoaderRemote.isErrorCode(errorCode)) return false;
		if(errorCode == 999996) {
			dataset.refresh(false);
			synchronized(lock) { // request the jobs of this batch again
				for(short i=0; i<jobs.size; i++) {
					TileKey current = (TileKey)jobs.elements[i];
					if(current.bodyData == job.bodyData) {
						current.state = 0;
					}
				}
			}
		}
		else {
			abortJobs();
			log.error("createTile: " + errorCode);
		}
		return true;
	}

	public final ResourceBase getMetadata() { return dataset; }

	// ************************************************************
	// Helpers that wrap private methods used from the threads

	static RemoteGeoConnection getSource(RemoteTileLoader o)
	{
		return o.dataset;
	}

	static void deliverStream(RemoteTileLoader o, TileBounds data, InputStream stream)
	{
		// Runs on a pool thread. The stream goes to the first job whose bodyData is this batch
		// object, or is closed if none remains. notifyAll wakes the worker in nextJob either way.
		synchronized(o.lock) {
			boolean matched = false;
			for(int i=0, size=o.jobs.size; i<size; i++) {
				TileKey job = (TileKey)o.jobs.elements[i];
				if(job.bodyData == data) {
					if(job.state != 2) {
					log.warning("TileLoader wrong status 2");
					}
					job.stream = stream;
					job.state = 3;
					matched = true;
					break;
				}
			}
			if(!matched) {
				try {
					stream.close();
				}
				catch(IOException ex) {}
				log.warning("TileLoader, missing matching job");
			}
			o.lock.notifyAll();
		}
	}

	static Logger getLog() { return log; }

	static void abort(RemoteTileLoader o)
	{
		o.abortJobs();
	}

	// **********************************************************
	// Asynchronous tile request for opened remote datasets
	static final class TileReadJob implements Runnable
	{
		private final RemoteTileLoader owner;
		private final TileKey job;
		/**
		 * Holds the query string from buildRequestUrl.
		 */
		private final String datasetName;

		private TileReadJob(
			RemoteTileLoader owner, TileKey job, String datasetName)
		{
			this.owner = owner;
			this.job = job;
			this.datasetName = datasetName;
		}

		public final void run()
		{
			// Caching is enabled only for request strings longer than 200 characters.
			boolean cacheEnabled = datasetName.length() > 200;
			try {
				// Any IOException aborts every job of the loader, not only this batch.
				StreamSource.Builder request = RemoteTileLoader.getSource(owner)
					.request("DatasetRead", datasetName);
				request.cacheEnabled = cacheEnabled;
				StreamSource response = request.build();
				TileStream stream = new TileStream(response);
				RemoteTileLoader.deliverStream(owner, job.bodyData, stream);
			}
			catch(IOException ex) {
				RemoteTileLoader.getLog().error(
					"Failed to load tile job", ex);
				RemoteTileLoader.abort(owner);
			}
		}
	}
}
