package prirotor.server.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accessor that keeps track of the streams it opened, so that deleting a file first closes the
 * streams still reading it, and cleanUp closes all of them.
 */
final class DefaultFileAccess
    implements FileAccessor
{
    /**
     * Open streams by absolute path. A path's entry is removed when its last stream closes, so a
     * path with no open streams has no entry.
     */
    private final Map<String, List<InputStream>> open = new HashMap<String, List<InputStream>>();

    @Override
    public final synchronized InputStream openFile(final File file)
        throws IOException
    {
        final String key = file.getAbsolutePath();
        final InputStream in = new FilterInputStream(new FileInputStream(file)) {
            @Override
            public void close() throws IOException {
                // Deregister first. When deleteFile or cleanUp closes the stream, its list is
                // already out of the map, so this finds nothing and does not change the list being
                // walked.
                release(key, this);
                super.close();
            }
        };
        List<InputStream> streams = open.get(key);
        if (streams == null)
            open.put(key, streams = new ArrayList<InputStream>());
        streams.add(in);
        return in;
    }

    @Override
    public final void deleteFile(final File file)
        throws IOException
    {
        final List<InputStream> streams;
        synchronized (this) {
            // Taken out under the lock, but closed outside it, so file I/O does not hold the lock.
            streams = open.remove(file.getAbsolutePath());
        }
        if (streams != null)
            for (final InputStream in : streams)
                in.close();
    }

    @Override
    public final void cleanUp()
    {
        final List<List<InputStream>> all;
        synchronized (this) {
            // Copied before clearing, because the lists are closed after the lock is released.
            all = new ArrayList<List<InputStream>>(open.values());
            open.clear();
        }
        for (final List<InputStream> streams : all)
            for (final InputStream in : streams)
                try {
                    in.close();
                } catch (final IOException e) {
                    // already closed
                }
    }

    private synchronized void release(final String key, final InputStream in)
    {
        final List<InputStream> streams = open.get(key);
        if (streams != null && streams.remove(in) && streams.isEmpty())
            open.remove(key);
    }
}
