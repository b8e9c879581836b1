package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

/**
 * Runs jobs from a {@link ServiceState} until it hands out no more jobs.
 */
final class JobWorker implements Runnable
{
    private static final Logger log = Logger.get("com.mivalor.util.concurrent.JobPerformer");
    /**
     * The queue from which this worker gets its jobs.
     */
    private final ServiceState queue;
    
    /**
     * Constructs a new <code>JobWorker</code> that gets jobs from a queue.
     */
    public JobWorker(ServiceState queue)
    {
        this.queue = queue;
    }
    
    
    public final void run()
    {
        while (true)
        {
            Runnable job;
            // A null job means the queue is closed; this is the only way out of the loop.
            if ((job = queue.take()) == null)
            {
                break;
            }
            
            // Call <code>run</code> and catch all errors, so that one
            // failing job does not stop the worker.
            
            try
            {
                job.run();
            }
            catch (Throwable th)
            {
                log.error("Job performer caught exception.", th);
            }
            finally
            {
                // Called even when the job throws, so activeCount stays balanced.
                queue.jobDone();
            }
        }
        log.debug("Job performer exiting.");
    }
}
