/*
 * Creates one tile table per zoom step through JDBC, skipping tables that already exist.
 * createTables opens a connection and a statement, hands the statement to createMissingTables, and
 * closes both quietly in reverse order. For each zoom step, tableExists first asks the database
 * metadata. If that check fails or finds nothing, createTable runs, and a failure with SQL state
 * X0Y32 ("table exists") is swallowed. Running the creator again over existing tables therefore
 * leaves them untouched.
 */
package prirotor.server.impl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class DerbyTablesCreator {
  
  private final static String implName = "prirotor.server.mapmodule.tiling.cacher.DerbyTablesCreator";
  private final static Logger logger = LogManager.getLogger(implName);

  public static void createTables(@NonNull String url, @NonNull String schema, int maxZoomStep) throws SQLException {
    final Connection connection = DriverManager.getConnection(url);
    try {
      final Statement statement = connection.createStatement();
      try {
        createMissingTables(statement, schema, maxZoomStep);
      } finally {
        closeQuietly(statement);
      }
    } finally {
      closeQuietly(connection);
    }
  }

  /**
   * Ignores every close failure so that cleanup in a finally block cannot replace the exception
   * thrown by the real work.
   */
  private static void closeQuietly(@Nullable AutoCloseable c) {
    if (c == null) return;
    try {
      c.close();
    } catch (Exception e) {
    }
  }
  
  private static void createMissingTables(@NonNull Statement statement, @NonNull String schema, int maxZoomStep) throws SQLException {
    // Covers steps 0 to maxZoomStep - 1, so 3 gives tables for steps 0, 1 and 2, and a value of
    // zero or less creates none.
    for(int zoomStep = 0; zoomStep < maxZoomStep; ++zoomStep) {
      try {
        Connection connection = statement.getConnection();
        if (!tableExists(connection, schema, zoomStep)) {
          createTable(statement, schema, zoomStep);
        }
      } catch (SQLException e) {
        // Only state X0Y32 is ignored, which covers a table created by someone else between the
        // check and the create; any other SQL failure stops the loop and propagates.
        if (!e.getSQLState().equals("X0Y32")) // table exists
          throw e;
      }
    }
  }

  private static boolean tableExists(@NonNull Connection connection, @NonNull String schema, int zoomStep) {
    try {
      final DatabaseMetaData dbm = connection.getMetaData();
      final String tableName = DerbyDbConnection.tableName(schema, zoomStep);
      // strip the surrounding quotes of the table name
      final String name = tableName.substring(1, tableName.length() - 1);
      // Null catalog and schema patterns mean a table with this bare name in any schema counts as
      // existing, and the name is matched as a pattern rather than literally.
      try(ResultSet tables = dbm.getTables(null, null, name, null);) {
        if (tables.next()) {
          logger.debug("Table " + name + " already exists. Skipping creating it again.");
        } else {
          return false;
        }
      }
    } catch (SQLException sqle) {
      // A metadata failure is treated as "missing", leaving createTable and the X0Y32 handling to
      // settle it.
      logger.info("Could not decide if table already exists. Try to create one", sqle);
      return false;
    }
    return true;

  }

  private static void createTable(@NonNull Statement statement, @NonNull String schema, int zoomStep) throws SQLException {
    // Rows are keyed by tile column and row; created defaults to insert time and is the timestamp
    // that DerbyTileActions reads back for the tile.
    statement.execute("CREATE TABLE " + DerbyDbConnection.tableName(schema, zoomStep) +
      "(tx INT NOT NULL, ty INT NOT NULL," +
      "created TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +
      "data BLOB(1M) NOT NULL," +
      "PRIMARY KEY(tx, ty))");
  }
}
