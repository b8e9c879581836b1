/*
 * Wraps a run service with three worker threads and stops it by setting a shared status under the
 * service's lock.
 */
package prirotor.webmap.internal;

/**
 * Handle to a background run service; stop it with shutdown().
 */
public final class RunServiceHandle
{
    final Callbacks    service;
    
    //  Constructors 

    private RunServiceHandle(Callbacks service)
    {
    	WebMapUtils.requireNonNull(service, "runService");
        this.service = service;
    }
    
    public static RunServiceHandle create(String pathname)
    {
        int threads = 3;
        return new RunServiceHandle(new Callbacks(threads, pathname));
    }


    public void shutdown(boolean wait)
    {
        Callbacks service = this.service;
        final RunState runState = service.runState;
        synchronized (runState.lock)
        {
            // notifyAll wakes threads waiting on the lock so they can see status 1.
            runState.status = 1;
            runState.lock.notifyAll();
        }
        if (wait)
        {
            try
            {
                // Joins each worker in turn; an interrupt ends the waiting early and is ignored.
                for (int i = 0; i < service.threads.length; ++i) service.threads[i].join();
            }
            catch (InterruptedException e) { }
        }
    }
}
