package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.util.ArrayList;

/**
 * Pool of Java objects.  Objects are given an assigned maximum age
 * after which they will not be recycled.
 *
 * <p>At any given time, a number of items are either created and
 * dealt out (inUse), or waiting to be dealt out (idle).</p>
 *
 * <p>Implementation notes:</p>
 *
 * <ol>
 *   <li> Synchronizes the object before removing or adding items,
 *        updating counters, and waiting.</li>
 *   <li> Destroys idle items older than the maximum age instead of
 *        reusing them.</li>
 *   <li> Notifies threads that there are idle items when {@link #release(Object)} is called.</li>
 * </ol>
 */
public abstract class ObjectPool<T> {

	private final int maxSize;
	private final int maxAge;
	private final long timeoutMillis;

	private static final Logger log = Logger.get("com.mivalor.util.db.Pool");

	// Idle items are reused from the end of the list.
	private ArrayList<PooledItem<T>> idle = new ArrayList<PooledItem<T>>();
	private ArrayList<PooledItem<T>> inUse = new ArrayList<PooledItem<T>>();
	private int total = 0;


	/**
	 * Creates an empty pool.
	 * @param maxSize the number of items above which callers wait for a released item
	 * @param maxAge the maximum age of reused items in milliseconds
	 * @param connectionTimeout how long to wait for a released item, in milliseconds
	 */
	public ObjectPool(int maxSize, int maxAge, int connectionTimeout){
		this.maxSize = maxSize;
		this.maxAge = maxAge;
		this.timeoutMillis = connectionTimeout;
	}


	/**
	 * Acquires an item from the pool if one is free, if one does not
	 * exist, then either a new one is created, or one is taken from
	 * circulation.
	 */
	public final synchronized T acquire(){

		// Check for a free object to get off the line.
		T v = takeIdle();
		// An idle item that is young enough always takes priority over creating a new one.
		if (v != null)
			return v;

		// At the size limit: wait for an item to be released.
		if (total >= maxSize){
			long t = System.currentTimeMillis();
			while (System.currentTimeMillis() - t < timeoutMillis){
				try {
					// Waking up about three times within the timeout limits the cost of a notify
					// that comes late or gets lost.
					wait(timeoutMillis/3+1);
				}
				catch (InterruptedException e){}
				v = takeIdle();
				if (v != null)
					return v;
			}
			log.info("Timeout waiting for connection. High load or problem with connections?");

			// Check for really old item.
			if (inUse.size() > 0) {

				// Okay, just close down the connection, otherwise we'll leak!
				if (inUse.get(0).getAge() > timeoutMillis + maxAge){
					// Index 0 is the oldest one handed out, since new items are added at the end.
					T item = inUse.remove(0).value;
					destroy(item);
					total--;
					log.warning("Forcing close on old connection.");
				}
				else {
					log.warning("Could not get a connection.");
					throw new RuntimeException("No available Item in pool");
				}
			}
		}

		// Create a new item.
		v = create();
		PooledItem<T> item = new PooledItem<T>(v);
		inUse.add(item);
		total++;
		return v;
	}


	/**
	 * Returns an item to the pool. Items not handed out by this pool
	 * are ignored.
	 */
	public final synchronized void release(T item){

		// Find the object.
		for (int i = 0; i < inUse.size(); i++){
			PooledItem<T> pooledItem = inUse.get(i);
			if (pooledItem.value == item){
				inUse.remove(i);
				idle.add(pooledItem);
				// Waiters are notified only when the idle list goes from empty to one item at the
				// size limit.
				if (idle.size() == 1 && total >= maxSize)
					notifyAll();
				return;
			}
		}
	}


	private T takeIdle(){
		// Reuse the most recently released item that is young enough.
		while (idle.size() > 0){
			PooledItem<T> item = idle.remove(idle.size() - 1);
			// An item's age is measured from its creation, not from its last release, so busy
			// items still expire.
			if (item.getAge() < maxAge){
				inUse.add(item);
				return item.value;
			}
			total--;
			destroy(item.value);
		}
		return null;
	}


	protected abstract T create();

	/**
	 * Destroy all items in idle state.
	 */
	public final synchronized void clear(){
		// Items in use are not touched; they are destroyed only when they come back expired or are
		// forced out by acquire.
		while (idle.size() > 0){
			T test = idle.remove(idle.size() - 1).value;
			total--;
			destroy(test);
		}
	}


	/**
	 * Destroy an object that leaves the pool.
	 */
	protected abstract void destroy(T obj);


	final static class PooledItem<T> {

		private final long createdAt;

		final T value;

		PooledItem(T value){
			this.createdAt = System.currentTimeMillis();
			this.value = value;
		}


		public final long getAge() {
			return System.currentTimeMillis() - createdAt;
		}
	}
}
