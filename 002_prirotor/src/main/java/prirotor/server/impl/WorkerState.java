package prirotor.server.impl;

/**
 * Fields are plain, not volatile, yet shared across threads.
 */
public final class WorkerState  {
    /** If set, the threads wait before processing the next tile. */
    public boolean paused = false;
    
    /** If set, the threads (re)start their pass over all tile ranges. */
    public boolean running = true;
    
    /** If set, the threads stop. */
    boolean stopped = false;
    }
