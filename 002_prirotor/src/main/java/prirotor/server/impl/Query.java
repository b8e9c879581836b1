/*
 * Holds one prepared statement together with the names of its parameters and result columns, filed
 * under "name@context", so the name streets in context Region gives "streets@Region". The
 * statement is prepared once in the constructor and reused, so values set through bind stay in
 * place until rebound, and each execute runs it again.
 */
package prirotor.server.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.jdt.annotation.NonNull;

final class Query {

    private String name, context;
    public final String[] paramNames, columnNames;
    private final PreparedStatement statement;

    public Query(@NonNull String name, @NonNull String context, @NonNull String sql,
        @NonNull String[] paramNames, @NonNull String[] columnNames,
        @NonNull Connection connection) throws SQLException
    {
        this.name = name;
        this.context = context;
        this.paramNames = paramNames;
        this.columnNames = columnNames;
        statement = connection.prepareStatement(sql);
    }

    public final @NonNull String key() {
        return makeKey(name, context);
    }

    public static @NonNull String makeKey(@NonNull String queryName, @NonNull String context) {
        return queryName + "@" + context;
    }

    public final void bind(int position, @NonNull Object parameter) throws SQLException {
        statement.setObject(position, parameter);
    }

    public final @NonNull ResultSet execute() throws SQLException {
        return statement.executeQuery();
    }
}
