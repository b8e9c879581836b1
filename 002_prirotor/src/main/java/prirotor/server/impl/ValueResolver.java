package prirotor.server.impl;

/**
 * Resolves the name of a service of a type ("geometry", "route", "geocode", "iplookup") as a
 * request gives it to the name the service is registered under.
 */
public interface ValueResolver {
	/**
	 * Returns the registered name for name among the services of objectType.
	 */
	String resolve(String objectType, String name);
}
