package prirotor.webmap.internal;

/**
 * Runs submitted Runnable's on its {@link #threads}.
 * <p>
 * A service that needs to execute jobs in parallel, may use
 * a ServiceWorkers instance and submit jobs to it.
 */
public final class ServiceWorkers
{
    /**
     * Queue with jobs.
     */
    public final ServiceState queue = new ServiceState();
    /**
     * The worker threads, created and started in the constructor.
     */
    public final Thread[] threads;
    
    /**
     * Constructor.
     * Creates a pool of <code>threadCount</code> worker threads.
     * Each thread runs a {@link JobWorker} that takes jobs from
     * the {@link #queue}.
     */
    public ServiceWorkers(int threadCount, String name)
    {
        // Zero or negative counts are rejected before any thread is created.
        WebMapUtils.checkArgument(threadCount > 0, "Need at least one thread to be useful.");
        WebMapUtils.checkNotNull(name, "name");
        
        // Create/start all threads
        
        threads = new Thread[threadCount];
        for (int i=0; i<threadCount; i++)
        {
            String tName = "ThreadPool, " + name + ", Thread " + i;
            JobWorker jobRunner = new JobWorker(this.queue);
            threads[i] = new Thread(jobRunner, tName);
            // Threads start at once and block in take until jobs arrive.
            threads[i].start();
        }
    }
    
    
    /**
     * Enqueues a new <code>job</code> that may be executed from another
     * Thread. The job executes asynchronously. This call returns immediately.
     */
    public final void submit(Runnable job)
    {
        WebMapUtils.checkNotNull(job, "job");
        
        // =========================================================
        //  Queue job
        // =========================================================
        
        try
        {
            ServiceState queue = this.queue;
            synchronized(queue.lock)
            {
                // Checked under the lock so a job is never added once the state leaves 0.
                if (queue.state != 0)
                {
                    throw new IllegalStateException("Can not add jobs to closed queue.");
                }
                queue.jobs.insert(0, job);
                queue.lock.notifyAll();
            }
        }
        catch (IllegalStateException ex)
        {
            // Rethrown with a message naming the service instead of the queue.
            throw new IllegalStateException("May not add jobs to closed run service.");
        }
    }
    
}
