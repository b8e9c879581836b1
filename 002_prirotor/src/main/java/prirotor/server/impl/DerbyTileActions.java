/*
 * Reads and writes tile rows through a DerbyDbConnection. Each method binds the tile column and
 * row as parameters 1 and 2 of a prepared statement for the tile's zoom step. The existence and
 * modification checks use getCreatedStatement, getTile builds its lookup statement lazily into the
 * connection's statements map, and putTile takes a ready statement from insertStatements. After a
 * successful statement each method commits on the connection before returning. SQL failures are
 * wrapped in HttpStatusException, and closeResultSet only logs a failure to close a result set.
 */
package prirotor.server.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class DerbyTileActions {
  
  private final static String implName = "prirotor.server.mapmodule.tiling.cacher.DerbyTileActions";
 private final static Logger logger = LogManager.getLogger(implName);

  /**
   * Only the presence of a row for the tile's column and row matters; its columns are not read.
   */
  public static boolean tileExists(@NonNull DerbyDbConnection self, @NonNull TileCoordinate tile) throws HttpStatusException {
    ResultSet result = null;
    try {
      PreparedStatement lookupLastModified = self.getCreatedStatement(tile.zoomStep);
      lookupLastModified.setInt(1, tile.tx);
      lookupLastModified.setInt(2, tile.ty);
      result = lookupLastModified.executeQuery();
      final boolean exists = result.next();
      // Commits even after a plain read, so the call ends the connection's transaction before
      // returning.
      self.commit();
      return exists;
    } catch (SQLException e) {
      throw new HttpStatusException(e);
    } finally {
      closeResultSet(result, "tileExists");
    }
  }

  public static @Nullable TileData getTile(@NonNull DerbyDbConnection self, @NonNull TileCoordinate tile) throws HttpStatusException {
    ResultSet result = null;
    try {
      // self.statements holds one lookup statement per zoom step: the first request for a step
      // prepares and stores it, and later requests reuse it with new parameters.
      PreparedStatement lookupStmt = self.statements.get(tile.zoomStep);
      if (lookupStmt == null) {
        DerbyDbConnection.logger.debug("Building \"lookup\" statement.");
        String selectClause = "SELECT data, created FROM " + DerbyDbConnection.tableName(self.schema, tile.zoomStep);
        String whereClause = " WHERE tx = ? AND ty = ?";
        lookupStmt = self.connection.prepareStatement(selectClause + whereClause);
        self.statements.put(tile.zoomStep, lookupStmt);
      }
      lookupStmt.setInt(1, tile.tx);
      lookupStmt.setInt(2, tile.ty);
      result = lookupStmt.executeQuery();
      // Without a row the result is null. Otherwise column 1 holds the image bytes, and the
      // created timestamp in column 2 becomes milliseconds since the epoch.
      TileData out = !result.next() ? null : //
        new TileData( //
          result.getBytes(1), //
          result.getTimestamp(2).getTime()
        );
      self.commit();
      return out;
    } catch (SQLException e) {
      throw new HttpStatusException("Failed to get tile.", e);
    } finally {
      closeResultSet(result, "getTile");
    }
  }

  public static boolean isModifiedSince(@NonNull DerbyDbConnection self, @NonNull TileCoordinate tile, long since_) throws HttpStatusException {
    ResultSet result = null;
    try {
      PreparedStatement lookupLastModified = self.getCreatedStatement(tile.zoomStep);
      lookupLastModified.setInt(1, tile.tx);
      lookupLastModified.setInt(2, tile.ty);
      result = lookupLastModified.executeQuery();
      // A missing row counts as modified, so the caller never answers "not modified" for it. With
      // since_ 1000, a created time of 1500 gives true and 1000 gives false, because the
      // comparison is strict.
      final boolean current = !result.next() ? true : since_ < result.getTimestamp(1).getTime();
      self.commit();
      return current;
    } catch (SQLException e) {
      throw new HttpStatusException(e);
    } finally {
      closeResultSet(result, "isModifiedSince");
    }
  }

  /**
   * caller_ only labels the log message; close errors are logged and never rethrown.
   */
  private static void closeResultSet(@Nullable ResultSet result, @NonNull String caller_) {
    try {
      if (result != null) result.close();
    } catch (SQLException e) {
      DerbyTileActions.logger.error("Error closing result for #" + caller_ + ".", e);
    }
  }

  public static void putTile(@NonNull DerbyDbConnection self, @NonNull TileCoordinate tile, @NonNull byte[] data) throws HttpStatusException {
    try {
      // insertStatements is indexed directly by zoom step. Parameter 3 is the blob, and created is
      // filled by the column default; a second insert for the same column and row fails on the
      // primary key and surfaces as HttpStatusException.
      PreparedStatement insertStmt = self.insertStatements[tile.zoomStep];
      insertStmt.setInt(1, tile.tx);
      insertStmt.setInt(2, tile.ty);
      insertStmt.setBytes(3, data);
      insertStmt.executeUpdate();
      self.commit();
    } catch (SQLException e) {
      throw new HttpStatusException(e);
    }
  }
}
