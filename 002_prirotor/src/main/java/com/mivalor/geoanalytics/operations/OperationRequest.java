/*
 * Carries one operation call: its name, id, client kind, named and positional input data sets,
 * filter stages and string parameters. The map accessors create their maps on first use, so a
 * caller going through them never gets a null map. The parameter getters add lookup rules on top
 * of that map. A required lookup fails with a ServerException naming the parameter and the
 * operation. The numeric getters return the default only when the key is absent, and fail when a
 * present value does not parse.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prirotor.server.impl.GeoUtils;
import prirotor.server.impl.ColumnFilter;
import prirotor.server.impl.ServerException;

public final class OperationRequest {
	public Client client;
	public String operationName;
	public String id;
	/**
	 * Data sets keyed by name; stays null until getDataSets creates it, unless set directly.
	 */
	public Map<String, DataSet> dataSets;
	public ColumnFilter context;
	public Map<String, String> parameters;
	public List<ColumnFilter> stages = new ArrayList<>();
	public ArrayList<DataSet> inputDataSets = new ArrayList<>();
	public String text;

	public enum Client { QLIK, OTHER }
	public final void addStage(ColumnFilter filter)
		{ stages.add(filter); }
	public final Map<String, DataSet> getDataSets( )
		{ if (dataSets == null) dataSets = new HashMap<String, DataSet>(); return dataSets; }
	/**
	 * Positional lookup into inputDataSets; an index at or past the end returns null instead of
	 * throwing.
	 */
	public final DataSet getDataSet(int index)
		{ if (index >= inputDataSets.size()) return null; return inputDataSets.get(index); }
	public final Map<String, String> getParameters()
		{ if (parameters == null) parameters = new HashMap<String, String>(); return parameters; }

	public final String getParameter(String name) throws ServerException
		{ String result = getParameters().get(name);
		  if (result == null) // throws exception if 'result' is null
		  	  throw new ServerException("Missing parameter '" + name + "' in " + operationName + " operation");
		  return result;
		}
	/**
	 * Unlike getParameter, absence is not an error; the default is returned only when the key is
	 * missing from the map.
	 */
	public final String getParameterOrDefault(String name, String defaultValue)
		{ String result = getParameters().get(name);
		  return (result == null) ? defaultValue : result; }
	public final double getDoubleParameter(String name, double defaultValue) throws ServerException {
		final String value = getParameters().get(name);
		if (value == null) return defaultValue; // parameter is missing, so use default value
		try { return GeoUtils.parseDecimal(value); }
		catch (NumberFormatException nfex)
			{ throw new ServerException("The parameter '" + name + "' must be a number in " + operationName +
										" operation"); }
	}
	/**
	 * Integer.parseInt accepts only whole numbers, so a value like "2.5" raises the
	 * ServerException rather than being truncated.
	 */
	public final int getIntParameter(String name, int defaultValue) throws ServerException {
		final String value = getParameters().get(name);
		if (value == null) return defaultValue; // parameter is missing, so use default value
		try { return Integer.parseInt(value); }
		catch (NumberFormatException nfex)
			{ throw new ServerException("The parameter '" + name + "' must be an integer in " + operationName +
										" operation"); }
	}

}
