/*
 * Collects what an operation produces: the main data sets, extra data sets, script text with a
 * mode saying how it is applied, and links that tie data sets together by name through an id
 * field. Callers fill it through a constructor and the add methods. clear empties only the two
 * data set lists and leaves scripts and links in place. The static selectDataSet projects a
 * DataSet through a ColumnFilter. collectColumns walks the source columns in their stored order
 * and fills parallel lists of values, output names and types, which become the new DataSet.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import prirotor.server.impl.ColumnFilter;
import prirotor.server.impl.DataSetException;
import prirotor.server.impl.ColumnAlias;

public final class OperationResult {
	public final List<DataSet> dataSets;
	public List<DataSet> extraDataSets = new ArrayList<DataSet>();
	public List<String> scripts = new ArrayList<String>();
	public ScriptMode scriptMode = ScriptMode.NONE;
	public enum ScriptMode { NONE, PREPEND, REPLACE }

	private ArrayList<Link2> links = new ArrayList<Link2>();

	public static final class Link2 {
		private String source;
		private String label;
		private String target;
		public Link2(String src, String label, String tgt)
			{ this.source = src; this.label = label; this.target = tgt; }
	}

	/**
	 * Keeps the given list itself, so later addDataSet calls add to the caller's list.
	 */
	public OperationResult(List<DataSet> dataSets)
		{ this.dataSets = dataSets; }
	public OperationResult(DataSet dataSet)
		{ this.dataSets = new ArrayList<DataSet>(); this.addDataSet(dataSet); }
	public OperationResult( )
		{ this.dataSets = new ArrayList<DataSet>(); }
	/**
	 * Stores only the two data set names and the id field label, taken at the time of the call.
	 */
	public final void addLink(DataSet source, String idField, DataSet target)
		{ links.add(new Link2(source.name, idField, target.name)); }
	public final void addDataSet(DataSet ds)
		{ this.dataSets.add(ds); }
	/**
	 * REPLACE drops earlier scripts before adding this one; other modes append. scriptMode always
	 * reflects the most recent call, so PREPEND followed by REPLACE leaves one script with mode
	 * REPLACE.
	 */
	public final void addScript(String script, ScriptMode mode)
		{ scriptMode = mode; if (scriptMode == ScriptMode.REPLACE) scripts.clear();
		  scripts.add(script); }
	public final void clear()
		{ dataSets.clear(); extraDataSets.clear(); }

	public static DataSet selectDataSet(DataSet ds, ColumnFilter columnFilter) throws DataSetException {
		ArrayList<Object> values = new ArrayList<>();
		ArrayList<String> columnNames = new ArrayList<>();
		ArrayList<DataSet.FieldType> fieldTypes = new ArrayList<>();
		HashSet<String> requestedColumnNames = new HashSet<>();
		// The lists are filled in parallel, so position k of values, columnNames and fieldTypes
		// describes the same output column.
		final String indexColumnName = collectColumns(ds, columnFilter, values, columnNames, fieldTypes,
		                                              requestedColumnNames, null);
		// validateColumns receives, for every source column, either the key the filter matched or
		// the plain column name.
		columnFilter.validateColumns(requestedColumnNames);
		  return  new DataSet(ds.name, columnNames.toArray(new String[columnNames.size()]),
			                  fieldTypes.toArray(new DataSet.FieldType[fieldTypes.size()]),
			                  indexColumnName, values.toArray(new Object[values.size()]));
	}

	private static String collectColumns(DataSet ds, ColumnFilter columnFilter,
	                                     ArrayList<Object> values, ArrayList<String> columnNames,
	                                     ArrayList<DataSet.FieldType> fieldTypes,
	                                     HashSet<String> requestedColumnNames,
	                                     HashMap<Integer, Integer> geometryIndexMap) {
		String indexColumnName = null;
		final List<String> filterColumnNames = columnFilter.getColumnNames();
		// Get the columns in the order they appear in the dataset.
		int geometryIndex = ds.geometryIndex;
		for (int i = 0; i < ds.columnNames.length; i++) {
			final String columnName = ds.columnNames[i];
			final boolean isIndexColumn = (ds.indexColumn == i);
			// check if this is a requested column
			String unprefixedName = columnFilter.unrestricted ?columnName : (filterColumnNames.contains(columnName) ? columnName :
				(filterColumnNames.contains(ds.name + "." + columnName) ? ds.name + "." + columnName : null));
				// A column's key is tried first as the plain column name, then as the data set
				// name plus "." plus the column name. When the filter is unrestricted, every
				// column matches under its plain name. Example: for data set Stores with column
				// Sales and a filter listing only Stores.Sales, the key is Stores.Sales.
				requestedColumnNames.add((unprefixedName == null) ? columnName : unprefixedName);
			if (unprefixedName != null)
			{
				// Aliases are looked up by the matched key, so a prefixed match needs a prefixed
				// alias entry. Without an alias the key itself becomes the output name, as in the
				// Stores.Sales example.
				ColumnAlias columnAlias = columnFilter.columns.get(unprefixedName);
				String destinationColumnName = (columnAlias == null ? null : columnAlias.columnAlias);
				if (destinationColumnName == null) destinationColumnName = unprefixedName;
				values.add(ds.columns[i]);
				columnNames.add(destinationColumnName);
				fieldTypes.add(ds.getColumnType(i));
				// The returned index name is the output name, so an aliased index column keeps its
				// index role under its alias. If the index column is not selected, null is
				// returned.
				if (isIndexColumn) {
					indexColumnName = destinationColumnName;
					values.size();
				}
				if (geometryIndex == i)
					values.size();
			}
		}
		return indexColumnName;
	}

}
