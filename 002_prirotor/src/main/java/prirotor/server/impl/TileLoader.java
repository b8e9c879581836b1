package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;

import prirotor.GeoDataset;
import prirotor.LoadJob;
import prirotor.RaveException;
import prirotor.misc.EventReceiver;
import prirotor.misc.ObjectArray;

/**
 * Loads tiles on a background thread. Each request is described by a LoadJob.
 * The callback of a LoadJob is called when its loaded level has been lowered.
 */
public abstract class TileLoader implements java.lang.Runnable {

	private static final Logger log = Logger.get ("prirotor.TileLoader");

	/**
	 * Event sent to the receiver with Boolean.FALSE before the tile loader waits
	 * for jobs and with Boolean.TRUE when it wakes up again.
	 */
	public final static Object BUSY_EVENT = new String ("TileLoader.BUSY_EVENT");

	/**
	 * This thread is only used to load tiles.  
	 */
	private final Thread thread;

	/**
	 * Jobs waiting to be processed.
	 * @see #requestTiles
	 */
	protected final ObjectArray jobs = new ObjectArray ();

	/**
	 * Guards the job list.
	 */
	protected final Object lock = new Object ();

	/**
	 * When this object is set it will receive BUSY_EVENT whenever the tile
	 * loader becomes idle or busy.
	 */
	public EventReceiver receiver = null;

	private boolean started = false;

	TileLoader () throws RaveException {
		try {
			thread = new Thread (this, "TileLoader");
		} catch (IllegalArgumentException e) {
			throw new RaveException (e.getMessage ());
		}
	}
	
	protected abstract void flush ();
	
	public final void stop () {
		flush ();
		synchronized (lock) {
			if (!started) {
				return;
			}
			started = false;
			lock.notifyAll ();
		}
        try {
			thread.join ();
		} catch (InterruptedException e) {
		}
	}
	
	public abstract void removeSource (String location);			
	
	/**
	 * Override this method if you want to be notified when a loaded tile has
	 * been handed to its parent by cancelDataset. Does nothing by default.
	 */
	protected void onTileReady (GridNode tile) {
	}
		
	/**
	 * Hands every loaded entry of the GeoDataset to its parent node and removes
	 * it from the job list. Cancelled entries (state 5) are removed as well.
	 */
	public final void cancelDataset (GeoDataset dataset) {
		synchronized (lock) {
			int i=0;
			while (i<jobs.size ()) {
				CacheEntry entry = (CacheEntry)jobs.get (i);
				// Only entries in state 4 (loaded) are handed over, and only for the given
				// dataset. Entries of other datasets in state 4 stay queued.
				if (entry.state==4 && entry.owner.dataset==dataset) {
					// Make sure the loaded node is added to the parent.
					entry.owner.attachChild (entry.next, entry.kind, entry.owner.dataset.cache_);
					if (entry.next instanceof Tile) {
						((Tile)entry.next).hasChildEntries ();
					}
					onTileReady (entry.next);
					jobs.remove (i);
					// Step back so the i++ below lands on the element that shifted into slot i
					// after the removal.
					i--;
				} else if (entry.state==5) {
					jobs.remove (i);
					i--;
				}
				i++;
			}
		}
	}
	
	/**
	 * Returns the highest of the job's level and the levels of the owners of all
	 * entries not yet loaded which belong to this job or whose job box overlaps it.
	 */
	protected final int maxPriority (LoadJob job) {
		int highest = job.level;
		for (int i=0; i<jobs.size (); i++) {
			CacheEntry entry = (CacheEntry)jobs.get (i);
			// Loaded entries no longer hold the level down, so they are ignored when computing the
			// pending priority.
			if (entry.state==4) {
				continue;
			}
			if (entry.loadJob==job
				|| ServerUtils.boxesOverlap (job.getMinPoint (), job.getMaxPoint (), entry.loadJob.getMinPoint (), entry.loadJob.getMaxPoint ()))
			{
				GridNode owner = entry.owner;
				// The result is the highest level among pending entries. For example, a job level
				// of 3 with pending owners at 5 and 7 gives 7.
				highest = Math.max (highest, owner.level2);
			}
		}
		return highest;
	}
	
	/**
	 * Request one or more tiles to be loaded.
	 *
	 * @param entries 
	 * 		Entries to load. Entries already queued or whose child slot is
	 * 		already filled are skipped.
	 *
	 * @param level		
	 * 		Level for this load job.
	 *
	 * @param minPoint
	 * 		Minimum point of the box of this load job.
	 *
	 * @param maxPoint
	 * 		Maximum point of the box of this load job.
	 * 
	 * @param job
	 * 		Previously used LoadJob object or null to create a new one.
	 *
	 * @return
	 *		The load job, or the given job when no entries were requested.
	 */
	public final LoadJob requestTiles (
		ObjectArray entries, 
		int level,
		int[] minPoint,
		int[] maxPoint,
		LoadJob job)
	{
		boolean isNewJob = false;
		synchronized (lock) {
			// Return immediately if nothing was requested. In this case the 
			// loaded level is always equal the requested level.
			if (entries.size ()==0) {
				if (job!=null) {
					// With nothing to load, loadedLevel is set equal to level, so the job is
					// reported as fully loaded right away.
					job.level = job.loadedLevel = (short)level;
				}
				return job;
			}

			if (job==null) {
				job = new LoadJob ();
			}
			job.level = (short)level;
			// This starts high so that maxPriority below, or a later expandTile, can only lower
			// it. The callback fires only when it drops.
			job.loadedLevel = (short)20;
			job.minPoint = minPoint;
			job.maxPoint = maxPoint;
			
			// Remove all waiting entries belonging to this job
			for (int i=0; i<jobs.size (); i++) {
				CacheEntry entry2 = (CacheEntry)jobs.get (i);
				// Only waiting (state 0) entries are dropped. Entries already being read or loaded
				// keep their job.
				if (entry2.state==0 && entry2.loadJob==job) {
					jobs.remove (i);
					i--;
				}
			}
			
			// Queue the entries which are not queued yet and whose
			// child slot is still empty
			for (int i=0; i<entries.size (); i++) {
				int index;
				for (index=0; index<jobs.size (); index++) {
					// This relies on CacheEntry.equals to detect an entry that is already queued,
					// so duplicates are never added twice.
					if (jobs.get (index).equals (entries.get (i))) {
						break;
					}
				}
				if (index==jobs.size ()) {
					CacheEntry entry = (CacheEntry)entries.get (i);
					GridNode owner = entry.owner;
					short conflict = owner.findChildIndex (entry.row, entry.column);
					// If the slot in the owner is already filled, the child is present and needs
					// no loading.
					if (owner.children[conflict]==null) {
						isNewJob = true;
						entry.loadJob = job;
						entry.state = 0;
						jobs.add (entry);
					}
				}
			}
			job.loadedLevel = (short)maxPriority (job);
		}
		// When nothing new was queued, the thread is neither started nor woken.
		if (!isNewJob) {
			return job;
		}
		// The thread is started lazily on the first real request. It is read and set under the
		// lock, and only a thread that was never started is started.
		synchronized (lock) {
			if (!started && thread.getState ()==Thread.State.NEW) {
				started = true;
				thread.setPriority (Thread.MIN_PRIORITY);
				thread.start ();
			}
			lock.notifyAll ();
		}

		return job;
	}
	
	protected CacheEntry findJob (int state) {
		final int l = jobs.size ();
		for (int i=0; i<l; i++) {
			CacheEntry entry = (CacheEntry)jobs.get (i);
			if (entry.state==state) {
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * Returns the next job to be loaded. This method returns null when the
	 * tile loader has been stopped or the thread was interrupted.
	 */
	private final CacheEntry nextJob () {
		synchronized (lock) {
			try {
				while (started) {
		        	// Read a tile which has not been loaded at all
		       		CacheEntry entry = findJob (0);
		        	if (entry!=null) {
			        	// State 2 marks the entry as being loaded, so findJob(0) will not hand it
			        	// out twice.
			        	entry.state = 2;
			        	return entry;
		        	}
		        	
		        	// Otherwise return an entry in state 3
		        	entry = findJob (3);
		        	// A state 3 entry is returned without changing its state. The loader's
		        	// loadTile has to move it on, or it will be returned again.
		        	if (entry!=null) {
		        		return entry;
		        	}

					// Thread idle
					if (receiver!=null) {
						receiver.event (BUSY_EVENT, this, null, Boolean.FALSE);
					}
					// This releases the lock while waiting. It is woken by requestTiles or stop,
					// which then rechecks started.
					lock.wait ();
		        	if (receiver!=null) {
						receiver.event (BUSY_EVENT, this, null, Boolean.TRUE);
					}
				}
	        	return null;
			} catch (InterruptedException e) {
				// An interrupt after stop is expected, so only an interrupt during normal running
				// is logged.
				if (started) {
					log.error ("TileLoader intterrupted while waiting for jobs", e);
				}
				return null;
			}
		}
	}
	
	/**
	 * Loads the tile of the given entry.
	 */
	protected abstract void loadTile (CacheEntry node) throws IOException, RaveException;
	
	/**
	 * Remove a loaded entry if memory is low and enough entries have been loaded.
	 */
	protected final void evictTiles () {
		// Eviction runs only when free heap is at or below 350000 bytes.
		if (Runtime.getRuntime ().freeMemory ()>350000) {
			return;
		}
		
		// Find the first loaded entry and the last loaded entry
		// belonging to the same load job
		CacheEntry first = null;
		CacheEntry last = null;
		int count = 0;
		int index = 0;
		int limit = 0;
		synchronized (lock) {
		    limit = jobs.size ();
			for (int i=0; i<limit; i++) {
				CacheEntry entry = (CacheEntry)jobs.get (i);
				if (entry.state==4) {
					count++;
					if (first==null) {
						first = entry;
					}
					// last ends up as the final loaded entry sharing first's load job, and index
					// is its position at scan time.
					if (entry.loadJob==first.loadJob) {
						last = entry;
						index = i;
					}
				}
			}
		}
		
		// Do not remove a tile unless 20 or more tiles has been loaded.
		if (count<20) {
			return;
		}
		
		// Set loaded level on the first load job.
		first.loadJob.loadedLevel = (short)maxPriority (first.loadJob);
		// The callback runs outside the lock, so the receiver may call back into the loader
		// without deadlocking.
		first.loadJob.callback ();

		// Sleep for 0.8 seconds before proceeding.
		try {
			// While sleeping, other threads may change the job list, so the removal below rechecks
			// it.
			Thread.sleep (800);
		} catch (InterruptedException e) {
		}

		synchronized (lock) {
			// Skip the removal if the entry has moved and the job list
			// has shrunk in the meantime
			if (jobs.size ()<=index || jobs.get (index)==last || jobs.size ()>=limit) {
				// The remove is by identity of the entry, so it is harmless when the entry has
				// already left the list.
				jobs.remove (last);
			}
		}
	}
	
	protected final void expandTile (CacheEntry entry, ByteSource reader) throws RaveException {
		// Decoding happens outside both locks, so slow reads do not block requestTiles.
		Cluster2 tile = entry.owner.getChild (entry.kind, reader, null);
		synchronized (this) {
			entry.next = (GridNode)tile;
			entry.state = 4;

			synchronized (lock) {
				GridNode node = (GridNode)tile;
				LoadJob loadJob = entry.loadJob;
				// Children are queued only while the job wants deeper detail than this node's
				// level, and only when decoding produced a node.
				if (tile!=null && loadJob.level<node.level2) {
					int l = node.getDimension2 ();
					for (short j=0; j<(short)node.children.length; j++) {
						if (node.children[j]==null) {
							
							// Queue the missing child if it overlaps the box
							// of the load job
							int[] minCoord = new int[l];
							int[] maxCoord = new int[l];
							node.readParentCoords (j, minCoord);
							node.readCoords (j, maxCoord);
							if (ServerUtils.boxesOverlap (loadJob.minPoint, loadJob.maxPoint, minCoord, maxCoord)) {
				        		int row = node.getHeaderOffset (j); 
				        		int column = node.getHeaderCount (j); 
				        		short index = node.findChildIndex (row, column);
				        		CacheEntry child = new CacheEntry (node, row, column, index);
					        	child.loadJob = loadJob;
								child.state = 0;
								jobs.add (child);
							}
						}
					}
				}
				// Always try to set current loaded level. This ensures that a
				// level is reported even if no sub tiles overlap the box.
				int currentlyLoaded = maxPriority (loadJob);
				// loadedLevel only ever decreases here, and the callback fires only on a drop.
				if (currentlyLoaded<loadJob.loadedLevel) {
					loadJob.loadedLevel = (short)currentlyLoaded;
					loadJob.callback ();
				}
			}
		}

		// Maybe release some tiles
		evictTiles ();
	}

	@Override
	public final void run () {
		// A null from nextJob after stop ends the loop, because started is then false.
		while (started) {
			try {
				CacheEntry entry = nextJob();
				if (entry==null) {
					continue;
				}
				loadTile (entry);
			} catch (Throwable e) {
				log.error ("TileLoader", e);
			}
		}
	}
	
	public abstract void loadRoot (String table, ReaderCallback callback);

	
	public abstract boolean supportsDynamicData ();
	
	/**
	 * Load dynamic data.
	 */
	public abstract void loadDynamicData (
		String state,
		StreamProcessor parser,
		String[] keys, 
		String[] values,
		Object objects,
		EventReceiver receiver) throws RaveException;

	public abstract TileLoaderConnection getSource ();
}
