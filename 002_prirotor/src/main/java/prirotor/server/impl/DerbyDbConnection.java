/*
 * Wraps one JDBC connection to the Derby tile database together with the prepared statements used
 * on it; each zoom level has its own table, named from the schema plus the level number. The
 * constructor opens the connection with auto-commit off and prepares one insert and one update
 * statement per level. getCreatedStatement prepares a query on the created column lazily and
 * caches it per level. Changes are made durable through commit. close releases every statement,
 * commits, closes the connection and nulls it, so a second call only logs a warning; it also
 * cleans up when construction fails.
 */
package prirotor.server.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class DerbyDbConnection {
    
    final static Logger logger = LogManager.getLogger("prirotor.server.mapmodule.tiling.cacher.DerbyDbConnection");
    
    
    final String schema;
    
    /**
     * Null once close has run; close checks this to avoid closing twice.
     */
    Connection connection;
    
    /**
     * Indexed by level 0 to lvls-1; parameters are tx, ty, data in that order.
     */
    final PreparedStatement[] insertStatements;
    
    /**
     * Indexed by level; parameters are data, created, tx, ty in that order.
     */
    private final PreparedStatement[] updateStatements;
    
    /**
     * Keyed by Integer; this class only closes its entries and never adds any.
     */
    final HashMap<Integer, PreparedStatement> statements = new HashMap<>();
    
    /**
     * Filled per level on first request by getCreatedStatement.
     */
    private final HashMap<Integer, PreparedStatement> createdStatements = new HashMap<>();

    public DerbyDbConnection(@NonNull String connectionUrl, @NonNull String schema, int lvls) throws SQLException {
        super();

        this.schema = schema;

        try {
            // Open the connection and prepare the statements for every level.

            this.connection = DriverManager.getConnection(connectionUrl);
            this.connection.setAutoCommit(false);
            this.connection.setTransactionIsolation(2);
            this.insertStatements = new PreparedStatement[lvls];
            this.updateStatements = new PreparedStatement[lvls];

            for (int i = 0; i < lvls; ++i) {
                this.insertStatements[i] = this.connection
                        .prepareStatement("INSERT INTO " + tableName(this.schema, i) + " (tx, ty, data) values (?, ?, ?)");
                this.updateStatements[i] = this.connection.prepareStatement("UPDATE " + tableName(this.schema, i)
                        + " SET data = ?, created = ? WHERE tx = ? AND ty = ?");
            }
        } catch (SQLException exc) {
            // Null entries for levels not yet prepared are skipped by closeStatement.
            this.close();
            throw exc;
        }

    }

    public void commit() throws SQLException {
        this.connection.commit();
    }

    @NonNull
    public static String tableName(@NonNull String schema, int lvl) {
        // Quoted so Derby treats the name as a case-sensitive delimited identifier; e.g. schema
        // "tiles" and level 3 give "\"tiles3\"".
        return "\"" + schema + lvl + "\"";
    }

    @NonNull
    public PreparedStatement getCreatedStatement(int lvl) throws SQLException {
        Integer key = Integer.valueOf(lvl);
        PreparedStatement s = this.createdStatements.get(key);
        if (s == null) {
            logger.debug("Building  \"modified\" statement.");
            s = this.connection
                    .prepareStatement("SELECT created FROM " + tableName(this.schema, lvl) + " WHERE tx = ? AND ty = ?");
            this.createdStatements.put(key, s);
        }
        return s;
    }

    /**
     * Errors are logged and swallowed so that one failing statement does not stop the remaining
     * ones from being closed.
     */
    private static void closeStatement(@Nullable PreparedStatement s) {
        if (s != null) {
            try {
                s.close();
            } catch (SQLException exc) {
                logger.error("Error closing statement: " + s.toString(), exc);
            }
        }

    }

    public void close() {
        if (this.connection == null) {
            logger.warn("#close invoked when the connection is already closed.");
        } else {
            PreparedStatement[] template = insertStatements;

            int length;
            int i;
            PreparedStatement s;
            for (length = template.length, i = 0; i < length; ++i) {
                s = template[i];
                closeStatement(s);
            }

            template = this.updateStatements;
            length = template.length;

            for (i = 0; i < length; ++i) {
                s = template[i];
                closeStatement(s);
            }

            Iterator<PreparedStatement> it = this.statements.values().iterator();

            while (it.hasNext()) {
                s = it.next();
                closeStatement(s);
            }

            it = this.createdStatements.values().iterator();

            while (it.hasNext()) {
                s = it.next();
                closeStatement(s);
            }

            try {
                // Auto-commit is off, so pending work is committed before the connection is
                // closed.
                this.connection.commit();
            } catch (SQLException exc) {
                logger.error("Error committing to connection.", exc);
            }

            try {
                this.connection.close();
            } catch (SQLException exc) {
                logger.error("Error closing connection.", exc);
            }

            // Marks this wrapper as closed for any later close call.
            this.connection = null;
        }

    }
}
