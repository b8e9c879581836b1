package prirotor.server.impl;

/**
 * The location types a name lookup can be restricted to, as parameter options: the type names
 * that GeometryService maps to its type codes.
 */
final class LocationTypes {
	/**
	 * Each row holds a type name and its label. The type name is what GeometryService maps to a
	 * type code.
	 */
	static final String[][] TYPES = {
			{ "ANY", "Any" },
			{ "CONTINENT", "Continent" },
			{ "COUNTRY", "Country" },
			{ "COUNTRYISO2", "Country ISO2 code" },
			{ "COUNTRYISO3", "Country ISO3 code" },
			{ "ADMIN1", "First level administrative area" },
			{ "ADMIN2", "Second level administrative area" },
			{ "ADMIN3", "Third level administrative area" },
			{ "ADMIN4", "Fourth level administrative area" },
			{ "POSTALCODE", "Postal code" },
			{ "CITY", "City" },
			{ "AIRPORTIATA", "Airport IATA code" },
			{ "AIRPORTICAO", "Airport ICAO code" } };
}
