/*
 * Resolves place names against a SQL database of names and areas through a pooled JDBC connection,
 * and returns points or polygons as JSON, CSV or rows in a DataSetBuilder. Requests come in
 * through lookupPoint and lookupArea (a hand-parsed JSON-like query), fillTable (a list of names
 * with type and country restrictions), fillTableWithIds (all primary rows of given types) or
 * lookupHierarchy (a CSV of child rows with their parents). Name requests go through
 * matchLocations, which parses each "name,admin2,admin1,country:type" string into a LocationRecord
 * and resolves admin names to codes. queryBatches then runs the SQL in groups of 100, and
 * mergePopulationRow folds each row into the records that share its name. The country cache filled
 * by the constructor is read by every country normalization, and each query borrows a pooled
 * connection and returns it in a finally block.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.MultiPolygon;

import prirotor.misc.ConfigNode;

/**
 * Looks up point and area geometries for place names in a location database.
 */
public class GeometryService extends AbstractLocationOperation
{
	/**
	 * Shared by every query method; each one borrows with acquire and hands the connection back
	 * with release in a finally block, so a failing query does not keep it.
	 */
	final public DbConnectionPool pool;

	/**
	 * Maps uppercased country names and ISO codes to the Country column value. It is filled once
	 * by loadCountryNames in the constructor and only read afterwards, by normalizeCountry.
	 */
	private final HashMap<String, String> countryNames = new HashMap<>();

	private final WktPolygonParser geometryParser = new WktPolygonParser();
	
	private static final Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.locationservice.server.GeometryService");
	
	/**
	 * Create a new GeometryService from the given configuration node and loads the country name cache.
	 * @param xpath configuration node with driver, connection and name
	 * @param name service name, taken from the configuration when null
	 * @param loader ClassLoader to get JDBC driver class
	 * @throws ConfigException2 
	 * @throws IOException 
	 */
	public GeometryService(ConfigNode xpath, String name, ClassLoader loader) throws ConfigException2, IOException {
		// A null name falls back to the configured name value before the superclass is built.
		super(name == null? xpath.getValue("name"): name);
		String driver = xpath.getValue("driver");
		String path= xpath.absolutePath("");

		// $HERE in the connection string is replaced with the path of the configuration node's own
		// location, so a database file can be given relative to the configuration.
		Url repoFile=Url.parsePath(path);
		String connection = xpath.getValue("connection");
		connection= connection.replace("$HERE", repoFile.getPath());
		
		this.pool = new DbConnectionPool(driver, connection, loader, 10);


		
		if (logger.isInfoEnabled()) {
			logger.info("Configured Geometry Service " + name);
		}
		
		// This runs a query during construction, so the database must be reachable when the
		// service is created; an SQL failure surfaces as IOException.
		loadCountryNames();

	}
	/**
	 * Process meta-data per row 
	 * @param location
	 * @param filter
	 */
	protected void processRow(LocationRecord location, String filter) {
	}

	/**
	 * Maps user-supplied or legacy type tokens (e.g. "CITY", "COUNTRY") to
	 * database type codes. Anything not in this map is passed through unchanged.
	 */
	private static final HashMap<String, String> typeAliases = new HashMap<String, String>()
	{{
		// Values ending in * are prefix patterns: mergePopulationRow treats "P*" as any type
		// starting with P, so "APCL*" accepts APCLI.
		put("CONTINENT", "LCONT");
		put("COUNTRY", "APCL*");
		put("COUNTRYISO2", "XCISO2");
		put("COUNTRYISO3", "XCISO3");
		put("ADMIN1", "AADM1");
		put("STATE", "AADM1");
		put("ADMIN2", "AADM2");
		put("ADMIN3", "AADM3");
		put("ADMIN4", "AADM4");
		put("POSTALCODE", "XPC");
		put("ZIP", "XPC");
		put("CITY", "P*");
		put("AIRPORTIATA", "XIATA");
		put("AIRPORTICAO", "XICAO");
	}};

	/**
	 * Trims the token and looks it up case-insensitively. Unknown tokens come back trimmed but in
	 * their given case, so " city " gives "P*" while "PPLC" stays "PPLC".
	 */
	private static String resolveAlias(String input)
	{
		input=input.trim();
		String alias = typeAliases.get(input.toUpperCase());
		return alias != null ? alias : input;
	}

	/**
	 * Rows come ordered by o: plain names (APCLI) first, then ISO3, then ISO2. Because put
	 * overwrites, the ISO2 row's country wins when one uppercased key appears under several types.
	 * Keys come from the Name column, so a country's name, ISO2 code and ISO3 code each map to its
	 * Country value.
	 */
	private void loadCountryNames() throws IOException {
		Connection conn = (Connection) pool.acquire();
		try (PreparedStatement ps = conn.prepareStatement("SELECT distinct Name, Country, case when type='XCISO2' then 2 when type='XCISO3' then 1 else 0 end as o FROM names WHERE type in ('APCLI','XCISO2','XCISO3') order by case when type='XCISO2' then 2 when type='XCISO3' then 1 else 0 end");
		) {
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String name = rs.getString(1);
					String isoCode = rs.getString(2);
					// Keys uppercased for case-insensitive lookup
					countryNames.put(name.toUpperCase(Locale.ENGLISH), isoCode);
				}
			}
		} catch (SQLException se) {
			throw new IOException("Failed to query database."+se);
		} finally {
			// Release happens even when the query throws, so the pool gets its connection back.
			if (conn != null) {
				pool.release(conn);
			}
		}
	}
	
	/**
	 * Lists primary rows of one type within one country, each with its parent row, as CSV. type
	 * picks the parent level and the join. The names argument is uppercased and compared with type
	 * codes in the CASE and with names.type, so it is expected to hold a type code such as AADM2.
	 * An unsupported parent type throws before any connection is borrowed.
	 */
	public final String lookupHierarchy(String names, String type, String country, String prefix) {
		names = names.trim().toUpperCase(Locale.ENGLISH);
		// Accepts a country name or an ISO code; anything not in the cache is used as given.
		country = normalizeCountry(country);
		if (prefix != null) {
			prefix = prefix.trim().toUpperCase(Locale.ENGLISH);
		}
		
		String query;
		switch (type) {
		// The parent is the country's primary APCLI row. The code column gives the child's admin2,
		// admin1 or country, depending on which type code was passed in names.
		case "APCLI":
			query = "select names.name as name, case when ?='AADM2' then names.admin2 when ?='AADM1' then names.admin1 when ?='APCLI' then names.country else '' end as code,parent.name as parentname, parent.country as parentcode, names.latitude, names.longitude " 
					+ "from names join names as parent on parent.type='APCLI' and parent.country=? and parent.isprimary=true " // parent is the country
					+ "where names.type=? "
					+ "and names.country=? " //country
					+ "and names.isprimary=true " 
					+ "and (0=? or names.admin1=?)"; // admin1 optional
			break;
		case "AADM1":
			query = "select names.name as name, case when ?='AADM2' then names.admin2 when ?='AADM1' then names.admin1 when ?='APCLI' then names.country else '' end as code,parent.name as parentname, parent.admin1 as parentcode, names.latitude, names.longitude "
					+ "from names join names as parent on parent.admin1=names.admin1 and parent.type='AADM1' and parent.country=? and parent.isprimary=true "  // parent is the admin1 in this country
					+ "where names.type=? "
					+ "and names.country=? "  // country
					+ "and names.isprimary=true and names.admin1<>'' " //state is not empty
					+ "and (0=? or names.admin1=?)"; // admin1 optional
			break;
		case "AADM2":
			query = "select names.name as name, case when ?='AADM2' then names.admin2 when ?='AADM1' then names.admin1 when ?='APCLI' then names.country else '' end as code,parent.name as parentname, parent.admin2 as parentcode, names.latitude, names.longitude "
					+ "from names join names as parent on parent.admin2=names.admin2 and parent.admin1=names.admin1 and parent.type='AADM2' and parent.country=? and parent.isprimary=true "
					+ "where names.type=? "
					+ "and names.country=? "
					+ "and names.isprimary=true and names.admin2<>'' "
					+ "and (0=? or names.admin1=?)"; 
			break;
		default:
			throw new RuntimeException("Parent type "+type+" not supported.");
		}

		StringBuilder hierarchyTable;
		
		Connection conn = (Connection) pool.acquire();
		try (PreparedStatement ps = conn.prepareStatement(query);
		) {
			// Placeholders are bound in this order: three for the CASE, the parent country, the
			// child type, the child country, then the flag/value pair for the optional admin1
			// test. With prefix "TX" the pair is (1,"TX"), so (0=1 or admin1='TX') keeps only that
			// admin1. Without a prefix, (0,"") makes the test true for every row.
			int fi=0;
		    for(int i=0;i<3;i++) {
		    	ps.setString(++fi, names);
		    }
		    ps.setString(++fi, country);
		    ps.setString(++fi, names);
		    ps.setString(++fi, country);
		    if (prefix != null) {
		    	ps.setInt(++fi, 1);
		    	ps.setString(++fi, prefix);
		    }else {
		    	ps.setInt(++fi, 0);
		    	ps.setString(++fi, "");
		    }
			// toCsv executes the statement itself, inside this try, so the connection is still
			// held while rows are read.
			hierarchyTable = toCsv(ps);	
		} catch (SQLException se) {
			throw new RuntimeException("Failed to query database.", se);
		} finally {
			if (conn != null) {
				pool.release(conn);
			}
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("Location hierarchy sql: " + query);
		}
		
		return hierarchyTable.toString();
	}
	
	
	/**
	 * Lookup points based on a query string of the form
	 * {names:[...], crs:'...', suffix:'...', id:'...', replyExtent:'...'}
	 * where only names is required.
	 * 
	 * names with formatting Geoname:type will use type as a restriction for the hit even if ambiguous
	 * 
	 * @param json Query string
	 * @param filter passed on to processRow for each row
	 * @return JSON with the optional id and a table with one row per looked up name
	 */
	public final String lookupPoint(String json, String filter) throws ServerException {
		final ParsedQuery query = parseQuery(json);
		// An empty names array still returns the id without touching the database, for example
		// {"id":"q1","table":[]}.
		if (query.names.length == 0) {
			return toJson(Collections.<LocationRecord>emptyList(), query.id, query.replyExtent, filter);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Point Geometry Service looking up " + query.names.length + "names");
		}
		// false selects the latitude and longitude columns; lookupArea passes true to get polygons
		// instead.
		List<LocationRecord> list = findLocations(Arrays.asList(query.names), false);
		return toJson(list, query.id, query.replyExtent, filter);
	}
	
	/**
	 * Lookup areas based on a query string of the form
	 * {names:[...], crs:'...', suffix:'...', id:'...', replyExtent:'...'}
	 * where only names is required.
	 * 
	 * names with formatting Geoname:type will use type as a restriction for the hit even if ambiguous
	 * 
	 * @param json Query string
	 * @param filter passed on to processRow for each row
	 * @return JSON with the optional id and a table with one row per looked up name
	 */
	public final String lookupArea(String json, String filter) throws ServerException{
		final ParsedQuery query = parseQuery(json);
		if (query.names.length == 0) {
			return toJson(Collections.<LocationRecord>emptyList(), query.id, query.replyExtent, filter);
		}		
		if (logger.isTraceEnabled()) {
			logger.trace("Area Geometry Service looking up " + query.names.length + "names");
		}
		List<LocationRecord> list = findLocations(Arrays.asList(query.names),true);
		return toJson(list, query.id, query.replyExtent, filter);
	}

	/**
	 * Parses a JSON-like object by hand. Keys may be bare or quoted, and every value except names
	 * must be a single- or double-quoted string. Defaults are crs EPSG:4326, suffix empty, id null
	 * and replyExtent 'M'; unknown keys are ignored and a repeated key keeps its last value. For
	 * example, {names:['Paris','Oslo'], suffix:',FR'} gives the names Paris,FR and Oslo,FR.
	 */
	private static ParsedQuery parseQuery(String json) {
		json = json.trim();
		// An empty or blank query fails here too, because charAt(0) on an empty string throws
		// StringIndexOutOfBoundsException.
		if (json.charAt(0) != '{' || json.charAt(json.length()-1) != '}') {
			throw new RuntimeException("Malformed query ({})");
		}
		
		String[] properties = splitTopLevel(json.substring(1, json.length()-1));
		String crs = "EPSG:4326";
		String suffix = "";
		String id = null;
		String namesField = null;
		String replyExtentStr = "";
		for (String entry: properties) {
		
			String[] prop = splitProperty(entry);

			if ("names".equals(prop[0])) {
				namesField = prop[1];
			}
			if ("crs".equals(prop[0])) {
				crs = unquoteValue(prop[1]);
			}
			if ("suffix".equals(prop[0])) {
				suffix = unquoteValue(prop[1]);
			}
			if ("id".equals(prop[0])) {
				id = unquoteValue(prop[1]);
			}
			if ("replyExtent".equals(prop[0])) {
				replyExtentStr = unquoteValue(prop[1]);
			}

		}
		// Only the first character counts: "Long" and "L" both select 'L', which makes toJson add
		// the type and the name.
		char replyExtent = replyExtentStr.isEmpty()? 'M': replyExtentStr.charAt(0);

		if (namesField == null) {
			throw new RuntimeException("Missing names in query");
		}
		
		namesField = namesField.trim();
		if (namesField.charAt(0) != '[' || namesField.charAt(namesField.length()-1) != ']') {
			throw new RuntimeException("Malformed query (names array)");
		}
		
		String[] names = splitTopLevel(namesField.substring(1, namesField.length()-1));
		for (int i = 0; i < names.length; i++) {
			// The suffix is appended directly with no separator, unlike matchLocations, which
			// inserts a comma first.
			names[i] = unquoteValue(names[i]) + suffix;
		}
		
		ParsedQuery query = new ParsedQuery();
		query.names = names;
		query.crs = crs;
		query.id = id;
		query.replyExtent = replyExtent;
		return query;
	}
	
	/**
	 * Splits on commas that sit outside brackets, braces, parentheses and quotes; quoted runs are
	 * jumped over with findClosingQuote. For example, "names:['a,b',['c']], id:'x'" gives
	 * "names:['a,b',['c']]" and " id:'x'". Pieces are not trimmed. An empty piece between two
	 * commas is kept, but an empty piece after a final comma is dropped.
	 */
	private static String[] splitTopLevel(String input) {
		int depth = 0;
		int start = 0;
		ArrayList<String> result = new ArrayList<>();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			switch (c) {
			case '{':
			case '(':
			case '[':
				depth++;
				break;
			case '}':
			case ')':
			case ']':
				depth--;
				break;
			case ',':
				if (depth == 0) {
					result.add(input.substring(start, i));
					start = i+1;
				}
				break;
			case '"':
				// This moves i to the closing quote; the loop's i++ then steps past it.
				i = findClosingQuote('"', input, i);
				break;
			case '\'':
				i = findClosingQuote('\'', input, i);
				break;
			}
		}
		if (input.length()-start > 0) {
			result.add(input.substring(start));
		}
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * A backslash skips the next character, so an escaped quote does not close the run. An
	 * unclosed quote returns input.length(), which ends the caller's loop and leaves the rest of
	 * the input in the last piece.
	 */
	private static int findClosingQuote(char type, String input, int pos) {
		for (int i=pos+1; i < input.length(); i++) {
			char cc=input.charAt(i);
			if (cc == '\\') {
				i++;
			}else if (cc ==type) {
				return i;
			}
		}
				
		return input.length();
	}
	
	/**
	 * Builds {"id":"...","table":[row,...]}, leaving out the id key when id is null. A found row
	 * is [state,lat,lon] or [state,jsonCoords], and an unfound row is [0]. With replyExtent 'L',
	 * found rows also get "type" and every row gets "name", for example
	 * [1,48.85,2.35,"PPLC","paris"].
	 */
	private String toJson(List<LocationRecord> list, String id, char replyExtent, String filter) {
		StringBuilder sb2 = new StringBuilder();
		sb2.append("{");
		if (id != null) {
			sb2.append("\"id\":\"");
			sb2.append(id);
			sb2.append("\",");
		}
		sb2.append("\"table\":[");
		boolean first = true;
		
		for (LocationRecord location: list) {
			
			if (!first) {
				sb2.append(",");
			}
			first = false;

			sb2.append("[");
			sb2.append(location.state);

			// processRow runs after the state is written but before the coordinates, so an
			// override can change the record's other fields for this row.
			processRow(location, filter);
			if (location.state != 0) {
				sb2.append(",");

				// jsonCoords is set only by polygon lookups; point lookups leave it null and write
				// latitude then longitude.
				if (location.jsonCoords != null) {
					sb2.append(location.jsonCoords);
				}else {
					sb2.append(location.latitude);
					sb2.append(",");
					sb2.append(location.longitude);
				}
				
				if (replyExtent == 'L') {
					sb2.append(",\"");
					sb2.append(location.type);
					sb2.append("\"");
				}
			}

			if (replyExtent == 'L') {
				sb2.append(",\"");
				sb2.append(location.name);
				sb2.append("\"");
			}
			
			sb2.append("]");
			
			
		}
		sb2.append("]}");
		return sb2.toString();
	}
	
	/**
	 * Searches for the names in the given list without type or country restrictions.
	 * The returned list contains one LocationRecord per non-null name in the input list.
	 * When a location is found its id, latitude and longitude (or polygon) will be set on the resulting LocationRecord.
	 * 
	 * @param names
	 *            List of place names to be found.
	 * @param returnGeometry
	 *            use area polygons instead of points
	 * @return List of LocationRecords for the names list
	 * @throws ServerException 
	 */
	private List<LocationRecord> findLocations(List<String> names, boolean returnGeometry)
			throws ServerException {
		// An empty suffix and empty sets mean no type, country or admin restriction, and at most
		// 20000 names are accepted.
		return matchLocations(names, "", returnGeometry, new HashSet<String>(), new HashSet<String>(), new HashSet<String>(), new HashSet<String>(), 20000);
	}
	
	/**
	 * 
	 * 
	 * @param names
	 * @param suffix appended to each name
	 * @param returnJsonCoords Use json encoded bounding polygons instead of point
	 * @param geoTypes to limit the name matches to
	 * @param geoNames countries to limit the name matches to
	 * @param admin1Names filled with the admin1 codes found for the names
	 * @param admin2Names filled with the admin2 codes found for the names
	 * @param limit maximum number of names, 20000 when not positive
	 * @return List of LocationRecord
	 * @throws ServerException
	 */
	private List<LocationRecord> matchLocations(List<String> names, String suffix, boolean returnJsonCoords,
			Set<String> geoTypes, Set<String> geoNames, Set<String> admin1Names, Set<String> admin2Names,
			int limit)
			throws ServerException {
		// A null country set becomes empty, so restrictToCountries is false.
		if (geoNames == null) {
			geoNames = new HashSet<>();
		}
		if (limit <= 0) {
			limit = 20000;
		}
		// These limits are checked before any parsing or database work.
		if (names.size() > limit || geoTypes.size() > 100 || geoNames.size() > 200) {
			if (logger.isDebugEnabled()) {
				logger.debug("Too many items, countries or types. "+names.size()+" items, "+geoTypes.size()+" types, "+geoNames.size()+" countries");
			}
			throw new ServerException("Too many items in location lookup");
		}
		
		
		ArrayList<LocationRecord> list = new ArrayList<>();
		HashSet<String> unknownCountries = new HashSet<>();
		HashSet<String> unknownAdmin1 = new HashSet<>();
		HashSet<String> unknownAdmin2 = new HashSet<>();
		HashMap<String, List<LocationRecord>> nameToList = new HashMap<>();
		boolean restrictToCountries = !geoNames.isEmpty();
		// Each flag stays true only while every name carries that filter; a false flag later drops
		// that restriction from the SQL.
		boolean areAllCountriesFound = true;
		boolean areAllAdmin1Found = true;
		boolean areAllAdmin2Found = true;


		for (String name: names) {
			if (name == null) {
				continue;
			}
			LocationRecord location = new LocationRecord();
			
			location.queryText = name;

			// A suffix that does not start with , or : gets a leading comma, so suffix "US" turns
			// "Paris" into "Paris,US". The reassigned suffix then starts with a comma, so later
			// names are not prefixed twice.
			if (suffix != null && !suffix.isEmpty()) {
				if (suffix.charAt(0) != ',' && suffix.charAt(0) != ':') {
					suffix=","+suffix;
				}
				location.queryText = location.queryText+suffix;
			}
			// Comma parts are read from the right: the last is the country, then admin1, then
			// admin2. "Springfield,IL,US" gives name Springfield, admin1 IL and country US.
			// "A,B,C,D" gives admin2 B, admin1 C and country D; parts after the fourth are
			// ignored.
			if (location.queryText.indexOf(',') >= 0) {
				String[] nameCountry = location.queryText.split(",");
				location.name = nameCountry.length > 0? nameCountry[0].trim(): "";
				location.countryFilter = nameCountry.length > 1? nameCountry[1].trim(): null;
				if (nameCountry.length > 2) {
					location.admin1Filter = location.countryFilter;
					location.countryFilter = nameCountry[2].trim();
					if (nameCountry.length > 3) {
						location.admin2Filter = location.admin1Filter;
						location.admin1Filter = location.countryFilter;
						location.countryFilter = nameCountry[3].trim();
					}
				}
				if (location.countryFilter != null) {
					// A type may follow the country: "Paris,FR:CITY" sets pattern P* and country
					// FR.
					if (location.countryFilter.indexOf(':') >= 0) {
						String[] nt = location.countryFilter.split(":");
						location.countryFilter = nt[0];
						location.pattern = resolveAlias(nt[1]);
					}					
					String trimmedCountry = emptyToNull(location.countryFilter);
					// A blank country becomes null; otherwise it is uppercased and mapped through
					// the country cache.
					location.countryFilter = normalizeCountry(trimmedCountry == null? null : trimmedCountry.toUpperCase(Locale.ENGLISH));
				}

				// with a country restriction the last field is admin1
				if (restrictToCountries) {
					// Each field moves one level down. With geoNames {US}, "Springfield,Illinois"
					// gets admin1 ILLINOIS (the uppercased, normalized form from above) and the
					// country filter is cleared, leaving the country to the set restriction.
					location.admin2Filter = location.admin1Filter;
					location.admin1Filter = location.countryFilter;
					location.countryFilter = "";
				}
				
				location.countryFilter = emptyToNull(location.countryFilter);
			} else {
				location.name = location.queryText;
				if (location.queryText.indexOf(':') >= 0) {
					String[] nt = location.queryText.split(":");
					location.name = nt[0];
					location.pattern = resolveAlias(nt[1]);
				}
			}
			
			// queryText goes back to the caller's string without the suffix; duplicates are
			// compared on it and emitRecords writes it.
			location.queryText=name;
			if (location.countryFilter == null || location.countryFilter.isEmpty()) {
				areAllCountriesFound = false;
			} else {
				location.countryFilter = normalizeCountry(location.countryFilter);
				// These values are collected for the optional country restriction in the SQL.
				unknownCountries.add(location.countryFilter);
			}
			if (location.admin1Filter == null || location.admin1Filter.isEmpty()) {
				areAllAdmin1Found = false;
			} else {
				// Lowercased before being passed to the LIKE query that resolves admin1 names.
				unknownAdmin1.add(location.admin1Filter.toLowerCase(Locale.ENGLISH));
			}
			if (location.admin2Filter == null || location.admin2Filter.isEmpty()) {
				areAllAdmin2Found = false;
			} else {
				unknownAdmin2.add(location.admin2Filter.toLowerCase(Locale.ENGLISH));
			}
			// a type given on the name itself
			if (location.name.indexOf(':') >= 0 && location.name.length() > 1) {
				String[] nt = location.name.split(":");
				location.name = nt[0].trim();
				location.pattern = resolveAlias(nt[1]);
			}
			
			location.state = 0;
			// Lowercases with the English locale after turning backslashes into slashes and dotted
			// capital İ into plain i, so that character becomes one plain i rather than i plus a
			// combining dot.
			location.name = location.name.replace('\\', '/').replace('İ', 'i').toLowerCase(Locale.ENGLISH);
			// Records are grouped by their lowercased name. mergePopulationRow looks rows up by
			// the name column unchanged, so matching depends on that column being stored in this
			// lowercased form. A repeat of the same queryText reuses the existing record, so both
			// output rows show one result. The same name with different text, such as "Paris,FR"
			// and "Paris,US", gets its own record in the group, and the group members checked are
			// marked shared.
			List<LocationRecord> duplicates = nameToList.get(location.name);
			if (duplicates != null) {
				boolean match = false;
				for (LocationRecord d: duplicates) {
					d.shared = true;
					if (d.queryText == null || d.queryText.equals(location.queryText)) {  
						match = true;
						list.add(d);
						break;
					}
				}
				if (!match) {
					location.shared = true;
					duplicates.add(location);
					
					list.add(location);
				}
			} else {
				List<LocationRecord> locs = new LinkedList<>();
				locs.add(location);
				list.add(location);
				nameToList.put(location.name, locs);
			}
		}
		
		if (!unknownAdmin1.isEmpty()) {
			// AADM1 names are qualified by country, AADM2 names by admin1 and country
			HashMap<String, String> admin1map = queryNameMap("SELECT distinct concat(Name,',',Country) as Name, Admin1 FROM names WHERE type = 'AADM1' "+GeoUtils.buildLikeClause("name", unknownAdmin1), unknownAdmin1);
			// admin1map keys are "NAME,COUNTRY" uppercased, and its values are admin1 codes. For
			// admin1 "Texas" and country "US" the key is "TEXAS,US". A filter that already equals
			// a code (compared lowercased) is kept as it is. Otherwise the name is looked up with
			// the record's own country, then with each restriction country.
			for (LocationRecord location: list) {
				// Any record without admin1 turns off the admin1 restriction for the whole call.
				if (location.admin1Filter == null) {
					areAllAdmin1Found = false;
				} else if (!admin1map.containsValue(location.admin1Filter.toLowerCase(Locale.ENGLISH))) { // not already a code
					String code = admin1map.get((location.admin1Filter+","+location.countryFilter).toUpperCase(Locale.ENGLISH));
					if (code != null) {
						admin1Names.add(code);
						location.admin1Filter = code;
					}else{
						//alternatively find it within any of the parents
						code = resolveWithinParent(location.admin1Filter,geoNames, admin1map);
						if (code != null) {
							admin1Names.add(code);
							location.admin1Filter = code;
						}else {
							areAllAdmin1Found = false;							
						}
					}
				}else {
					admin1Names.add(location.admin1Filter);
				}
			}
		}
		
		if (!unknownAdmin2.isEmpty()) {
			// admin2map keys are "NAME,ADMIN1,COUNTRY". admin1Filter here is already the code
			// resolved in the step above, so this step must run after the admin1 step.
			HashMap<String, String> admin2map = queryNameMap("SELECT distinct concat(Name, ',', Admin1 ,',', Country) as Name, Admin2 FROM names WHERE type = 'AADM2' "+GeoUtils.buildLikeClause("name", unknownAdmin2), unknownAdmin2);
			for (LocationRecord location: list) {
				if (location.admin2Filter == null) {
					areAllAdmin2Found = false;
				} else if (!admin2map.containsValue(location.admin2Filter.toLowerCase(Locale.ENGLISH))) { // not already a code
					String code = admin2map.get((location.admin2Filter+","+location.admin1Filter+","+location.countryFilter).toUpperCase(Locale.ENGLISH));
					if (code != null) {
						admin2Names.add(code);
						location.admin2Filter = code;
					}else{
						//alternatively find it within any of the parents
						code = resolveWithinParent(location.admin2Filter+","+location.admin1Filter,geoNames, admin2map);
						if (code != null) {
							admin2Names.add(code);
							location.admin2Filter = code;
						}else {
							areAllAdmin2Found = false;							
						}
					}
				}else {
					admin2Names.add(location.admin2Filter);
				}
			}
		}
		

		// The explicit restriction set supplies the SQL countries when there is one. Otherwise the
		// per-name countries are used, but only when every name had one and fewer than 20 distinct
		// were given; for example three names over FR and DE give {FR, DE}. In all other cases the
		// set stays empty, and the per-record filters in mergePopulationRow still apply.
		Set<String> countries = new HashSet<>();
		if (restrictToCountries) {
			for (String name : geoNames) {
				countries.add(name.toUpperCase(Locale.ENGLISH));
			}
		} else if (areAllCountriesFound && unknownCountries.size() < 20) {
			countries = unknownCountries;
		}
		// These sets belong to the caller and were filled above. They are cleared unless every
		// record resolved, so a partial set cannot exclude rows for names that lack that filter.
		if (!areAllAdmin1Found) {
			admin1Names.clear();
		}
		if (!areAllAdmin2Found) {
			admin2Names.clear();
		}
		queryBatches(list, nameToList, geoTypes, countries, admin1Names, admin2Names, returnJsonCoords);
		return list;
	}
	
	/**
	 * Runs a LIKE query and builds a map from uppercased name to code.
	 * For AADM1 the name includes the country suffix; for AADM2 it includes country and admin1.
	 */
	private HashMap<String, String> queryNameMap(String sql, HashSet<String> like) throws RuntimeException {
		// The LIKE values are bound from placeholder 1 onward. Keys are uppercased, so callers
		// look them up with uppercased composite strings.
		HashMap<String, String> map = new HashMap<>();
		Connection conn = (Connection) pool.acquire();
		try (PreparedStatement ps = conn.prepareStatement(sql);
		) {
			GeoUtils.bindSetValues(ps, 1, like);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String name = rs.getString(1);
					String id = rs.getString(2);
					map.put(name.toUpperCase(Locale.ENGLISH), id);
				}
			}
		} catch (SQLException se) {
			throw new RuntimeException("Failed to query database."+se);
		} finally {
			if (conn != null) {
				pool.release(conn);
			}
		}
		return map;
	}

	/**
	 * Tries name + "," + country for each country and returns the first code found. When a name
	 * resolves in several countries, the one returned depends on HashSet iteration order.
	 */
	private static String resolveWithinParent(String name, Set<String> countries, HashMap<String, String> countryMap) {
		for (String country: countries) {
			String resolvedAdmin1 = countryMap.get((name+","+country).toUpperCase(Locale.ENGLISH));
			if (resolvedAdmin1 != null) {
				return resolvedAdmin1;
			}
		}
		return null;
	}
	
	/**
	 * Uses the cache to normalize the input country to the corresponding country code.
	 * If no country can be found it is returned unchanged.
	 * The cache keys are uppercased, so there is no casing requirement here.
	 */
	private String normalizeCountry(String countryName) {
		if (countryName == null) {
			return null;
		}
		String value = countryNames.get(countryName.trim().toUpperCase(Locale.ENGLISH));
		// An unknown value is returned untrimmed and in its original case, while a hit returns the
		// cache's code.
		if (value == null) {
			return countryName; //non-iso
		}
		return value;
	}
	
	/**
	 * Whitespace-only input becomes null; other input is returned trimmed.
	 */
	private static String emptyToNull(String str) {
		if (str == null) {
			return null;
		}
		str=str.trim();
		return str.isEmpty()? null: str;
	}

	private void queryBatches(ArrayList<LocationRecord> list, HashMap<String, List<LocationRecord>> nameToList, Set<String> types, 
			Set<String> countries, Set<String> admin1Names, Set<String> admin2Names, boolean returnJsonCoords) {
		// Names are sent 100 per statement, and ceiling division gives the batch count: 250
		// records make 3 statements over [0,100), [100,200) and [200,250). Every batch uses the
		// same restriction sets; only the window of names moves. An empty list returns without
		// touching the database.
		int BATCH_SIZE = 100;
		int pos = 0;
		int batchCount = 0;
		if (list.size() == 0) {
			return;
		}
		batchCount = (list.size()+BATCH_SIZE-1)/BATCH_SIZE;
		for (int i=0; i < batchCount; i++) {
			int end = Math.min(list.size(), BATCH_SIZE*(i+1));
			String sql = geoNameQuerySql(types, countries, admin1Names, admin2Names, returnJsonCoords, pos, end);
			queryNameBatch(sql, list, nameToList, types, countries, admin1Names, admin2Names, pos, end, returnJsonCoords);
			pos = end;
		}
	}


	/**
	 * Create query for looking up the names between pos and end of the list.
	 * 
	 * @param types LIKE type pattern restrictions
	 * @param countries LIKE country restrictions
	 * @param admin1Names LIKE admin1 restrictions
	 * @param admin2Names LIKE admin2 restrictions
	 * @param returnJsonCoords select polygons instead of points
	 * @param pos first name of the batch
	 * @param end end of the batch, exclusive
	 */
	private String geoNameQuerySql(Set<String> types, Set<String> countries, Set<String> admin1Names, Set<String> admin2Names, boolean returnJsonCoords, int pos, int end) {
		// In polygon mode names are joined to areas on id, so names without an area row drop out.
		StringBuilder sb = new StringBuilder();
		if (returnJsonCoords) {
			sb.append("SELECT areas.id as id, name, type, country, admin1, admin2, prio, jsoncoords from ");
			sb.append("names,");
			sb.append("areas where names.id=areas.id" );
		}else {
			sb.append("SELECT id, name, type, country, admin1, admin2, prio, latitude, longitude from ");
			sb.append("names where true" );
		}
		
		// Clauses are appended in type, country, admin1, admin2, name order, and the sets are
		// passed to GeoUtils.bindSetParameters in that same order.
		sb.append(GeoUtils.buildLikeClause("type", types));
		sb.append(GeoUtils.buildLikeClause("country", countries));
		sb.append(GeoUtils.buildLikeClause("admin1", admin1Names));
		sb.append(GeoUtils.buildLikeClause("admin2", admin2Names));

		// Adds placeholders for the names at positions pos to end-1. The ordering appended next
		// sorts rows by ascending prio, which mergePopulationRow relies on to keep the lowest prio
		// first.
		sb.append(GeoUtils.inPlaceholders("name", pos, end));
		
		//order by
		sb.append(" order by prio, name");
		
		return(sb.toString());
	}


	private void queryNameBatch(String query, ArrayList<LocationRecord> list, HashMap<String, List<LocationRecord>> nameToList, 
			Set<String> geoTypes, Set<String> countries, Set<String> admin1Names, Set<String> admin2Names, 
			int pos, int end, boolean returnJsonCoords) {
		
		// Global lookup, which adds records for names nobody asked for, is on only when the record
		// list is empty.
		boolean allowGlobalLookup=list.isEmpty();
		long timer = System.currentTimeMillis();
		int count = 0;
		long queryStart = System.currentTimeMillis();
		Connection conn = (Connection) pool.acquire();
		try {
			try (PreparedStatement ps = conn.prepareStatement(query);) {
				long timer2 = System.currentTimeMillis();	
				GeoUtils.bindSetParameters(ps, geoTypes, countries, admin1Names, admin2Names, list, pos, end);
				long timer3 = System.currentTimeMillis();	
				try (ResultSet rs = ps.executeQuery();) {

					if (logger.isTraceEnabled()) {
						logger.trace("Query in "+(System.currentTimeMillis() - queryStart)+", where "+(timer2 - queryStart)+" in prepare statement and "+(timer3 - timer2)+" in setString");
					}
					while (rs.next()) {
						// count starts at 0 for each batch and is passed through every row of it.
						count = mergePopulationRow(rs, list, nameToList, returnJsonCoords, allowGlobalLookup, count);
					}
				}
			}
		
		}catch (SQLException se) {
			throw new RuntimeException("Failed to query database.", se);
		}finally {
			// A failure while releasing is logged rather than thrown, so it does not replace an
			// exception already leaving the try block.
			if (conn != null) {
				try {
					pool.release(conn);
				}catch (Exception e) {
					logger.error("Error unborrowing connection", e);
				}
			}
		}
		
		if (logger.isDebugEnabled()) {
			long timer4=System.currentTimeMillis();
			// Unless trace logging is on, the SQL in the timing line is cut to its first 200
			// characters.
			logger.debug("[Timing],[SqlQuery],[" + ((!logger.isTraceEnabled() && query.length()>200)? query.substring(0,200) +"..." : query) + "],[" + (timer4 - timer) + "]");
		}
	}
	
	/**
	 * Merge a database row into the matching location records.
	 * 
	 * @param rs
	 * @param list
	 * @param nameToList
	 * @param returnJsonCoords row holds a polygon instead of a point
	 * @param withName add records for names not asked for (global lookup)
	 * @param count number of ambiguous records so far
	 * @return updated number of ambiguous records
	 * @throws SQLException
	 */
	private static int mergePopulationRow(ResultSet rs, List<LocationRecord> list, Map<String, List<LocationRecord>> nameToList, boolean returnJsonCoords, boolean withName, int count)
			throws SQLException {
				
		// Columns follow the select lists of geoNameQuerySql and queryPrimaryRows: id, name, type,
		// country, admin1, admin2 and prio, then either jsoncoords or latitude and longitude.
		String id = rs.getString(1);
		String geoName = rs.getString(2);
		String geoType = rs.getString(3);
		String country = rs.getString(4);
		String admin1 = rs.getString(5);
		String admin2 = rs.getString(6);
		int prio = rs.getInt(7);
		double latitude = 0;
		double longitude = 0;
		String jsonCoords = "";
		if (returnJsonCoords) {
			jsonCoords = rs.getString(8);
		}else {
			latitude = rs.getDouble(8);
			longitude = rs.getDouble(9);
		}
		
		List<LocationRecord> records = nameToList.get(geoName);
		// In global mode a new record gets the row's name but is not put into nameToList, so every
		// such row becomes its own record, even when names repeat.
		if (records == null) {
			// this is only if we are not in global lookup mode
			if (!withName) {
				logger.warn("Strange, getting name not asked for: " + geoName);
				return count;
			}
			records = new LinkedList<>();
			LocationRecord nl = new LocationRecord();
			records.add(nl);
			nl.name = geoName;
			list.add(nl);
		}
		// State 0 means not found, 1 means found, and 2 means found but ambiguous.
		for (LocationRecord l : records) {
			// type pattern, a trailing * matches by prefix
			boolean matchPartial = false;
			if (l.pattern != null && l.pattern.endsWith("*")) {
				matchPartial = true;
			}
			// A null pattern or an empty row type accepts any type. Pattern "APCL*" accepts APCLI
			// by prefix, while pattern "XPC" needs exactly XPC.
			boolean match = l.pattern == null || geoType.length() <= 0 || (matchPartial? geoType.startsWith(l.pattern.substring(0, l.pattern.length() - 1)) : l.pattern.equals(geoType));
			if (match) {
				// Filters are compared with the row's columns as exact strings, so admin filters
				// must hold codes by this point.
				if (l.countryFilter!=null && !l.countryFilter.equals(country)) {
					match=false;
				}
				if (l.admin1Filter!=null && !l.admin1Filter.equals(admin1)) {
					match=false;
				}
				if (l.admin2Filter!=null && !l.admin2Filter.equals(admin2)) {
					match=false;
				}
			}
			if (match) {
				// Because rows arrive in ascending prio, a found record keeps its first hit. A
				// later row with the same prio at different coordinates turns state 1 into 2 and
				// increases count, but only outside global mode; two prio-5 rows for "springfield"
				// at different points leave state 2. In polygon mode both coordinates stay 0, so
				// no ambiguity is ever marked.
				if (l.state != 0 && prio >= l.priority) {
					if (l.state == 1 && prio == l.priority && (latitude != l.latitude || longitude != l.longitude) && !withName) {
						// ambiguous within type
						l.state = 2;
						count++;
					}
					continue;
				}
				// A record not yet found, or a row with a strictly lower prio than the stored one,
				// takes this hit. If the record was ambiguous, count goes down because it is no
				// longer ambiguous.
				l.id = id;
				if (returnJsonCoords) {
					l.jsonCoords = jsonCoords;
				}else {
					l.latitude = latitude;
					l.longitude = longitude;
				}
				l.type = geoType;
				l.priority = prio;
				if (l.state == 2) {
					count--;
				}

				l.state = 1;
				l.country=country;
				l.admin1=admin1;
				l.admin2=admin2;
			}
		}
		return count;
	}

	/**
	 * Creates a CSV report for the PreparedStatement.
	 * 
	 * @param ps Statement that will be executed to make the report
	 * @return CSV report
	 */
	private static StringBuilder toCsv(PreparedStatement ps) {
		// Executes the statement and writes one CSV line per row under a fixed header.
		StringBuilder sb = new StringBuilder();
		sb.append("Name,Code,ParentName,ParentCode,Latitude,Longitude\n");
		try (ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String name = rs.getString(1);
				String code = rs.getString(2);
				String parentName = rs.getString(3);
				String parentCode = rs.getString(4);
				double latitude = rs.getDouble(5);
				double longitude = rs.getDouble(6);
				// escapeCsv wraps a value in double quotes when it contains a comma, quote or line
				// break, and doubles any quotes inside.
				sb.append(StringEscapeUtils.escapeCsv(Strings.capitalizeWords(name, 0, name.length())));
				sb.append(',');
				sb.append(StringEscapeUtils.escapeCsv(code));
				sb.append(',');
				sb.append(StringEscapeUtils.escapeCsv(Strings.capitalizeWords(parentName, 0, parentName.length())));
				sb.append(',');
				sb.append(StringEscapeUtils.escapeCsv(parentCode));
				sb.append(',');
				// Rounds to 4 decimals: 52.123456 becomes 521234.56, rounds to 521235, and divides
				// back to 52.1235.
				sb.append(Math.round(latitude * 10000d) / 10000d);
				sb.append(',');
				sb.append(Math.round(longitude * 10000d) / 10000d);
				sb.append('\n');
			}
		} catch (SQLException se) {
			throw new RuntimeException("Failed to query database.", se);
		}
		return sb;
	}
	
	/**
	 * Holder filled by parseQuery; its names already carry the suffix.
	 */
	static final class ParsedQuery {

		String[] names;
		String crs;
		String id;
		char replyExtent;
	}
	
	/**
	 * Splits at the first colon, so values may contain colons: crs:'EPSG:4326' gives key crs and
	 * value 'EPSG:4326'. A missing colon, or nothing after it, throws.
	 */
	private static String[] splitProperty(String str) {
		int pos = str.indexOf(':');
		if (pos < 0 || pos >= str.length()-1) {
			throw new RuntimeException("Malformed property in query");
		}
		String key = unquoteKey(str.substring(0, pos));
		String value = str.substring(pos+1).trim();
		return new String[]{key, value};
	}
	
	/**
	 * Keys may be bare, single-quoted or double-quoted. Single quotes are tried first, and a key
	 * whose length changed is returned without a second strip.
	 */
	private static String unquoteKey(String str) {
		str = str.trim();
		int len = str.length();
		str = stripQuotes(str, '\'');
		if (str.length() != len) {
			return str;
		}
		str = stripQuotes(str, '"');
		return str;
	}
	
	/**
	 * Unlike keys, values must be quoted: if neither strip changed the length, this throws, so
	 * crs:EPSG fails.
	 */
	private static String unquoteValue(String str) {
		String value = str.trim();
		int len = value.length();
		value = stripQuotes(value, '\'');
		if (value.length() != len) {
			return value;
		}
		value = stripQuotes(value, '"');
		if (value.length() == len) {
			throw new RuntimeException("Expected quoted string: " + str);
		}
		return value;
	}
	
	/**
	 * A value that does not start with the quote is returned unchanged. An opening quote without a
	 * matching last character, or a lone quote, throws. Escapes inside are left as they are.
	 */
	private static String stripQuotes(String value, char quote) {
		if (value.isEmpty() || value.charAt(0) != quote) {
			return value;
		}
		if (value.length() < 2 || value.charAt(value.length()-1) != quote) {
			throw new RuntimeException("Malformed string in query, "+value);
		}
		return value.substring(1, value.length()-1);
	}

	/**
	 * Lists every primary row that matches the comma-separated type and country lists, writing ids
	 * rather than query text in the first field. A startrow above 0 limits how many rows are read.
	 */
	@Override
	public final void fillTableWithIds(String type, String country, DataSetBuilder builder, String prefix, boolean polygon, int startrow, String filter) {
		Set<String> countryList = parseNameSet(country, true);
		ArrayList<LocationRecord> list=queryPrimaryRows(polygon, toUpperSet(type), countryList, startrow);
		emitRecords(builder, prefix, list, polygon, filter, false);
		
	}
	
	/**
	 * Splits a comma list, uppercases it and maps aliases, so "city, admin1" gives {P*, AADM1};
	 * duplicates collapse in the set.
	 */
	private static Set<String> toUpperSet(String str) {
		Set<String> types = parseNameSet(str, true).stream()
				.map(GeometryService::resolveAlias)
				.collect(Collectors.toSet());
		
		
		return types;
	}
	/**
	 * Uses the same column order as geoNameQuerySql so mergePopulationRow can read either. Only
	 * isPrimary rows are selected, with no name placeholders.
	 */
	private ArrayList<LocationRecord> queryPrimaryRows(boolean returnJsonCoords, Set<String> types, Set<String> countries, int startrow) {

		String query;
		if (returnJsonCoords) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT areas.id as id, name, type, country, admin1, admin2, prio, jsoncoords from ");
			sb.append("names,");
			sb.append("areas where names.id=areas.id" );

			sb.append(" and isPrimary=true");

			if (types != null) {
				sb.append(GeoUtils.buildLikeClause("type", types));
			}
			if (countries != null) {
				sb.append(GeoUtils.buildLikeClause("country", countries));
			}

			//order by
			sb.append(" order by prio, name");
			
			query=sb.toString();
		}else {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT id, name, type, country, admin1, admin2, prio, latitude, longitude from ");
			sb.append("names where isPrimary=true" );

			if (types != null) {
				sb.append(GeoUtils.buildLikeClause("type", types));
			}
			if (countries != null) {
				sb.append(GeoUtils.buildLikeClause("country", countries));
			}
			//order by
			sb.append(" order by prio, name");
			
			query=sb.toString();
		}
		

		long timer = System.currentTimeMillis();
		int count = 0;
		long queryStart = System.currentTimeMillis();
				
		ArrayList<LocationRecord> list = new ArrayList<>();
		HashMap<String, List<LocationRecord>> nameToList = new HashMap<>();
		Connection conn = (Connection) pool.acquire();
		try {
			try (PreparedStatement ps = conn.prepareStatement(query);) {

				long timer2 = System.currentTimeMillis();
				GeoUtils.bindTwoSets(ps, types, countries);
				long timer3 = System.currentTimeMillis();
				try (ResultSet rs = ps.executeQuery();) {

					if (logger.isTraceEnabled()) {
						logger.trace("Query in "+(System.currentTimeMillis() - queryStart)+", where "+(timer2 - queryStart)+" in prepare statement and "+(timer3 - timer2)+" in setString");
					}

					// allowGlobalLookup
					while (rs.next()) {
						// withName is true here and nameToList stays empty, so every row becomes a
						// new found record and count stays 0. With startrow 5, reading stops once
						// 6 records are built.
						count = mergePopulationRow(rs, list, nameToList, returnJsonCoords, true, count);
						if (startrow > 0 && list.size()-count >= startrow+1) {
							break;
						}
					}
				}
			}
		}catch(SQLException se) {
			throw new RuntimeException("Failed to query database.", se);
		}finally {
			if (conn != null) {
				try {
					pool.release(conn);
				}catch (Exception e) {
					logger.error("Error unborrowing connection", e);
				}
			}
		}

		if (logger.isDebugEnabled()) {
			long timer4=System.currentTimeMillis();
			logger.debug("[Timing],[SqlQuery],[" + ((!logger.isTraceEnabled() && query.length()>200)? query.substring(0,200) +"..." : query) + "],[" + (timer4 - timer) + "]");
		}		
		return list;
	}

	/**
	 * Runs the full name matching of matchLocations with type and country restrictions and a
	 * 50000-name limit, then writes found records with their query text in the first field. The
	 * admin sets start empty and are filled during matching.
	 */
	@Override
	public final void fillTable(String type, String country,String suffix, List<String> names, DataSetBuilder builder, String prefix, boolean polygon, int startrow, String filter) throws ServerException {
		HashSet<String> admin1Names = new HashSet<>();
		HashSet<String> admin2Names = new HashSet<>();
		Set<String> countryList = parseNameSet(country, true);
		List<LocationRecord> locations=matchLocations(names, suffix, polygon, toUpperSet(type), countryList, admin1Names, admin2Names, 50000);
		emitRecords(builder, prefix, locations, polygon, filter, true);
		
	}
	
	/**
	 * fields is indexed as 0 id or query text, 1 geometry, 2 name, 3 country, 4 admin1, 5 admin2
	 * and 6 type.
	 */
	private void emitRecords(DataSetBuilder builder, String prefix, List<LocationRecord> list, boolean returnJsonCoords, String filter, boolean isQueryField) {
		String[] fields= getFieldNames(prefix, returnJsonCoords, isQueryField);
		
		// With no records, only the columns are declared, so the result is an empty table.
		if (list.isEmpty()) {
			try {
				addFieldsToTable(fields, returnJsonCoords, builder);
				return;
			} catch (DataSetException e) {
				throw new RuntimeException("Failed to create empty dataset.", e);
			}
		}
		for (LocationRecord record: list) {
			builder.reset();
			try {
				// Only state 1 records produce a row. Ambiguous and unfound records write nothing,
				// but processRow still runs for them.
				if (record.state ==1) {
					if (isQueryField) {
						builder.addString(fields[0], record.queryText);
					}else {
						builder.addString(fields[0], record.id);
					}
					
					if (returnJsonCoords) {
						MultiPolygon geometry;
						try {
							geometry = WktPolygonParser.parseMultiPolygon(record.jsonCoords);
						}catch(Exception e1) {
							logger.warn("Invalid geometry, object skipped, id="+record.id);
							// continue skips endRow and processRow for this record.
							continue;
						}
						builder.addPolygon(fields[1], geometry);
					}else {
						// JTS coordinates are x then y, so longitude goes first.
						builder.addPoint(fields[1], GeometryFactoryHolder.geometryFactory.createPoint(new Coordinate(record.longitude, record.latitude)));
					}
					
					builder.addString(fields[2], toTitleCase(record.name));
					builder.addString(fields[3], record.country);
					builder.addString(fields[4], record.admin1);
					builder.addString(fields[5], record.admin2);
					builder.addString(fields[6], record.type);
					
					builder.endRow();
				}
				processRow(record, filter);
			}catch(DatasetLimitException e) {
				throw new RuntimeException(e.getMessage());
			}catch(DataSetException e) {
				logger.warn("Invalid data from location service, id="+record.id);
				throw new RuntimeException("Failed to make points.", e);
			}
		}
	}
	
	/**
	 * Blank entries are dropped, and the rest are trimmed and uppercased: "fr, ,de" gives {FR,
	 * DE}.
	 */
	private static Set<String> parseNameSet(String propertyValue, boolean allowNonIso) {
		Set<String> nameSet = new HashSet<>();
		for (String value: propertyValue.split(",")) {
			if (!value.trim().isEmpty()) {
				nameSet.add(value.trim().toUpperCase(Locale.ENGLISH));
			}
		}
		return nameSet;
	}
	
	/**
	 * Uppercases the first letter and letters after a space, hyphen or a leading apostrophe.
	 * "o'brien" gives "O'Brien", while "port d'or" gives "Port d'Or" because a letter followed by
	 * an apostrophe stays lowercase.
	 */
	private static String toTitleCase(String name) {
		if (name == null || name.isEmpty()) {
			return "";
		}
		char[] c = new char[name.length()];
		boolean firstUp = true;
		for (int i=0; i< c.length; i++) {
			char ch = name.charAt(i); 
			c[i] = firstUp? Character.toUpperCase(ch): ch;
			// The c.length check stops the look-ahead two characters on from reading past the end.
			firstUp = (ch == ' ' || ch == '-') && (c.length <= i+2 || name.charAt(i+2) != '\'');
			if (ch == '\'' && (i < 2 || name.charAt(i-2) == ' ' || name.charAt(i-2) == '-')) {
				firstUp = true;
			}
		}
		return new String(c);
	}
}
