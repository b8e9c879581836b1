/*
 * Writes polygons, grouped by category and tile id, into one SQL table and deletes them per tile.
 * The constructor creates the table if it is absent, through a connection pool. Each writer
 * collects polygons into one multi-row insert that runs only on close. All values are escaped with
 * escapeSql and quoted before they go into the SQL text.
 */
package prirotor.server.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import prirotor.misc.ConfigNode;

public final class SqlGeometryStore extends TileStore {
	private final String driver;
	private final String connectionString;
	private final String dbEngine;
	private final String crsId;
	private final String categoryColumn = "category";
	final String tableName;
	final String geometryFunction;
	final DbConnectionPool pool;

	public SqlGeometryStore(ConfigNode configNode) throws ConfigException2 {
		connectionString = configNode.getValue("connectionString");
		driver = configNode.getValue("driver");
		// dbEngine defaults to mysql; every other engine gets ST_GeomFromText with the CRSID
		// appended as a second argument in write.
		dbEngine = configNode.getValue("dbEngine", "mysql");
		crsId = configNode.getValue("CRSID", "4326");
		tableName = configNode.getValue("table");
		geometryFunction = (dbEngine.equals("mysql")) ? " GeomFromText" : "ST_GeomFromText";

		pool = driver == null ? new DbConnectionPool(null, connectionString, 1) : new DbConnectionPool(driver,
				connectionString, getClass().getClassLoader(), 1);

		Connection connection = null;
		Statement statement = null;

		try {
			try {
				connection = (Connection) pool.acquire();
				connection.setAutoCommit(true);
				statement = connection.createStatement();
				// Each row holds a category, a tile id and a geometry; only tileid may be null.
				statement.executeUpdate("create table if not exists " + tableName + " (" + categoryColumn
						+ " varchar(200) not null," + " tileid varchar(50), "
						+ "geometry GEOMETRY not null);");
			} finally {
				if (statement != null)
					statement.close();
				if (connection != null)
					pool.release(connection);
			}
		} catch (SQLException sqle) {
			throw new ConfigException2("Failed to connect to database: " + sqle);
		}
	}

	@Override
	public final void cleanTile(String tileId) {
		Connection connection = null;
		Statement statement = null;
		try {
			try {
				connection = (Connection) pool.acquire();
				statement = connection.createStatement();
				// String.valueOf makes a null tileId into the text "null", so escapeSql is never
				// given null.
				statement.executeUpdate("delete from " + tableName + " where tileid='"
						+ escapeSql(String.valueOf(tileId)) + "'");
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		} finally {
			if (statement != null)
				try {
				statement.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (connection != null)
				pool.release(connection);
		}
	}

	/**
	 * Replaces each occurrence recursively, e.g. replaceChar("a'b'", '\'', "\\'") gives a\'b\';
	 * recursion depth grows with the number of matches.
	 */
	private static String replaceChar(String str, char ch, String replChars) {
		int index = str.indexOf(ch);
		if (index < 0)
			return str;
		String prevPart = str.substring(0, index);
		String postPart = str.substring(index + 1);
		return prevPart + replChars + replaceChar(postPart, ch, replChars);
	}

	protected static String escapeSql(String s) {
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again.
		s = replaceChar(s, '\\', "\\\\");
		s = replaceChar(s, (char) 0, "\\0");
		s = replaceChar(s, '\t', "\\t");
		s = replaceChar(s, '\n', "\\n");
		s = replaceChar(s, '\r', "\\r");
		s = replaceChar(s, '\'', "\\'");
		s = replaceChar(s, '"', "\\\"");
		return s;
	}

	public final class SqlBatchWriter extends TileStore.TileWriter {
		private SqlGeometryStore store;
		private StringBuilder sql = new StringBuilder();
		private int polygonCount = 0;
		private int innerRingCount = 0;

		SqlBatchWriter() {
			this.store = SqlGeometryStore.this;
			sql.append("insert into " + tableName + " (category, tileId, geometry) values ");
		}

		@Override
		public final void write(ArrayList<double[]> coordsX, ArrayList<double[]> coordsY, String category,
				String tileId) {
			// A comma goes before every row but the first, giving "values (...),(...)".
			if (polygonCount != 0)
				sql.append(',');
			polygonCount++;
			// The first ring of each list is the outer ring, so a polygon with 3 rings adds 2.
			innerRingCount += coordsX.size() - 1;
			sql.append("('");
			sql.append(escapeSql(category));
			sql.append("','");
			sql.append(escapeSql(tileId));
			sql.append("'," + store.geometryFunction + "('POLYGON(");
			for (int i = 0; i < coordsX.size(); i++) {
				if (i != 0)
					sql.append(',');
				appendRing(sql, coordsX.get(i), coordsY.get(i));
			}
			// The row ends as ...'POLYGON((x y,...),(...))') on mysql, or as ...', 4326)) with the
			// default CRSID elsewhere.
			sql.append(dbEngine.equals("mysql") ? ")')) " : ")', " + crsId + ")) ");
		}

		/**
		 * Each ring is written as "(x1 y1,x2 y2,...)", using Java's default double-to-text form;
		 * the two arrays are read pairwise by index.
		 */
		private static void appendRing(StringBuilder sql, double[] coordsX, double[] coordsY) {
			sql.append('(');
			for (int i = 0; i < coordsX.length; i++) {
				if (i > 0)
					sql.append(',');
				sql.append(coordsX[i]);
				sql.append(' ');
				sql.append(coordsY[i]);
			}
			sql.append(')');
		}

		@Override
		public final void close() {
			// With no rows the insert would be incomplete, so nothing is sent.
			if (polygonCount == 0) {
				sql = null;
				return;
			}
			sql.append(";");
			Connection connection = null;
			Statement statement = null;
			try {
				try {
					connection = (Connection) store.pool.acquire();
					connection.setAutoCommit(true);
					statement = connection.createStatement();
					// At least one polygon was written, so the statement has value rows.
					statement.executeUpdate(sql.toString());
					System.out.println("Written " + polygonCount + " polygons with a total of " + innerRingCount
							+ " inner rings.");
				} catch (SQLException e) {
					throw new RuntimeException("Failed to write SQL: " + e);
				}
			} finally {
				// sql is dropped whether the insert succeeds or fails, so each writer sends at
				// most one statement.
				sql = null;
				try {
					if (statement != null)
						statement.close();
					if (connection != null)
						store.pool.release(connection);
				} catch (SQLException e) {
					System.out.println("Failed to close: " + e);
				}
			}
		}
	}

	@Override
	public final TileStore.TileWriter openWriter(String tileId) {
		return new SqlBatchWriter();
	}
}
