/*
 * Hands out JDBC connections and prepared statements for the geocoder queries, keeping one pool
 * per url, user and partitioning mode in a static map of weak references. Callers reach a pool
 * through fromConfig, which calls getInstance, and then call prepareCachedStatement,
 * prepareStatement or getConnection, each of which takes a connection through acquire. They give
 * it back with release, closeAndRelease or releaseConnection. The free and used lists and
 * connectionCount are guarded by the pool's monitor, and at most 10 connections are opened before
 * acquire waits. SQL text comes from a static template table in which "$" is replaced by the table
 * name and "#" by extra column text.
 */
package prirotor.server.impl;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

/**
 * Connection pool
 */
public final class ConnectionPool
{
	/** When set, table names get the partition as suffix; otherwise queries filter on areaid */
	private boolean suffixPartitioning = false;
	private final String    url;
	private final String    user;
	private final String    password;
	/**
	 * Query templates indexed by query id; "?" is either a JDBC bind parameter or, in the
	 * five-argument PooledConnection.prepareStatement, replaced by literal text.
	 */
	private final static String[] queries;
	private final static Logger log = LogManager.getLogger("prirotor.server.geocodemodule.GCDatabase");

	/**
	 * Keyed by url, user and suffixPartitioning joined with '|'; a pool no longer held elsewhere
	 * can be collected, and finalize then closes it.
	 */
	private final static Map<String, WeakReference<ConnectionPool>> instances = new ConcurrentHashMap<String, WeakReference<ConnectionPool>>();

	/**
	 * A connection is in exactly one of these lists while pooled; connectionCount counts both.
	 */
	private final ArrayList<PooledConnection> freeConnections = new ArrayList<PooledConnection>();
	private final ArrayList<PooledConnection> usedConnections = new ArrayList<PooledConnection>();

	static
	{
		// "WHERE 1 = 1" lets a later " and areaid=..." be appended without checking whether a
		// WHERE clause exists.
		final String parentWhere = " FROM $ WHERE 1 = 1";
		String[] sqls = new String[25];

		sqls[4]  = "SELECT count(*)" + parentWhere;
		sqls[5]  = "SELECT name, id, parent" + parentWhere;
		sqls[6]  = "SELECT name, id, parent, aliasId" + parentWhere;
		sqls[14] = "SELECT id, partition" + parentWhere;

		sqls[0] = "SELECT name, id, parent from $ WHERE name = ?";
		sqls[1] = "SELECT name, id, parent from $ WHERE name like ?";
		sqls[8] = "SELECT name, id, parent, aliasId from $ WHERE name like ?";

		sqls[20] = "SELECT name, id, parent, type, code, priority, lon, lat from $ WHERE id = ?";
		sqls[2]  = "SELECT name, id, parent, type, code, priority, x, y from $ WHERE id = ?";
		sqls[21] = "SELECT name, id, parent, type, code, priority, lon, lat, aliasId from $ WHERE aliasId = ?";
		sqls[7] =  "SELECT name, id, parent, type, code, priority, x, y, aliasId from $ WHERE aliasId = ?";

		sqls[22] = "SELECT name, id, parent, type, code, priority, lon, lat, aliasId from $ WHERE id = ?";
		sqls[13] = "SELECT name, id, parent, type, code, priority, x, y, aliasId from $ WHERE id = ?";

		sqls[23] = "SELECT name, id, parent, type, code, priority, lon, lat, 'dummy', partition from $ WHERE id = ?";
		sqls[9]  = "SELECT name, id, parent, type, code, priority, x, y, 'dummy', partition from $ WHERE id = ?";

		sqls[24] = "SELECT name, id, parent, type, code, priority, lon, lat, aliasId, partition from $ WHERE aliasId = ?";
		sqls[10] = "SELECT name, id, parent, type, code, priority, x, y, aliasId, partition from $ WHERE aliasId = ?";

// select house
		sqls[11] = "SELECT firstNum, lastNum, side, intermediate, id from $" + " WHERE aiid = ?";

// select splitted housenumber
		sqls[12] = "SELECT firstNum, lastNum, side, intermediate, aiid from $ WHERE id = ? ORDER by aiid";

		sqls[15] = "SELECT * from $";

		sqls[16] = "SELECT name, lon, lat from $ WHERE aiid=? and name like ?";
		sqls[17] = "SELECT aiid, name, lon, lat from $ WHERE sindex IN(?)";

		sqls[18] = "SELECT name, x, y # from $ WHERE aiid=? and name like ?";
		sqls[19] = "SELECT aiid, name, x, y # from $ WHERE sindex IN(?)";

		queries = sqls;
	}

	/**
	 * Pools that were already collected are skipped; map entries are left in place.
	 */
	public static synchronized void closeAll()
	{
		for (WeakReference<ConnectionPool> entry : instances.values())
		{
			ConnectionPool pool;
			if ((pool = entry.get()) != null)
				pool.close();
		}
	}

	/**
	 * Wraps one JDBC connection together with a per-connection cache of prepared statements,
	 * filled by prepareCachedStatement; createdAt drives the one-hour age limit in
	 * pollFreeConnection.
	 */
	final class PooledConnection
	{
		@NonNull
		Connection connection;
		final Map<String, PreparedStatement> statements = new ConcurrentHashMap<String, PreparedStatement>();
		private final long createdAt;
		private final String user;
		private final String password;
		private final String url;

		public PooledConnection(@NonNull String url, @NonNull String user, @NonNull String password) throws RaveException
		{
			createdAt = System.currentTimeMillis();
			this.user = user;
			this.password = password;
			this.url = url;
			Throwable e = null;

			// Two attempts 10 seconds apart; a null from driver.connect is thrown inside the try,
			// so it is caught and retried like any other failure, and the last cause ends up in
			// the final RaveException.
			for (int i = 0; i < 2; i++)
			{
				try
				{
					Properties props = new Properties();
					// Empty credentials are left out of the properties so the driver can connect
					// without them.
					if ((Strings.isNotEmpty(user)))
						props.setProperty("user", user);
					if ((Strings.isNotEmpty(password)))
						props.setProperty("password", password);

					// This sets the JVM-wide DriverManager login timeout, not a per-connection
					// value.
					DriverManager.setLoginTimeout(10 /* seconds */);
					Connection conn;
					if ((conn = driver.connect(url, props)) != null)
						connection = conn;
					else
						throw new RaveException("Could not open connection to geocoder database " + url);
					return;
				}
				catch (Throwable t)
				{
					log.warn("Failed to open connection to " + url + ", retrying", t);
					e = t;
					// no pause after the last attempt
					if (i + 1 < 2)
					{
						try
						{
							Thread.sleep(10000);
						}
						catch (InterruptedException ignored)
						{
						}
					}
				}
			}
			throw new RaveException("Could not open connection to geocoder database " + url + " (" + e + ")");
		}

		/**
		 * Every "?" becomes the hash text, so the statement has no bind parameters. Example, query
		 * 0, name "streets", partition "7", hash "'x'", suffix partitioning off: "SELECT name, id,
		 * parent from streets WHERE name = 'x' and areaid=7".
		 */
		@NonNull
		public final PreparedStatement prepareStatement(int queryId, @NonNull String hash, @NonNull String name, String partition, String orderBy) throws RaveException
		{
			String changedName = qualifyName(name, partition);
			String sql;
			if (queryId >= 0 && queryId < queries.length)
			{
				sql = queries[queryId];
				sql = sql.replace("$", changedName);

				if (orderBy != null)
					sql = sql.replace("#", orderBy);
				if (!ConnectionPool.this.suffixPartitioning)
					sql += " and areaid=" + partition;
			}
			else
			{
				throw new RaveException("Internal Error: Invalid id for query");
			}
			sql = sql.replace("?", hash);
			try
			{
				return connection.prepareStatement(sql);
			}
			catch (SQLException e)
			{
				throw new RaveException("Failed to create statement " + sql + " (" + e.getMessage() + ")");
			}
		}

		/**
		 * Keeps "?" as bind parameters and places the area filter before any ORDER by. Example,
		 * query 12, name "houses", instance "3": with suffix partitioning off this gives "... from
		 * houses WHERE id = ? and areaid=3 ORDER by aiid"; with it on, "... from houses_3 WHERE id
		 * = ? ORDER by aiid".
		 */
		@NonNull
		public final PreparedStatement prepareStatement(int queryId, @NonNull String name, @NonNull String instance, String orderBy) throws RaveException
		{
			String changedName = qualifyName(name, instance); 
			String sql;
			if (queryId >= 0 && queryId < queries.length)
			{
				sql = queries[queryId];
				sql = sql.replace("$", changedName);

				if (orderBy != null)
					sql = sql.replace("#", orderBy);
				if (!ConnectionPool.this.suffixPartitioning && instance != null)
					sql = addAreaFilter(sql, instance);
			}
			else
			{
				throw new RaveException("Internal Error: Invalid id for query");
			}
			try
			{
				return connection.prepareStatement(sql);
			}
			catch (SQLException e)
			{
				throw new RaveException("Failed to create statement " + sql + " (" + e.getMessage() + ")");
			}
		}

		/**
		 * Measures the time since the connection was created, not since it was last released.
		 */
		public final long getIdleTime()
		{
			return System.currentTimeMillis() - createdAt;
		}

		/** The database is shut down only when the pool itself closes, as that stops it for every connection. */
		public final void close(boolean shutdownDatabase)
		{
			// Cached statements are closed before their connection; one failing close is logged
			// and the rest are still closed.
			try
			{
				for (PreparedStatement statement : statements.values())
				{
					try
					{
						statement.close();
					}
					catch (SQLException e)
					{
						log.error("Failed to close statement", e);
					}
				}
				connection.close();
			}
			catch (SQLException e)
			{
				log.error("Failed to close connection", e);
			}
			if (!shutdownDatabase)
				return;
			try
			{
				// Appending ";shutdown=true" asks Derby to stop the database; Derby reports a
				// shutdown by throwing an SQLException, which is logged at trace level below.
				Connection conn = DriverManager.getConnection(url + ";shutdown=true", user, password);
				try
				{
					log.warn("Failed to shutdown database connection.");
				}
				catch (Throwable primary)
				{
					if (conn != null)
					{
						try
						{
							conn.close();
						}
						catch (Throwable suppressed)
						{
							primary.addSuppressed(suppressed);
						}
					}
					throw primary;
				}
				if (conn == null)
					return;
				conn.close();
			}
			catch (SQLException e)
			{
				log.trace("Derby shutting down.", e);
			}
		}
	}

	/**
	 * Runs when a weakly referenced pool is collected, so its idle connections and database get
	 * closed.
	 */
	@Override
	protected final void finalize() throws Throwable
	{
		try
		{
			close();
		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * Used connections are only dropped from the list and stay open for their holders; each free
	 * connection is closed with a database shutdown.
	 */
	public synchronized final void close()
	{
		usedConnections.clear();
		while (!freeConnections.isEmpty())
		{
			PooledConnection conn = freeConnections.remove(freeConnections.size() - 1);
			connectionCount--;
			log.trace("Removing old connection to " + url + " (" + connectionCount + ")");

			conn.close(true);
		}
	}

	private int connectionCount = 0;
	private Driver driver;

	/**
	 * Order of steps: reuse a free connection; below 10 connections, open a new one; at the cap,
	 * wait on the monitor for up to 60 seconds, woken by releaseConnection. If no connection is
	 * freed in that time, the oldest used connection is closed and replaced. wait releases the
	 * monitor, so releases can run meanwhile.
	 */
	@NonNull
	synchronized final PooledConnection acquire() throws RaveException
	{
		PooledConnection pooled;
		if ((pooled = pollFreeConnection()) != null)
			return pooled;

		log.trace("DB-connections: " + connectionCount + " Free: " + freeConnections.size() + " Used: " + usedConnections.size());

		if (connectionCount >= 10)
		{
			long start = System.currentTimeMillis();
			while ((System.currentTimeMillis() - start) < 60000L)
			{
				try
				{
					wait(20001);
				}
				catch (InterruptedException ignored)
				{
				}
				
				if ((pooled = pollFreeConnection()) != null)
					return pooled;
			}

			log.error("Timeout waiting for connections, assuming it is lost");
			if (!usedConnections.isEmpty())
			{
				pooled = usedConnections.remove(0);
				pooled.close(false);
				connectionCount--;
			}
		}
		pooled = new PooledConnection(url, user, password);
		usedConnections.add(pooled);
		connectionCount++;
		log.trace("Adding connection to " + url + " (" + connectionCount + ")");
		return pooled;
	}

	/**
	 * The caller holds the monitor. It takes the most recently released connection; connections
	 * created more than an hour (3600000 ms) ago are closed and counted out instead of being
	 * reused.
	 */
	@Nullable
	private PooledConnection pollFreeConnection()
	{
		while (!freeConnections.isEmpty())
		{
			PooledConnection pooled = freeConnections.remove(freeConnections.size() - 1);

			if (pooled.getIdleTime() < 3600000L)
			{
				usedConnections.add(pooled);
				return pooled;
			}
			connectionCount--;
			log.trace("Removing old connection to " + url + " (" + connectionCount + ")");

			pooled.close(false);
		}
		return null;
	}

	/**
	 * Connections are matched by identity. notifyAll fires only when the free list goes from empty
	 * to one entry while the pool is at its cap, which is the only state in which acquire waits.
	 */
	synchronized void releaseConnection(@NonNull Connection connection)
	{
		for (int i = 0; i < usedConnections.size(); i++)
		{
			PooledConnection pooled = usedConnections.get(i);
			if (pooled.connection == connection)
			{
				usedConnections.remove(i);
				freeConnections.add(pooled);
				if ((freeConnections.size() == 1) && (connectionCount >= 10))
					notifyAll();
				return;
			}
		}
		log.error("Returned connection not found in pool");
	}

	/**
	 * Synchronized so that concurrent callers cannot build two pools for one key; the password is
	 * not part of the key, so a later call that differs only in password gets the existing pool.
	 */
	@NonNull
	private synchronized static ConnectionPool getInstance(@NonNull String driver, @NonNull String url, @NonNull String user, @NonNull String password, boolean suffixPartitioning, @NonNull ClassLoader extraClasses) throws RaveException
	{
		String hash = url + '|' + user + '|' + suffixPartitioning;
		WeakReference<ConnectionPool> ref;
		ConnectionPool pool = (ref = instances.get(hash)) == null ? null : ref.get();
		if (pool != null)
			return pool;

		log.trace("Opening database " + url);

		pool = new ConnectionPool(driver, url, user, password, suffixPartitioning, extraClasses);

		log.trace("Done opening database");
		instances.put(hash, new WeakReference<ConnectionPool>(pool));
		return pool;
	}

	/**
	 * "$HERE" in the connection string is replaced by the path of the configuration's location;
	 * user and password default to empty, and suffixPartitioning defaults to true.
	 */
	@NonNull
	public static ConnectionPool fromConfig(@NonNull ConfigNode geocoder, @NonNull ClassLoader extraClasses) throws Exception
	{
		String driver = geocoder.getValue("driver");
		String url = geocoder.getValue("connection");
		String absolutePath = geocoder.absolutePath("");
		log.debug("Config absolute path " + absolutePath);
		Url parsed = Url.parsePath(absolutePath);
		log.debug("Canonical path to config " + parsed);
		String path = parsed.getPath();
		log.debug("Path to config " + path);
		url = url.replace("$HERE", path);
		String user = geocoder.getValue("user", "");
		String password = geocoder.getValue("password", "");
		boolean suffixPartitioning = geocoder.getValue("suffixPartitioning", true);
		return getInstance(driver, url, user, password, suffixPartitioning, extraClasses);
	}

	/**
	 * Only loads and instantiates the driver class through the given class loader; connections are
	 * opened later, in acquire.
	 */
	private ConnectionPool(@NonNull String driver, @NonNull String url, @NonNull String user, @NonNull String password, boolean suffixPartitioning, @NonNull ClassLoader extraClasses) throws RaveException
	{
		this.suffixPartitioning = suffixPartitioning;
		this.url = url;
		this.user = user;
		this.password = password;
		Throwable t = null;
		try
		{
// load the configured JDBC driver
			this.driver = (Driver) Class.forName(driver, true, extraClasses).newInstance();
			return;
		}
		catch (Throwable tr)
		{
			log.error("Could not open connection to geocoder database " + url, tr);
			t = tr;
		}
		throw new RaveException("Could not open connection to geocoder database " + url + " (" + t + ")");
	}

	/**
	 * The cache key is queryId, then qualifyName(hash, name), then orderBy; with suffix
	 * partitioning on, (12, "houses", "3") gives "12houses_3". The cache is per connection, so the
	 * same key prepares anew on another connection. release returns the connection and leaves the
	 * statement cached for reuse. On failure the connection is returned and only the message is
	 * rethrown.
	 */
	@NonNull
	public final PreparedStatement prepareCachedStatement(int queryId, @NonNull String hash, String name, @Nullable String orderBy) throws RaveException
	{
		PooledConnection connection = acquire();
		try
		{
			String key = qualifyName(hash, name);
			key = queryId + key;
			if (orderBy != null)
				key += orderBy;
			PreparedStatement ret;
			if ((ret = connection.statements.get(key)) == null)
			{
				ret = connection.prepareStatement(queryId, hash, name, orderBy);
				connection.statements.put(key, ret);
			}
			return ret;
		}
		catch (Exception e)
		{
			releaseConnection(connection.connection);
			throw new RaveException(e.getMessage());
		}
	}

	/**
	 * Prepares an uncached statement on a newly acquired connection; closeAndRelease closes it and
	 * returns the connection.
	 */
	@NonNull
	public final PreparedStatement prepareStatement(int queryId, @NonNull String hash, String name, String orderBy) throws RaveException
	{
		PooledConnection connection = acquire();
		try
		{
			return connection.prepareStatement(queryId, hash, name, null);
		}
		catch (RaveException e)
		{
			releaseConnection(connection.connection);
			throw e;
		}
	}

	/**
	 * The statement stays open; only its connection goes back to the free list.
	 */
	public final void release(@NonNull PreparedStatement statement)
	{
		try
		{
			releaseConnection(statement.getConnection());
			return;
		}
		catch (SQLException e)
		{
			log.error("Returning query", e);
		}
		
	}

	/**
	 * The finally block returns the connection even if closing the statement fails.
	 */
	public final void closeAndRelease(@NonNull PreparedStatement statement)
	{
		try
		{
			Connection connection = statement.getConnection();
			try
			{
				statement.close();
			}
			finally
			{
				releaseConnection(connection);
			}
			return;
		}
		catch (SQLException e)
		{
			log.error("Returning query", e);
		}
		
	}

	private static String addAreaFilter(@NonNull String sql, String area)
	{
		// Example: "SELECT ... from h WHERE id = ? ORDER by aiid" with area "3" becomes "... WHERE
		// id = ? and areaid=3 ORDER by aiid"; SQL without " WHERE " gets " WHERE areaid=3"
		// appended.
		String filter = (sql.contains(" WHERE ") ? " and" : " WHERE") + " areaid=" + area;
		int order = sql.indexOf(" ORDER by ");
		return order < 0 ? sql + filter : sql.substring(0, order) + filter + sql.substring(order);
	}

	@NonNull
	private String qualifyName(@NonNull String name, @Nullable String instance)
	{
		// Example: ("streets", "7") gives "streets_7" with suffix partitioning on; with it off, or
		// with a null instance, the name is returned unchanged.
		return this.suffixPartitioning && instance != null ? name + "_" + instance : name;
	}
	
	/**
	 * The caller gets the raw connection and must return it through releaseConnection to free its
	 * slot.
	 */
	@NonNull
	public final Connection getConnection() throws RaveException
	{
		PooledConnection pooled = acquire();
		return pooled.connection;
	}
}
