package prirotor.server.impl;

/**
 * One name looked up in the location database: what was asked for, the filters parsed from it,
 * and the location found. state is 0 when nothing was found, 1 for a single hit and 2 when the
 * name is ambiguous.
 */
public final class LocationRecord {
	/** The name as the caller sent it. */
	String queryText;
	/** The name searched for, lower case. */
	String name;
	/**
	 * Parsed from queryText to narrow the hits.
	 */
	String countryFilter;
	String admin1Filter;
	String admin2Filter;
	/** Type code the hit must have; a trailing '*' matches by prefix. */
	String pattern;
	int state;
	/** Set when the same name is asked for more than once. */
	boolean shared;

	/**
	 * The fields from here on describe the location found.
	 */
	String id;
	String type;
	int priority;
	double latitude;
	double longitude;
	/** The area polygon, for area lookups. */
	String jsonCoords;
	String country;
	String admin1;
	String admin2;
}
