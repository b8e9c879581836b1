package prirotor.server.impl;

import com.maxmind.geoip2.DatabaseReader;

import java.io.File;
import java.io.IOException;

/*
 * An object pool for caching DatabaseReaders.
 */
public final class DatabaseReaderPool extends ObjectPool
{
    private File file;


    /*
     * Creates a pool of DatabaseReaders loaded from the given file. The pool settings are fixed; the remaining
     * arguments are ignored.
     *
     * @param file          The database file to load DatabaseReaders from.
     */
    public DatabaseReaderPool(File file, int maxPoolSize, int maxAgeSeconds, int timeoutMillis)
    {
        // The pool size, age and timeout passed by callers never reach the pool; it always keeps
        // at most the fixed values given here.
        super(10, 30 * 60 * 1000, 30 * 1000);

        this.file = file;
    }


    /*
     * Loads a database reader from file.
     */
    private DatabaseReader takeIdle()
    {
        try
        {
            return new DatabaseReader.Builder(file).build();
        }
        catch (IOException ioe)
        {
            // The IOException is not chained, so its cause is lost; callers see only the file
            // name.
            throw new RuntimeException("Failed to create DatabaseReader for " + file.getName() + ".");
        }
    }


    /*
     * Closes a DatabaseReader that is removed from the pool.
     *
     * @param obj The DatabaseReader to close.
     */
    @Override
    public final void destroy(Object obj)
    {
        DatabaseReader reader = (DatabaseReader)obj;

        try
        {
            // Called when the pool removes a reader; a close failure is rethrown unchecked without
            // its cause.
            reader.close();
        }
        catch (IOException ioe)
        {
            throw new RuntimeException("Failed to close DatabaseReader.");
        }
    }


    /*
     * @return A new DatabaseReader.
     */
    @Override
    public final Object create()
    {
        return takeIdle();
    }
}
