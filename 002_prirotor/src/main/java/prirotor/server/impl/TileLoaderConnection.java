/*
 * Base for tile loader connections: it keeps the database and table strings given by a subclass,
 * which supplies the entry list and version. close can be called more than once: it flips closed
 * under the object monitor and calls onClose, outside the lock, only on the first call.
 */
package prirotor.server.impl;

public abstract class TileLoaderConnection   {
    public final String database;
    public final String table;
    
    private boolean closed;
    
    TileLoaderConnection(String database, String table) {
        this.database = database;
        this.table = table;
    }

    public final String getDatabase() {
        return database;
    }
    
    public final String getTable() {
        return table;
    }
    
    public boolean isAvailable() {
        return true;
    }

    public abstract String getRootPath();
    
    public abstract String getVersion();

    public abstract int getSize();
    
    public abstract String getEntry(int index);

    /**
     * Replaces underscores with dashes in both parts before joining them with one, so table a_b
     * and c give a-b_c.
     */
    public final String qualify(String s) {
       return this.table.replace('_', '-') + '_' + s.replace('_', '-');
    }

    /** Returns true if this connection has been closed. */
    public final boolean isClosed() {
        synchronized (this) {
            return closed;
        }
    }
    
    public final void close() {
        synchronized (this) {
            if (this.closed) {
                return;
            }
            
            this.closed = true;
        }
        
        onClose();
    }
    
    protected abstract void onClose();
}
