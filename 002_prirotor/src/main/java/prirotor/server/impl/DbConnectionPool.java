/*
 * Pools JDBC connections on top of ObjectPool. The pool calls create to open a connection and
 * destroy to close one, and create relies on openConnection. A connection comes from a loaded
 * Driver when one is held, and otherwise from DriverManager using the URL alone. Construction
 * fixes the pool's limits and chooses which of these two paths is taken.
 */
package prirotor.server.impl;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DbConnectionPool extends ObjectPool {

	/**
	 * A null driver selects the DriverManager path in openConnection.
	 */
	public final Driver driver;
	public final String url;

	private DbConnectionPool(Driver driver, String url, int max, int maxAge, int connectionTimeout){
		super(max, maxAge, connectionTimeout);
		this.driver = driver;
		this.url = url;
	}

	// The given driver and maximum are not used: connections come from
	// DriverManager, at most one at a time.
	public DbConnectionPool(Driver driver, String url, int max){
		this(null, url, 1, 1000*60*30, 1000*20);
	}


	private DbConnectionPool(String driverClassname, String url, ClassLoader loader, int maxSize, int maxAge, int connectionTimeout){
		// Items older than 1000*60*30 = 1,800,000 ms (30 minutes) are not reused, and a caller at
		// the size limit waits up to 1000*20 = 20,000 ms for a released connection.
		this(loadDriver(driverClassname, loader), url, maxSize, 1000*60*30, 1000*20);
	}


	public DbConnectionPool(String driverClassname, String url, ClassLoader loader, int maxSize){
		this(driverClassname, url, loader, maxSize, 1000*60*30, 1000*20);
	}


	private static Driver loadDriver(String driverClassname, ClassLoader loader){
		try {

			// With no loader given, the driver class is resolved through the loader of this class.
			// Any failure, including a missing class, is wrapped in a RuntimeException.
			if (loader == null){
				loader = DbConnectionPool.class.getClassLoader();
			}
			Class clazz = Class.forName(driverClassname, true, loader);
			return (Driver)(clazz.newInstance());
		}
		catch (Throwable t){
			throw new RuntimeException("Could not open connection to database", t);
		}
	}



	// Opens a new connection; throws if none can be made.
	private Connection openConnection(){
		// The 20-second login timeout is a static DriverManager setting, so it applies JVM-wide
		// and not just to this pool.
		DriverManager.setLoginTimeout(20);
		if (driver == null) {
			try {
				Connection connection = DriverManager.getConnection(url);
				if (connection != null)
					return connection;				
			}
			catch(SQLException e) {
				throw new RuntimeException("Failed to create connection", e);
			}
		}
		else {
			Properties props = new Properties();
			try {
				// Driver.connect returns null when the driver does not accept the URL; that case
				// falls through to the exception at the end of the method.
				Connection connection = driver.connect(url, props);
				if (connection != null)
					return connection;
			}
			catch(SQLException e){
				throw new RuntimeException("Failed to create connection", e);
			}
		}
		throw new RuntimeException("Failed to create connection");
	}


	@Override
	protected final void destroy(Object object) {
		Connection connection = (Connection)object;
		try {
			connection.close();
		}
		catch (SQLException e) {
			// A failed close is only printed, so the pool still treats the connection as gone.
			System.out.println("Failed to close connection");
		}
	}


	@Override
	protected final Object create(){
		return openConnection();
	}
}
