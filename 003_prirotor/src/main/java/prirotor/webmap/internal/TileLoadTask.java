/*
 * Runnable that fetches one tile key as a DatasetRead request through the loader's session and
 * attaches the opened stream to the job's pending request. An IOException is logged and aborts the
 * loader's jobs.
 */
package prirotor.webmap.internal;

import java.io.IOException;

final class TileLoadTask implements Runnable {

    private final RemoteTileLoader loader;
    private final TileJob job;
    private final String key;

    private TileLoadTask(RemoteTileLoader loader, TileJob job, String key) {
        this.loader = loader;
        this.job = job;
        this.key = key;
    }

    /**
     * The marker byte is accepted but not stored.
     */
    TileLoadTask(RemoteTileLoader loader, TileJob job, String key, byte marker) {
        this(loader, job, key);
    }

    @Override
    public void run() {
        boolean followRedirects = key.length() > 200;
        try {
            ResourceOpener request = RemoteTileLoader.sessionOf(loader).createRequest("DatasetRead", key);
            request.followRedirects = followRedirects;
            StreamSource2 is = request.open();
            TileStream stream = new TileStream(is);
            RemoteTileLoader.attachStream(loader, job.pendingRequest, stream);
        } catch (IOException ex) {
            RemoteTileLoader.nextJob().error("Failed to load tile job", ex);
            RemoteTileLoader.abortJobsOf(loader);
        }
    }
}
