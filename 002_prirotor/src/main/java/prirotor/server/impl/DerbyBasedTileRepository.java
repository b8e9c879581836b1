/*
 * Stores map tiles in an embedded Derby database under a given directory, serving each
 * TileRepository call on a connection borrowed from a DerbyDbConnections pool. The constructor
 * loads the embedded driver, creates the tables for each level and then builds the pool, all with
 * the "create=true" URL. exists3, read, isCurrent and write each acquire a connection and delegate
 * to DerbyTileActions. On success they release the connection; on an HttpStatusException they
 * discard it and rethrow a wrapped exception. close is meant to come last: it closes the idle
 * pooled connections and then shuts the database down.
 */
package prirotor.server.impl;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

public final class DerbyBasedTileRepository implements TileRepository {
    private final String url;
    private final DerbyDbConnections connections;
    private static final Logger logger = LogManager.getLogger(
            "prirotor.server.mapmodule.tiling.cacher.DerbyBasedTileRepository");

    public DerbyBasedTileRepository(@NonNull File dbRoot, String dbName, int lvls)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
        // The URL ends in ";" so attributes such as "create=true" or "shutdown=true" can be
        // appended directly; e.g. dbRoot /data and dbName tiles give "jdbc:derby:/data/tiles;".
        this.url = "jdbc:derby:" + dbRoot.getAbsolutePath() + "/" + dbName + ";";

        if (logger.isDebugEnabled()) {
            logger.debug("Using connection path " + this.url);
        }

        // Loading the embedded driver class registers it with DriverManager before any connection
        // is opened.
        Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
        String connUrl = this.url + "create=true";
        // Tables must exist before the pool opens its first connection, because each
        // DerbyDbConnection prepares statements against every level's table at once.
        DerbyTablesCreator.createTables(connUrl, dbName, lvls);
        this.connections = new DerbyDbConnections(connUrl, dbName, lvls);
    }

    @Override
    public void close() {
        // Only idle connections in the pool's free list are closed here; connections checked out
        // at this moment are not touched.
        this.connections.closeAll();

        // Derby reports a successful shutdown by throwing an SQLException
        try (Connection conn = DriverManager.getConnection(this.url + "shutdown=true")) {
            logger.warn("Failed to shutdown database connection.");
        } catch (SQLException exc) {
            // This catch is the normal path, so the expected exception is logged only at trace
            // level.
            logger.trace("Derby shutting down.", exc);
        }

    }

    @Override
    public boolean exists3(TileCoordinate coord) throws HttpStatusException {
        // May block until another thread releases or discards a connection.
        DerbyDbConnection conn = this.connections.acquire();

        boolean exists;
        try {
            exists = DerbyTileActions.tileExists(conn, coord);
        } catch (HttpStatusException exc) {
            // A connection whose call failed is closed and removed from the pool's count instead
            // of being reused, so a later acquire can open a fresh one.
            this.connections.discard(conn);
            throw new HttpStatusException(exc);
        }

        // The connection goes back to the free list only after a successful call.
        this.connections.release(conn);
        return exists;
    }

    @Override
    public TileData read(TileCoordinate coord) throws HttpStatusException {
        DerbyDbConnection conn = this.connections.acquire();

        TileData res;
        try {
            res = DerbyTileActions.getTile(conn, coord);
        } catch (HttpStatusException exc) {
            this.connections.discard(conn);
            throw new HttpStatusException(exc);
        }

        this.connections.release(conn);
        return res;
    }

    @Override
    public boolean isCurrent(TileCoordinate coord, long date) throws HttpStatusException {
        DerbyDbConnection conn = this.connections.acquire();

        boolean isCurrent;
        try {
            isCurrent = DerbyTileActions.isModifiedSince(conn, coord, date);
        } catch (HttpStatusException exc) {
            this.connections.discard(conn);
            throw new HttpStatusException(exc);
        }

        this.connections.release(conn);
        return isCurrent;
    }

    @Override
    public void write(TileCoordinate coord, byte[] bytes) throws HttpStatusException {
        DerbyDbConnection conn = this.connections.acquire();

        try {
            // Uses the same acquire, discard-on-failure and release pattern as the read methods.
            DerbyTileActions.putTile(conn, coord, bytes);
        } catch (HttpStatusException exc) {
            this.connections.discard(conn);
            throw new HttpStatusException(exc);
        }

        this.connections.release(conn);
    }
}
