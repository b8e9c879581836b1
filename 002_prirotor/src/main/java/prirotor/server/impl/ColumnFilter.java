/*
 * Holds requested columns in insertion order and checks them against the columns a dataset offers;
 * an unrestricted filter accepts any request.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ColumnFilter
{

	public static final Logger log = LogManager.getLogger("com.mivalor.geoanalytics.datasource.ColumnFilter");
	/**
	 * Validation reads each alias's columnName, not the map key.
	 */
	public Map<String, ColumnAlias> columns;
	public String name;
	public boolean unrestricted;

	public ColumnFilter()
	{
		columns = new LinkedHashMap<String, ColumnAlias>();
		unrestricted = false;
		name = null;
	}

	/**
	 * Creates a filter that is unrestricted when the argument is true; name stays null.
	 */
	public ColumnFilter(boolean unrestricted)
	{
		columns = new LinkedHashMap<String, ColumnAlias>();
		this.unrestricted = false;
		this.unrestricted = unrestricted;
	}

	public final List<String> getColumnNames()
	{
		return new ArrayList<String>(columns.keySet());
	}

	/**
	 * Throws on the first alias, in insertion order, whose columnName is missing from columnNames.
	 * An empty map always passes, and unrestricted filters skip the check.
	 */
	public final void validateColumns( HashSet<String> columnNames)
	throws DataSetException
	{
		if(unrestricted)
		{
			return;
		}
		for (ColumnAlias next : columns.values())
		{
			if (!columnNames.contains(next.columnName))
			{
				throw new DataSetException("Unknown column requested: " + next.columnName);
			}
		}

	}

}
