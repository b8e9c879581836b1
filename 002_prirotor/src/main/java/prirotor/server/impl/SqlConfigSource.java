/*
 * Supplies configuration nodes and values from SQL queries. registerQuery prepares each query on
 * the shared connection and files it under the query name and node name; each resolve method
 * rebuilds that key from the requested name and the config node's name, binds the node's values
 * for the query's parameter names, runs it, and turns rows into MapConfigNode objects or plain
 * values. A query must be registered before any resolve call asks for it.
 */
package prirotor.server.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

public final class SqlConfigSource implements NodeResolver {

    private final Connection connection;
    private final Map<String, Query> queries = new HashMap<String, Query>();

    public SqlConfigSource(@NonNull Connection connection) {
        this.connection = connection;
    }

    public final void registerQuery(@NonNull String queryName, @NonNull String nodeName,
        @NonNull String sql, @NonNull String[] params, @NonNull String[] columns) throws SQLException
    {
        Query query = new Query(queryName, nodeName, sql, params, columns, connection);
        // A second registration with the same query and node names replaces the first.
        queries.put(query.key(), query);
    }

    @Override
    public final @NonNull ConfigNode resolveNode(@NonNull ConfigNode xml,
        @NonNull String name) throws Exception
    {
        String key = Query.makeKey(name, xml.getName());
        Query query = queries.get(key);
        ResultSet rs = bindAndExecute(query, xml);
        try {
            // Only the first row is used; an empty result raises an Exception naming the requested
            // name and node.
            if (!rs.next()) {
                throw new Exception("No data available for " + name + " in " + xml.getName());
            }
            return new MapConfigNode(addColumnKeys(query, rowToMap(rs)), name, true);
        } finally {
            rs.close();
        }
    }

    @Override
    public final @NonNull ConfigNode[] resolveNodes(@NonNull ConfigNode xml,
        @NonNull String name) throws Exception
    {
        String key = Query.makeKey(name, xml.getName());
        Query query = queries.get(key);
        ResultSet rs = bindAndExecute(query, xml);
        try {
            ArrayList<ConfigNode> result = new ArrayList<ConfigNode>();
            while (rs.next()) {
                result.add(new MapConfigNode(addColumnKeys(query, rowToMap(rs)), name, true));
            }
            return result.toArray(new ConfigNode[result.size()]);
        } finally {
            rs.close();
        }
    }

    /**
     * Adds each declared column name, upper-cased, with this source as its value, replacing any
     * row value stored under the same name.
     */
    private @NonNull Map<String, Object> addColumnKeys(@NonNull Query query,
        @NonNull Map<String, Object> result)
    {
         for (int i = 0; i < query.columnNames.length; i++) {
             result.put(query.columnNames[i].toUpperCase(), this);
         }
         return result;
    }

    /**
     * Copies every column of the current row under its upper-cased name, so names differing only
     * in case collide and the later column wins.
     */
    private static @NonNull Map<String, Object> rowToMap(@NonNull ResultSet rs) throws SQLException
    {
        ResultSetMetaData mdata = rs.getMetaData();
        HashMap<String, Object> value = new HashMap<String, Object>();
        for (int i = 1; i <= mdata.getColumnCount(); i++) {
            value.put(mdata.getColumnName(i).toUpperCase(), rs.getObject(i));
        }
        return value;
    }

    /**
     * Parameter values come from xml.getValue for each name, bound in declaration order at
     * positions 1, 2 and so on; a key with no registered query throws before anything runs.
     */
    private static @NonNull ResultSet bindAndExecute(@Nullable Query query,
        @NonNull ConfigNode xml) throws Exception
    {
        if (query == null) {
            throw new Exception("No query configured.");
        }
        for (int i = 0; i < query.paramNames.length; i++) {
            query.bind(i + 1, xml.getValue(query.paramNames[i]));
        }
        return query.execute();
    }

    @Override
    public final @NonNull Object[] resolveValues(@NonNull ConfigNode node,
        @NonNull String name) throws Exception
    {
        String key = Query.makeKey(name, node.getName());
        Query query = queries.get(key);
        ResultSet rs = bindAndExecute(query, node);
        try {
            ArrayList<Object> result = new ArrayList<Object>();
            while (rs.next()) {
                // Only the first column of each row is returned; an empty result gives an empty
                // array.
                result.add(rs.getObject(1));
            }
            return result.toArray();
        } finally {
            rs.close();
        }
    }

}
