/*
 * Opens JDBC connections and runs SQL queries, logging each SQLException and rethrowing it as a
 * DataSetException with the driver's message appended.
 */
package prirotor.server.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DatabaseUtils {

	private static final Logger s_logger = LogManager.getLogger("com.mivalor.geoanalytics.datasource.DataBaseConnectorUtils");
	
	public static Connection getConnection(String uri, String usr, String pwd)
			throws DataSetException {
		Properties props = new Properties();

		// Null or empty credentials are left out of the properties instead of being passed as
		// empty values.
		if (usr != null && !usr.isEmpty()) {
			props.put("user", usr);
		}

		if (pwd != null && !pwd.isEmpty()) {
			props.put("password", pwd);
		}

		try {
			return DriverManager.getConnection(uri, props);
		} catch (SQLException e) {
			String menssage = "Could not connect to Database. "
					+ e.getMessage();
			s_logger.error(menssage);
			throw new DataSetException(menssage);
		}

	}
	
	public static ResultSet executeQuery(Connection con, String query) throws DataSetException
	{
		Statement statement = null;
		try {
			statement = con.createStatement();
			// The HTML numeric reference for an apostrophe is turned back into a quote character
			// before the query runs.
			query = query.replaceAll("&#39;", "'");
			// On success the statement stays open, because under JDBC closing a Statement also
			// closes its ResultSet; the caller is left holding both.
			return statement.executeQuery(query);
		} catch (SQLException e) {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e2) {
				}
			}
			String menssage = "Could not execute query. '" + query
					+ "'. " + e.getMessage();
			s_logger.error(menssage);
			throw new DataSetException(menssage);
		}
	}
	

}
