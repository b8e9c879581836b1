package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

/**
 * Keeps the execution state for a {@link ServiceWorkers} worker pool.
 */
public final class ServiceState
{
    ServiceState()
    {
    }
    
    private static final Logger log = Logger.get("com.mivalor.util.concurrent.FifoJobQueue");
    /**
     * Lock and mutex for this object. Workers wait() on this lock when
     * {@link #jobs} is empty.
     */
    public final Object lock = new Object();
    /**
     * Contains the Runnable's. Workers block in {@link #take} when it is
     * empty. When a job is enqueued, {@link ServiceWorkers#submit(Runnable)}
     * calls notifyAll() on the lock to wake workers.
     */
    final ObjectList jobs = new ObjectList();
    /**
     * Number of jobs taken but not yet done.
     */
    private int activeCount = 0;
    /**
     * 0 while open; at 1 {@link #take} returns null once the queue is empty,
     * at 2 it returns null at once.
     */
    public int state = 0;
    
    /**
     * Returns a Runnable or blocks until one is available.
     * One job is transfered from {@link #jobs} to the
     * returned <code>job</code>.
     * <p>
     * If the returned job is <code>null</code>, the ServiceState is
     * closed, so the JobWorker should exit the <code>run</code> method.
     */
    public final Runnable take()
    {
        synchronized(lock)
        {
            // State 2 makes every waiting worker return null even when jobs remain.
            while (state != 2)
            {
                if (jobs.size == 0)
                {
                    // State 1 lets workers drain the remaining jobs before returning null.
                    if (state == 1)
                    {
                        return null;
                    }
                    
                    try
                    {
                        // Woken by notifyAll from submit or jobDone; the loop rechecks state and
                        // jobs after each wakeup.
                        lock.wait();
                    }
                    catch (InterruptedException ex)
                    {
                        // Interruption is logged and the worker goes back to waiting; it does not
                        // end the worker.
                        log.error("Thread interrupted.", ex);
                    }
                }
                else
                {
                    activeCount++;
                    // submit inserts at index 0, so pop yields jobs in submit order, as long as
                    // pop removes the last element.
                    return (Runnable) jobs.pop();
                }
            }
            
            // Shutdown
            
            return null;
        }
    }
    
    /**
     * Decrements the {@link #activeCount}.
     */
    public final void jobDone()
    {
        synchronized(lock)
        {
            activeCount--;
            // Wakes all waiters so they recheck the state after the count changes.
            lock.notifyAll();
        }
    }
}
