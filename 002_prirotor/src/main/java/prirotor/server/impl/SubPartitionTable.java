/*
 * Lazily provides a two-column id/partition MemoryTable for one search id. It is read from an
 * index file or, when that file is missing, built from two database queries, sorted by id and
 * written to the file. ensureLoaded does this once under the object's lock; later calls find index
 * set and return.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;

public final class SubPartitionTable {
    /**
     * Null until ensureLoaded succeeds; assigned only after the table is built and saved, so a
     * failed attempt leaves it null and the next call tries again.
     */
    MemoryTable index;
    private static final String[] INDEX_COLUMNS = new String[] {"id", "partition"};
    @NonNull private final ConnectionPool database;
    @NonNull private final String indexPath;
    @NonNull private final String subpartKey;
    private boolean initialized = true;
    
    private static final Logger LOG = LogManager.getLogger("prirotor.server.geocodemodule.SubPartitionTable");
    
    public SubPartitionTable(@NonNull ConnectionPool connectionPool, @NonNull String tableName, @NonNull String searchId) {
        this.database = connectionPool;
        this.indexPath = tableName;
        this.subpartKey = searchId;
    }
    
    void ensureLoaded() throws RaveException {
        synchronized (this) {
            // Checking inside the synchronized block makes concurrent first calls load the table
            // only once.
            if (this.index == null) {
                try {

                    ConnectionPool pool = this.database;
                    String indexFilename = this.indexPath;
                    String searchid = this.subpartKey;

                    File indexFile = new File(indexFilename);

                    if (!indexFile.exists()) {
                        try {
                            // The row count from statement 4 sizes the table before statement 14
                            // fills it.
                            PreparedStatement countStatement = pool.prepareCachedStatement(4, "subparts", searchid, null);
                            int rows = 0;
                            try (ResultSet set = countStatement.executeQuery()) {
                                set.next();
                                LOG.warn("Index file " + indexFilename + " not found. Creating new!");
                                rows = set.getInt(1);
                            } finally {
                                pool.release(countStatement);
                            }
                            MemoryTable table = new MemoryTable(2, rows, INDEX_COLUMNS);
                            // Taken from prepareStatement rather than the cached one, so it is
                            // freed with closeAndRelease.
                            PreparedStatement indexStatement = pool.prepareStatement(14, "subparts", searchid, null);
                            try (ResultSet set = indexStatement.executeQuery()) {
                                CharBits schemaValue = new CharBits("8888");
                                table.loadColumn(set, schemaValue, 1);
                            } finally {
                                pool.closeAndRelease(indexStatement);
                            }
                            // Sort by id
                            table.sortRows(0);
                            // Write to disk
                            indexFile.getParentFile().mkdirs();
                            // Saved before index is assigned, so a failed write leaves the table
                            // unused.
                            table.save(new FileOutputStream(indexFilename));
                            this.index = table;
                            LOG.warn("Index file " + indexFilename + " created with " + rows + " entries.");
                        } catch (Exception e) {
                            throw new RaveException("Could not load subpart table subparts, " + searchid + " (" + e + ")");
                        }
                    } else {
                        LOG.debug("Loading index file " + indexFilename);
                        try {
                            this.index = new MemoryTable(indexFilename);
                        } catch (IOException e) {
                            throw new RaveException("Could not load subpart index file " + indexFilename + " (" + e + ")");
                        }
                    }
                } catch (Exception ex) {
                    // Also wraps the RaveExceptions thrown inside, so callers see this message
                    // with the inner one embedded.
                    throw new RaveException("Failed to load/create index " + this.indexPath + "(" + ex + ")");
                }
            }
        }
    }
}
