/*
 * Pools DerbyDbConnection objects for one database, with at most 10 open at a time. One connection
 * is opened in the constructor, so a failure to connect surfaces there as an SQLException. acquire
 * hands out an idle connection, opens a new one while under the cap, or otherwise waits on the
 * pool's monitor. release returns a connection and wakes waiters, while discard closes a failed
 * one and frees its slot. Every method synchronizes on the pool object, which is also the monitor
 * used by wait and notifyAll.
 */
package prirotor.server.impl;

import java.sql.SQLException;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

public final class DerbyDbConnections {
    private static final Logger logger = LogManager.getLogger("prirotor.server.mapmodule.tiling.cacher.DerbyDbConnections");
    /**
     * Idle connections; acquire takes from the head and release appends at the tail.
     */
    private final LinkedList<DerbyDbConnection> freeConnections = new LinkedList<>();
    private final String url;
    private final String schema;
    /**
     * Passed to every new DerbyDbConnection as its number of levels.
     */
    private final int statementCount;
    /**
     * Counts connections created and not yet discarded, both idle and checked out; it is compared
     * with the cap of 10.
     */
    private int openConnections = 0;

    public DerbyDbConnections(@NonNull String url, @NonNull String schema, int statementCount) throws SQLException {
        super();
        this.url = url;
        this.schema = schema;
        this.statementCount = statementCount;

        this.freeConnections.add(new DerbyDbConnection(this.url, this.schema, statementCount));
        ++this.openConnections;
    }

    @NonNull
    public synchronized DerbyDbConnection acquire() {
        DerbyDbConnection poolConn;
        while (true) {
            logger.trace("Getting database connection.");
            if (this.freeConnections.isEmpty()) {
                // At the cap, control falls through to waiting.
                if (this.openConnections < 10) {
                    try {
                        logger.debug("Creating new connection.");
                        poolConn = new DerbyDbConnection(this.url, this.schema, this.statementCount);
                        ++this.openConnections;
                        return poolConn;
                    } catch (SQLException exc) {
                        logger.error("Can not create new connection to database " + this.schema, exc);
                        if (this.openConnections == 0) {
                            // Nothing is checked out, so no release or discard could end a wait.
                            throw new IllegalStateException("Can not create new connection to database " + this.schema, exc);
                        }
                    }
                }

                // Reached when the cap is hit or opening a connection failed while others exist; a
                // release or discard wakes this thread, which then runs the loop again.
                logger.debug("Waiting for free connection.");

                try {
                    this.wait();
                } catch (InterruptedException e) {
                    // An interrupt only ends the wait; the loop goes on, so acquire returns only
                    // once it has a connection.
                    logger.debug("Interrupted while waiting for free connection.", e);
                }
                logger.debug("Notified while waiting for free connection.");
            } else {
                logger.trace("Found free connection.");
                poolConn = this.freeConnections.removeFirst();
                break;
            }
        }

        return poolConn;
    }

    public synchronized void release(@NonNull DerbyDbConnection poolConn) {
        this.freeConnections.add(poolConn);
        // Every waiter wakes; those that find the list empty again go back to waiting.
        this.notifyAll();
    }

    /**
     * Decrementing the count frees a slot, so a later acquire can open a replacement. Waiting
     * threads are notified so they can open it.
     */
    public synchronized void discard(@NonNull DerbyDbConnection poolConn) {
        --this.openConnections;
        this.notifyAll();
        logger.debug("Renewing database connection " + this.schema);
        poolConn.close();
    }

    public synchronized void closeAll() {
        // Only idle connections are closed, and openConnections is left unchanged.
        while (!this.freeConnections.isEmpty()) {
            DerbyDbConnection poolConn = this.freeConnections.removeFirst();
            poolConn.close();
        }

    }
}
